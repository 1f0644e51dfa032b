/*
 * Checks that a Sosta moves and removes the local notifications tied to it while leaving others
 * alone. Notifications are scheduled by hand with the plug-in's Builder, read back through its
 * Manager, and fired by sending their alarm's PendingIntent and then idling the main looper.
 */
package net.velberio.plugins.databucket.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.joda.time.DateTime;
import app.io.UiDateFormat;
import de.garderel.cordova.plugin.notification.Builder;
import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;
import de.garderel.cordova.plugin.notification.TriggerReceiver;
import de.garderel.cordova.plugin.localnotification.ClearOngoingNotificationsReceiver;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SostaNotificationsTest {
    Context ctx = RuntimeEnvironment.getApplication();
    ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    Map<Integer, JSONObject> all() {
        Map<Integer, JSONObject> m = new HashMap<>();
        for (Notification n : Manager.getInstance(ctx).getAll()) m.put(n.getId(), n.getOptions().getDict());
        return m;
    }

    /**
     * Finds an alarm by the notification id, which is its PendingIntent's request code, and by the
     * receiver class of its saved intent; null if none matches.
     */
    ShadowAlarmManager.ScheduledAlarm alarm(int id, Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) return a;
        return null;
    }

    ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        return alarm(id, TriggerReceiver.class);
    }

    /**
     * Fires the trigger alarm, lets the receiver post the notification and returns its text.
     */
    String shown(int id) throws Exception {
        alarm(id).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(nm).getNotification(id).extras.getString(android.app.Notification.EXTRA_TEXT);
    }

    @Test
    public void updateMovesAndClearRemovesTheSessionsNotifications() throws Exception {
        // Notification 1001 has the session's rifVendita as its id, 5 names it in its ongoing
        // data, and 9 is unrelated.
        for (String o : new String[] {"{id:1001,text:'scade',at:1}", "{id:9,text:'altra',at:1}",
                "{id:5,ongoing:true,text:'old',at:1,data:'{\"rifVendita\":\"1001\"}'}"})
            new Builder(ctx, new JSONObject(o)).build().schedule();
        // No clear alarm exists before the update.
        assertNull(alarm(5, ClearOngoingNotificationsReceiver.class));
        Sosta s = new Sosta();
        s.rifVendita = "1001";
        long end = 1_900_000_000_000L;
        s.dataInizio = new DateTime(end - 3_600_000);
        s.dataFine = new DateTime(end);
        s.updateNotifications(ctx);
        assertEquals(3, all().size());
        // For this one-hour session, 1001 moves to 900000 ms (15 minutes) before the end and the
        // ongoing 5 moves to the start.
        assertEquals(end - 900_000, alarm(1001).triggerAtTime);
        assertEquals(end - 3_600_000, alarm(5).triggerAtTime);
        String text = UiDateFormat.getInstance().format(s.dataFine);
        // Notification 5 now shows the formatted end time, and its data carries the end as
        // endTime.
        assertEquals(text, all().get(5).getString("text"));
        assertEquals(end, DateTime.parse(new JSONObject(all().get(5).getString("data")).getString("endTime")).getMillis());
        assertEquals("scade", shown(1001));
        assertEquals(text, shown(5));
        assertNull(shadowOf(nm).getNotification(5).contentIntent);
        // A second alarm for id 5, aimed at ClearOngoingNotificationsReceiver, fires at the end
        // and takes only notification 5 out of view.
        ShadowAlarmManager.ScheduledAlarm clear = alarm(5, ClearOngoingNotificationsReceiver.class);
        assertEquals(end, clear.triggerAtTime);
        clear.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(5));
        assertNotNull(shadowOf(nm).getNotification(1001));
        // Clearing drops both session notifications and every alarm for them, leaving only 9.
        s.clearNotifications(ctx);
        assertEquals(1, all().size());
        assertNotNull(all().get(9));
        assertNull(alarm(1001));
        assertNull(alarm(5));
        assertNull(alarm(5, ClearOngoingNotificationsReceiver.class));
        assertNull(shadowOf(nm).getNotification(5));
        assertNull(shadowOf(nm).getNotification(1001));
    }
}
