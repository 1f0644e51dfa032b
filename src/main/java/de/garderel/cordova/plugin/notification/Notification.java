package de.garderel.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import de.garderel.cordova.plugin.localnotification.ClearOngoingNotificationsReceiver;

/**
 * A local notification: its options, the builder that shows it and the receiver its alarm calls.
 */
public class Notification {

    public final android.app.Notification.Builder builder;

    private final Context context;
    private final Options options;
    private final Class<?> receiver;

    /**
     * A null receiver means TriggerReceiver.
     */
    public Notification(Context context, Options options, android.app.Notification.Builder builder, Class<?> receiver) {
        this.context = context;
        this.options = options;
        this.builder = builder;
        this.receiver = receiver != null ? receiver : TriggerReceiver.class;
    }

    public int getId() {
        return options.getId();
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Keeps the notification and sets its alarm; one with the same id is replaced. An ongoing one
     * whose data has an endTime is also taken down at that time.
     */
    public void schedule() {
        Manager.getPrefs(context).edit().putString(String.valueOf(getId()), options.getDict().toString()).apply();
        getNotificationManager().cancel(getId());
        getAlarmManager().set(AlarmManager.RTC_WAKEUP, options.getTriggerTime(), getPendingIntent());
        long endTime = options.getEndTime();
        if (options.isOngoing() && endTime != 0) {
            getAlarmManager().set(AlarmManager.RTC_WAKEUP, endTime, getClearPendingIntent());
        }
    }

    /**
     * Removes the notification, its alarm and what is shown.
     */
    public void cancel() {
        Manager.getPrefs(context).edit().remove(String.valueOf(getId())).apply();
        getAlarmManager().cancel(getPendingIntent());
        getAlarmManager().cancel(getClearPendingIntent());
        getNotificationManager().cancel(getId());
    }

    /**
     * A tap on the expiry warning, the one that is not ongoing, opens ProlungaSostaActivity.
     */
    void show() {
        builder.setContentTitle(options.getTitle())
                .setContentText(options.getText())
                .setOngoing(options.isOngoing())
                .setAutoCancel(!options.isOngoing());
        if (!options.isOngoing()) {
            Intent intent = new Intent(context, ProlungaSostaActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("NOTIFICATION_OPTIONS", options.getDict().toString());
            builder.setContentIntent(PendingIntent.getActivity(context, getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        getNotificationManager().notify(getId(), builder.build());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(context, receiver)
                .putExtra("NOTIFICATION_OPTIONS", options.getDict().toString());
        return PendingIntent.getBroadcast(context, getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Sends ClearOngoingNotificationsReceiver this notification's id as the action.
     */
    private PendingIntent getClearPendingIntent() {
        Intent intent = new Intent(context, ClearOngoingNotificationsReceiver.class)
                .setAction(String.valueOf(getId()));
        return PendingIntent.getBroadcast(context, getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
