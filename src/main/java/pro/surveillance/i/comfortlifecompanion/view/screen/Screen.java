package pro.surveillance.i.comfortlifecompanion.view.screen;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import pro.surveillance.i.comfortlifecompanion.application.CLApplication;

/**
 * Abstract with only static members, so it is used without creating instances.
 */
public abstract class Screen {

	/**
	 * @return screen density
	 */
	public static float getScreenDensity() {
		return CLApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;
	}

	/**
	 * @return screen width in dp
	 */
	public static float getScreenWidth() {
		// Pixels divided by density give dp; for example, 1080 px at density 3.0 gives 360 dp.
		return getDisplayMetrics().widthPixels / getScreenDensity();
	}

	/**
	 * @return screen height in dp
	 */
	public static float getScreenHeight() {
		return getDisplayMetrics().heightPixels / getScreenDensity();
	}

	/**
	 * @return screen center X in dp
	 */
	public static float getScreenCenterX() {
		return getScreenWidth() / 2;
	}

	/**
	 * @return screen center Y in dp
	 */
	public static float getScreenCenterY() {
		return getScreenHeight() / 2;
	}

	/**
	 * @return display metrics
	 */
	private static DisplayMetrics getDisplayMetrics() {
		// A new DisplayMetrics is filled from the default display on every call, so nothing is
		// cached between calls.
		WindowManager wm = (WindowManager) CLApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		return outMetrics;
	}
}
