// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): the device's push token.
// No push server exists; the token is a random UUID made once per process (TOKEN), and pushes are
// delivered by calling the app's service directly, e.g.
// Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data)).
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    /** The token getToken() answers with, for the whole process. */
    public static final String TOKEN = UUID.randomUUID().toString();

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
