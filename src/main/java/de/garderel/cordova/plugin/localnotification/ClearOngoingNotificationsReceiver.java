/*
 * Broadcast receiver that cancels one posted notification, taking its numeric id from the intent's
 * action string rather than from any extra.
 */
package de.garderel.cordova.plugin.localnotification;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ClearOngoingNotificationsReceiver extends BroadcastReceiver {

    public final static String LOG_TAG = "CLEAR_ONGOING";

    @Override
    public void onReceive (Context context, Intent intent) {
        // Any failure, such as a null or non-numeric action making parseInt throw, is swallowed,
        // so the broadcast ends silently.
        try{
            // The intent action carries the id of the notification to cancel
            int notificationId = Integer.parseInt(intent.getAction());
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(notificationId);
        }catch (Exception e){

        }
    }
}
