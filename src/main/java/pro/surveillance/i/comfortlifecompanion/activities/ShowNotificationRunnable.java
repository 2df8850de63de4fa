/*
 * Shows a floating info notification with a random UUID id and fixed text for
 * AppOptions.CAMERA_NOTIFICATION_DURATION_MILLISECONDS (20000 ms), running on the UI thread as
 * posted by DelayedNotificationRunnable.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

import java.util.UUID;

import pro.surveillance.i.comfortlifecompanion.AppOptions;
import pro.surveillance.i.comfortlifecompanion.view.notification.NotificationView;

class ShowNotificationRunnable implements Runnable {

    final DelayedNotificationRunnable task;

    ShowNotificationRunnable(DelayedNotificationRunnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        NotificationView
                .showAsAFloatingWindow(UUID.randomUUID().toString(), NotificationView.TYPE_INFO, "this is a notification view", AppOptions.CAMERA_NOTIFICATION_DURATION_MILLISECONDS);
    }
}
