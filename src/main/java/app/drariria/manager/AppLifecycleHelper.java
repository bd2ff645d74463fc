/*
 * Counts the activities that are started so that a drop to zero logs a move to the background and
 * a rise from zero logs a return to the foreground. register reads the activity from
 * DraririaManager and installs the callbacks once per process. A later call, or a call made while
 * there is no activity yet, does nothing.
 */
package app.drariria.manager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import util.Logger;

/**
 * Follows the app to the background and back: registers, once, activity callbacks on the
 * application of the SDK's activity, which count the started activities and log each change.
 */
class AppLifecycleHelper {
    /**
     * Set only after a successful registration, so a call made before any activity exists can be
     * repeated later and still register.
     */
    private static boolean registered;
    private static int startedActivities;

    static synchronized void register() {
        Activity activity = DraririaManager.getInstance().getActivity();
        if (registered || activity == null) {
            return;
        }
        registered = true;
        // Init answers while the activity that started it is in use.
        startedActivities = 1;
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment: the log fires when the count was 0 before this start, for
                // example when the app comes back from the background.
                if (startedActivities++ == 0) {
                    Logger.debug("app in the foreground");
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement: the log fires when this stop leaves no activity started, for
                // example when the count goes from 1 to 0.
                if (--startedActivities == 0) {
                    Logger.debug("app in the background");
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
