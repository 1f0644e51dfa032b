/*
 * Application subclass that registers a LyfecycleHandler for every activity's lifecycle callbacks
 * at startup.
 */
package de.garderel.cordova.plugin;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new LyfecycleHandler());
    }
}
