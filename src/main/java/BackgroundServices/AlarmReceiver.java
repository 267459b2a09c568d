/*
 * Starts BackgroundService for every broadcast it receives, without checking the intent's action.
 */
package BackgroundServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public final static String ACTION_REFRESH_SUBWAY_ALARM = "com.x.ACTION_REFRESH_SUBWAY_ALARM";


    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("receiver", "Received started");
        // From Android O (API 26) a background app may not use startService, so the foreground
        // variant is used here; older versions start the service plainly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, new Intent(context, BackgroundService.class));
        } else {
            context.startService(new Intent(context, BackgroundService.class));
        }

    }
}
