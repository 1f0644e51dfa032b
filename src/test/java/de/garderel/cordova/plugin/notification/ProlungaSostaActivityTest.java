/*
 * Drives the activity that extends a parking session from a notification, using a local parking
 * server and a fresh data store. setUp stores two sessions, 1001 and 1003, each ending one hour
 * from now. For each session it schedules a warning notification whose id is the sale reference
 * and an ongoing notification whose id is the reference's last digit. The helpers open the
 * activity with notification options, press the confirm button and wait for the dialog that
 * follows. The tests then check the stored end time, the rescheduled notifications, and the
 * generic and network error messages.
 */
package de.garderel.cordova.plugin.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import app.io.UiDateFormat;
import org.joda.time.DateTime;
import net.velberio.plugins.databucket.model.Sosta;
import net.velberio.ventiscity.R;
import parkingserver.ParkingServer;
import testutil.CordovaHost;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProlungaSostaActivityTest {
    Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The end time is rounded down to whole seconds and then moved one hour ahead, so comparisons
     * with notification times kept in seconds, such as (end + 900000) / 1000, come out exact.
     */
    long end = System.currentTimeMillis() / 1000 * 1000 + 3_600_000;

    @Before
    public void setUp() throws Exception {
        CordovaHost.freshDataBucket();
        ParkingServer.start().reset();
        Sosta.saveToRepository(ctx, new JSONArray("[" + row("1001") + "," + row("1003") + "]"));
        for (String rif : new String[] {"1001", "1003"}) {
            String data = ",data:'{\"rifVendita\":\"" + rif + "\"}'}";
            schedule("{id:" + rif + ",text:'scade'" + data);
            // rif.charAt(3) is the last digit, so the ongoing notifications get ids 1 and 3.
            schedule("{id:" + rif.charAt(3) + ",ongoing:true" + data);
        }
    }

    String row(String rif) {
        // The start lies two hours before the end, so each session began one hour ago.
        return "{RifVendita:'" + rif + "',tessera:'T-100',ambiente:'test',Vettore:'VEL',DataInizio:'/Date("
                + (end - 7_200_000) + "+0000)/',DataFine:'/Date(" + end + "+0000)/'}";
    }

    void schedule(String json) throws Exception {
        new Builder(ctx, new JSONObject(json)).build().schedule();
    }

    JSONObject options(int id) {
        // Returns null when no scheduled notification has that id; the error test polls this to
        // see notifications removed.
        for (Notification n : Manager.getInstance(ctx).getAll()) if (n.getId() == id) return n.getOptions().getDict();
        return null;
    }

    ProlungaSostaActivity open(String data) {
        Intent i = new Intent(ctx, ProlungaSostaActivity.class).putExtra("NOTIFICATION_OPTIONS", "{id:1001,data:'" + data + "'}");
        ProlungaSostaActivity a = Robolectric.buildActivity(ProlungaSostaActivity.class, i).setup().get();
        // Each open first checks that the dialog asks to confirm the extension.
        assertEquals(ctx.getString(R.string.SOSTA_PROLUNGA_MSG), message(ShadowAlertDialog.getLatestAlertDialog()));
        return a;
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }

    String confirm(String data) throws Exception {
        open(data);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return await(d);
    }

    static String await(AlertDialog d) throws Exception {
        // Polls up to 300 times at 50 ms, about 15 s, until a new dialog replaces d, idling the
        // main looper so that the network result can post it. If no new dialog appears, the
        // message of d itself is returned.
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == d; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return message(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tapOnTheExpiryWarningExtendsTheSessionAndMovesItsNotifications() throws Exception {
        // Rescheduling 1001 with at:1, one second into the epoch, makes its alarm already due.
        // extendMinutes 30 in its data sets the length of the extension.
        schedule("{id:1001,text:'scade',at:1,data:'{\"extendMinutes\":30,\"rifVendita\":\"1001\"}'}");
        ShadowAlarmManager am = shadowOf(ctx.getSystemService(AlarmManager.class));
        // Only the alarm with request code 1001 is fired, so the ongoing notification's alarm is
        // left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : am.getScheduledAlarms())
            if (shadowOf(alarm.operation).getRequestCode() == 1001) alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        shadowOf(nm).getNotification(1001).contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProlungaSostaActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(ProlungaSostaActivity.class, tap).setup();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.SOSTA_PROLUNGA_MSG), message(confirm));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String msg = await(confirm);
        Sosta s = Sosta.fromRepository(ctx, "1001");
        // A 30-minute extension moves the end by 30 × 60000 = 1800000 ms.
        assertEquals(end + 1_800_000, s.dataFine.getMillis());
        assertEquals(String.format(ctx.getString(R.string.SOSTA_EXTENDED), UiDateFormat.getInstance().format(s.dataFine)), msg);
        // The warning is rescheduled to 15 minutes before the new end, which is end + 1800000 −
        // 900000 = end + 900000 ms, stored in seconds.
        assertEquals((end + 900_000) / 1000, options(1001).getLong("at"));
        JSONObject ongoing = options(1);
        assertEquals(UiDateFormat.getInstance().format(s.dataFine), ongoing.getString("text"));
        // The ongoing notification's data carries the new end as an ISO date under endTime, and
        // its text shows that end formatted.
        assertEquals(s.dataFine.getMillis(), DateTime.parse(new JSONObject(ongoing.getString("data")).getString("endTime")).getMillis());
        // Opening again with empty data and pressing cancel must finish the activity.
        ProlungaSostaActivity a = open("{}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void errorPaths() throws Exception {
        String generic = ctx.getString(R.string.SOSTA_GENERIC_ERROR);
        // Data without extendMinutes, and data with a sale reference that was never stored (4242),
        // must both end on the generic error.
        assertEquals(generic, confirm("{\"rifVendita\":\"1001\"}"));
        assertEquals(generic, confirm("{\"extendMinutes\":30,\"rifVendita\":\"4242\"}"));
        for (Exception e : new Exception[] {new SocketTimeoutException(), new UnknownHostException()}) {
            ProlungaSostaActivity a = open("{}");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Calling onFailure directly with a timeout or an unknown host must show the network
            // error instead of the generic one.
            a.onFailure(Sosta.fromRepository(ctx, "1001"), e);
            assertEquals(ctx.getString(R.string.SOSTA_NETWORK_ERROR), await(d));
        }
        assertNotNull(options(1003));
        // After the failed extension of 1003, both of its notifications, 1003 and 3, are expected
        // to go within about 10 s, while those of 1001 stay.
        assertEquals(generic, confirm("{\"extendMinutes\":30,\"rifVendita\":\"1003\"}"));
        for (int i = 0; i < 200 && (options(1003) != null || options(3) != null); i++) Thread.sleep(50);
        assertNull(options(1003));
        assertNull(options(3));
        assertNotNull(options(1001));
        // With the server stopped, confirm must still end on the generic error; the finally block
        // restarts the server so that later tests have it.
        ParkingServer.stop();
        try {
            assertEquals(generic, confirm("{\"extendMinutes\":30,\"rifVendita\":\"1001\"}"));
        } finally {
            ParkingServer.start();
        }
    }
}
