/*
 * Each run shows a long toast and posts a notification through the given BackgroundService,
 * building the payload as an inner-class instance through service.new.
 */
package BackgroundServices;

import android.widget.Toast;

class BackgroundServiceRunnable implements Runnable {

    final BackgroundService service;

    BackgroundServiceRunnable(final BackgroundService service) {
        this.service = service;
        
    }

    @Override
    public void run() {
        Toast.makeText(service.context, "Service is still running", Toast.LENGTH_LONG).show();
        BackgroundService.notificationType notification = service.new notificationType();
        notification.title = "Notification from Khedma";
        notification.description = "Welcome to Khedma!";
        // Notification id 1 is reused, so each run replaces the previous notification.
        service.sendNotification(notification);
    }
}
