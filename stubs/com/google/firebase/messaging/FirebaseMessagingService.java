// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the service the app
// extends to receive pushes and token changes. Nothing calls it by itself here: deliver a push with
// Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
