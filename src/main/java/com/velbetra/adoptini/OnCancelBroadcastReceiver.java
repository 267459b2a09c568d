/*
 * Takes the int chat_id extra from a received broadcast and passes it to
 * MyFirebaseMessagingService.close_notif; if the extra is missing, the id passed is 0.
 */
package com.velbetra.adoptini;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnCancelBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyFirebaseMessagingService.close_notif(context,intent.getExtras().getInt("chat_id"));
    }
}
