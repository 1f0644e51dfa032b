/*
 * Alarm receiver that rebuilds the notification from the options JSON in its intent and displays
 * it; if the options fail to parse, the error is logged and nothing is shown.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a scheduled notification when its alarm goes off.
 */
public class TriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            new Builder(context, new JSONObject(intent.getStringExtra("NOTIFICATION_OPTIONS"))).build().show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
