/*
 * Rebuilds every notification stored in the LocalNotification shared preferences;
 * Notification.schedule and cancel write and remove those entries through getPrefs.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the scheduled notifications, kept as their options' JSON text under their id.
 */
public class Manager {

    private static final String PREF_KEY = "LocalNotification";

    private final Context context;

    private Manager(Context context) {
        this.context = context;
    }

    public static Manager getInstance(Context context) {
        // Keeps only the application context, so a Manager holds no activity.
        return new Manager(context.getApplicationContext());
    }

    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
    }

    public List<Notification> getAll() {
        List<Notification> list = new ArrayList<>();
        for (Object json : getPrefs(context).getAll().values()) {
            try {
                // Each value is cast to String, the form in which schedule stores it; an entry
                // whose text is not valid JSON is logged and skipped.
                list.add(new Builder(context, new JSONObject((String) json)).build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }
}
