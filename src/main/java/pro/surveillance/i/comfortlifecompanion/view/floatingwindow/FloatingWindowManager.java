/*
 * Keeps one overlay window per string key, drawn on top of other apps. addFloatingWindow checks
 * the key and view, then adds the view to the system WindowManager. Only after that succeeds does
 * it attach a drag-and-tap touch listener and record the view in the map. getFloatingWindow finds
 * views by key, and clearFloatingWindow and clearAllFloatingView take them off both the screen and
 * the map, so the map matches what is shown.
 */
package pro.surveillance.i.comfortlifecompanion.view.floatingwindow;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.HashMap;
import java.util.Map;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;
import pro.surveillance.i.comfortlifecompanion.utils.Logger;
import pro.surveillance.i.comfortlifecompanion.view.screen.Screen;

public class FloatingWindowManager {
    public static final String TAG = "FloatingWindowManager";

    /**
     * Created eagerly when the class loads. The constructor reads the WindowManager through
     * CLApplication, so that instance must exist before getInstance is first called.
     */
    private static FloatingWindowManager ourInstance = new FloatingWindowManager();

    /**
     * Maps each uid to its view; keys are never null because addFloatingWindow rejects a null uid.
     */
    HashMap<String, View> floatingWindows = new HashMap<>();

    private WindowManager mWindowManager = null;

    public static FloatingWindowManager getInstance() {
        return ourInstance;
    }

    private FloatingWindowManager() {
        mWindowManager = (WindowManager) CLApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns false without adding anything on a null uid or view, on a uid already present, or
     * when the system rejects the window with BadTokenException.
     */
    public boolean addFloatingWindow(final String uid, final View view, final int gravity, final int width, final int height, final FloatingWindowListener listener) {
        Log.i(TAG, "addFloatingWindow -- width:" + width + " height:" + height);
        Logger.logDebug(TAG + " -- addFloatingWindow -- width:" + width + " height:" + height);

        if (uid == null) {
            Log.e(TAG, "addFloatingWindow -- no uid set");
            Logger.logDebug(TAG + " -- addFloatingWindow -- ERROR ! no uid set");
            return false;
        }
        if (view == null) {
            Log.e(TAG, "addFloatingWindow -- no view set");
            Logger.logDebug(TAG + " -- addFloatingWindow -- ERROR ! no view set");
            return false;
        }
        if (getFloatingWindow(uid) != null) {
            Log.e(TAG, "addFloatingWindow -- this floating window already exists");
            Logger.logDebug(TAG + " -- addFloatingWindow -- ERROR ! this floating window already exists");
            return false;
        }

        int floatingWindowType;
        // From Android O, windows drawn over other apps must use TYPE_APPLICATION_OVERLAY; older
        // versions take TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            floatingWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            floatingWindowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // FLAG_NOT_FOCUSABLE sends key input, and touches outside the window's bounds, to the
        // windows behind it; TRANSLUCENT lets the view's transparent pixels show through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                width,
                height,
                floatingWindowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = gravity;
        float screenRatio = Screen.getScreenWidth() / Screen.getScreenHeight();
        params.horizontalMargin = 0.01f;
        params.verticalMargin = 0.01f * screenRatio;

        try {
            mWindowManager.addView(view, params);

        } catch (WindowManager.BadTokenException e) {
            Log.e(TAG, e.getLocalizedMessage());
            Logger.logDebug(TAG + " -- addFloatingWindow -- ERROR ! cannot add floating window due to : " + e.getLocalizedMessage());
            return false;
        }

        // Dragging moves the window; a touch with only a few moves counts as a tap
        view.setOnTouchListener(new View.OnTouchListener() {

            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            // A press with up to 10 move events still triggers onTap; an 11th move turns it into a
            // drag only.
            private final int MOVE_COUNT_TOLERANCE_TO_TREAT_AS_AN_ACTION_UP = 10;
            private int moveActionsCountSinceActionDown = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true is needed for the view to keep receiving this gesture's MOVE
                    // and UP events. The position and touch point saved here are what each MOVE
                    // measures from.
                    case MotionEvent.ACTION_DOWN:
                        moveActionsCountSinceActionDown = 0;
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moveActionsCountSinceActionDown <= MOVE_COUNT_TOLERANCE_TO_TREAT_AS_AN_ACTION_UP && listener != null) {
                            listener.onTap();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        moveActionsCountSinceActionDown++;
                        // x and y count from the edges that the gravity names: from the right or
                        // bottom edge they grow as the finger moves left or up.
                        int dx = (int) (event.getRawX() - initialTouchX);
                        int dy = (int) (event.getRawY() - initialTouchY);
                        // Example with BOTTOM|RIGHT gravity: initialX 40 and a 30 px drag to the
                        // right give dx 30 and x 10, so the window sits 30 px nearer the right
                        // edge.
                        params.x = initialX + ((gravity & Gravity.RIGHT) == Gravity.RIGHT ? -dx : dx);
                        params.y = initialY + ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM ? -dy : dy);
                        mWindowManager.updateViewLayout(view, params);
                        return true;
                }
                // Other actions, such as ACTION_CANCEL, are not consumed and leave the move count
                // as it is until the next ACTION_DOWN.
                return false;
            }
        });

        floatingWindows.put(uid, view);

        return true;
    }

    /**
     * Scans the entries and compares keys with equals; a null uid matches no key and returns null.
     */
    public View getFloatingWindow(String uid) {
        if (floatingWindows == null) {
            return null;
        }
        for (Map.Entry<String, View> entry : floatingWindows.entrySet()) {
            if (entry.getKey().equals(uid)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public boolean clearFloatingWindow(String uid) {
        View viewToRemove = getFloatingWindow(uid);
        if (viewToRemove == null) {
            return false;
        }
        // Removing from both the screen and the map frees the uid for a later addFloatingWindow.
        mWindowManager.removeView(viewToRemove);
        floatingWindows.remove(uid);
        return true;
    }

    public void clearAllFloatingView() {
        if (mWindowManager != null ) {
            // The map is cleared only after the loop, since clearing it while iterating would
            // throw ConcurrentModificationException.
            for (Map.Entry<String, View> entry : floatingWindows.entrySet()) {
                View view = entry.getValue();
                mWindowManager.removeView(view);
            }
        }
        floatingWindows.clear();
    }

    /**
     * Called on ACTION_UP of a press within the move tolerance; with a null listener, taps do
     * nothing.
     */
    public interface FloatingWindowListener {
        void onTap();
    }
}
