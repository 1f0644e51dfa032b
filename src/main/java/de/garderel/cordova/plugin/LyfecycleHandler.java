package de.garderel.cordova.plugin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Knows whether one of the app's activities is in the foreground: the one paused before the next
 * resumes, so the last of these calls tells.
 */
public class LyfecycleHandler implements Application.ActivityLifecycleCallbacks {

    private static boolean foreground;

    public static boolean isApplicationInForeground() {
        return foreground;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        foreground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        foreground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
