/*
 * Appends one formatted line to LoginActivity's debug view; addLog posts it through runOnUiThread,
 * so the view only changes on the UI thread.
 */
package pro.surveillance.i.comfortlifecompanion.activities;

class AppendDebugTextRunnable implements Runnable {

    final LoginActivity activity;
    final String text;

    AppendDebugTextRunnable(LoginActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        activity.debugTextView.append(text);
    }
}
