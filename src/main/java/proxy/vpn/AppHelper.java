/*
 * Holds the Application and follows activity lifecycle callbacks to know which activity is in
 * front. init resolves the Application from any context, clears the tracked activity and registers
 * the one static callback object again. After that, creation and resumption set currentActivity,
 * and destruction clears it only if it is the activity held. getSessionName reads the app label
 * through the stored context, so it needs init to have run first.
 */
package proxy.vpn;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps the application context and the activity in front (the last created or resumed one that
 * is not destroyed).
 */
public class AppHelper {

    private static Context context;
    private static Activity currentActivity;

    private static final Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            currentActivity = activity;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // The check is by identity, so destroying an activity in the background does not clear
            // the one in front.
            if (currentActivity == activity) {
                currentActivity = null;
            }
        }
    };

    public static void init(Context ctx) {
        // The cast fails if neither ctx nor its application context is an Application.
        Application app = ctx instanceof Application ? (Application) ctx : (Application) ctx.getApplicationContext();
        context = app;
        // Cleared so that an activity from before a second init is not reported until a new one is
        // created or resumed.
        currentActivity = null;
        // Registering twice on one application would call back twice; unregister first.
        app.unregisterActivityLifecycleCallbacks(callbacks);
        app.registerActivityLifecycleCallbacks(callbacks);
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * The app's label, shown by the system as the VPN session name.
     */
    public static String getSessionName() {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
