/*
 * Keeps a process-wide handle on the Application, set in onCreate, and tracks the activity in the
 * foreground through lifecycle callbacks. The resumed activity is stored, and it is cleared only
 * when that same activity pauses. initialize starts UDPListenerService when
 * NetworkConfig.ENABLE_UDP holds; CLAPI.login calls it after a successful login.
 */
package pro.surveillance.i.comfortlifecompanion.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import pro.surveillance.i.comfortlifecompanion.network.NetworkConfig;
import pro.surveillance.i.comfortlifecompanion.network.udp.UDPListenerService;

/**
 * The application: a static handle on itself, the resumed activity, and the start of the
 * listeners that run whatever screen is shown.
 */
public class CLApplication extends Application {

    /**
     * Null until onCreate runs, so getInstance called before then returns null.
     */
    private static CLApplication instance;

    private Activity activeActivity;

    public static CLApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                activeActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // The identity check keeps a pause from undoing another activity's resume: if A's
                // pause arrives after B has resumed, activeActivity stays B.
                if (activeActivity == activity) {
                    activeActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Null between a pause and the next resume, for example while no screen of the app is in
     * front.
     */
    public Activity getActiveActivity() {
        return activeActivity;
    }

    /**
     * Starts the UDP command listener. It opens its socket once, however often it is started.
     */
    public void initialize() {
        if (NetworkConfig.ENABLE_UDP) {
            UDPListenerService.startService(this);
        }
    }
}
