/*
 * Lets a subclass move itself to the foreground. It creates, or reuses, a low-importance
 * notification channel and posts an ongoing notification titled with the app name.
 */
package pro.surveillance.i.comfortlifecompanion.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;

import pro.surveillance.i.comfortlifecompanion.R;

/**
 * A Service that can put itself in the foreground with an ongoing notification.
 */
public abstract class ForegroundService extends Service {

    private static final String CHANNEL_ID = "services";
    private static final int NOTIFICATION_ID = 1;

    protected void startAsAForegroundService() {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel with an id that already exists does not add a second channel, so this
        // can run on every start.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.info)
                .setOngoing(true)
                .build();
        // Every subclass posts under the same channel and the same notification id.
        startForeground(NOTIFICATION_ID, notification);
    }
}
