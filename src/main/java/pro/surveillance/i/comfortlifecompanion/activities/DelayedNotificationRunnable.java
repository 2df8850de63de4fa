/*
 * Runs on a worker thread started by displayTestNotification, sleeps for delay milliseconds, then
 * posts ShowNotificationRunnable to the UI thread.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

class DelayedNotificationRunnable implements Runnable {

    final LoginActivity activity;
    final int delay;

    DelayedNotificationRunnable(LoginActivity activity, int delay) {
        this.activity = activity;
        this.delay = delay;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(this.delay);
        } catch (InterruptedException e) {
            // If the sleep is interrupted, the notification is still posted, just sooner.
            e.printStackTrace();
        }

        activity.runOnUiThread(new ShowNotificationRunnable(this));
    }
}
