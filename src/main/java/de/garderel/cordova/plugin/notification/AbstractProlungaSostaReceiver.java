/*
 * Broadcast receiver base that rebuilds a Notification from the JSON options carried in the intent
 * and passes it to the subclass hook; options that fail to parse are logged and the hook is not
 * called.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands the notification of the intent's NOTIFICATION_OPTIONS to onProlungaSosta.
 */
public abstract class AbstractProlungaSostaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The notification is only built here, not shown; on Android O and later, build also
            // creates the notification channel.
            onProlungaSosta(context, new Builder(context, new JSONObject(intent.getStringExtra("NOTIFICATION_OPTIONS"))).build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public abstract void onProlungaSosta(Context context, Notification notification);
}
