/*
 * Turns a notification's JSON options into a Notification whose platform builder already has a
 * channel and a small icon, ready for show or schedule. The options are parsed once, in the
 * constructor, into a private Options copy.
 */
package de.garderel.cordova.plugin.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

/**
 * Builds a Notification from its options.
 */
public class Builder {

    static final String CHANNEL_ID = "default";

    private final Context context;
    private final Options options;

    public Builder(Context context, JSONObject options) {
        this.context = context;
        this.options = new Options(context).parse(options);
    }

    public Notification build() {
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Called on every build so the channel exists before the first notification uses it;
            // the channel name the user sees is the app's label.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new android.app.Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        // An app without its own icon (id 0) falls back to a platform reminder icon, because a
        // notification needs a small icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_popup_reminder);
        return new Notification(context, options, builder, TriggerReceiver.class);
    }
}
