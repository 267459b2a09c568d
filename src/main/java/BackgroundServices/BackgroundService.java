package BackgroundServices;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.velbetra.adoptini.R;

public class BackgroundService extends Service {

    public static Runnable runnable;
    public Context context=this;
    public Handler handler=null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The function to be called every time the service is explicitly
     * started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("service", "Received start id " + startId + ": " + intent);
        // From Android O the service is started with startForegroundService, so it must call
        // startForeground within a few seconds, or the system stops the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("my_channel_id_1", "Notifications", NotificationManager.IMPORTANCE_HIGH));
            startForeground(1, new NotificationCompat.Builder(this, "my_channel_id_1")
                    .setSmallIcon(R.drawable.messenger_bubble_large_white).build());
        }
        // START_STICKY makes the system recreate the service after it is killed. On recreation
        // onStartCommand can receive a null intent, which only gets logged here.
        return START_STICKY;
    }
    /**
     * The service is starting, due to a call to startService()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("service", "Service started");
    }

    /**
     * Executed when the service is no longer used and is being destroyed
     */
    @Override
    public void onDestroy() {
    }


    /**
     * Every call posts under the fixed channel and id below. Only the title field reaches the
     * notification.
     */
    final void sendNotification(notificationType notification) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


        // Notification channels exist only from Android O. Re-creating a channel with an existing
        // id on every call is allowed and leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel("my_channel_id_1", "Notifications", importance);
            notificationChannel.setDescription("Khedma notifications");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // This channel id must match the one created above, or Android O and later drop the
        // notification.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "my_channel_id_1");
        mBuilder.setAutoCancel(true)
                .setLights(Color.BLUE, 500, 500)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.messenger_bubble_large_white)
                .setContentTitle(notification.title);

        // Because the id is fixed at 1, each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(/*notification id*/1, mBuilder.build());
    }

    /**
     * This is an inner, non-static class, so instances must be created through a service, as in
     * service.new notificationType().
     */
    class notificationType {
        public String title;
        public String description;
    }

}
