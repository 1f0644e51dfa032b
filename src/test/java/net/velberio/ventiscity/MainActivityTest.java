/*
 * Checks MainActivity's start-up work and its permission dialogs. The launch helper seeds
 * serverTime 1 in the time-sync preferences and requires create() to throw ClassNotFoundException;
 * the tests then inspect what the activity left behind.
 */
package net.velberio.ventiscity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.*;
import app.io.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app = RuntimeEnvironment.getApplication();
    SharedPreferences time = app.getSharedPreferences("net.velberio.timesync", 0);
    static final String P = "android.permission.READ_PHONE_STATE";

    MainActivity launch() {
        time.edit().putLong("serverTime", 1).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        // fail() throws an AssertionError, which this catch lets through because it takes only
        // Exception.
        try { c.create(); fail(); } catch (Exception e) { assertTrue(e instanceof ClassNotFoundException); }
        return c.get();
    }

    @Test
    public void startSetsAlarmOnceClearsAndSyncs() throws Exception {
        ParkingServer.stop();
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        launch();
        // The first launch schedules one elapsed-realtime alarm 10 s ahead to
        // TimeSyncAlarmReceiver, with request code 32776 and a period of 7200000 ms (two hours) as
        // extras.
        ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, a.type);
        assertEquals(SystemClock.elapsedRealtime() + 10000, a.triggerAtTime);
        assertEquals(32776, shadowOf(a.operation).getRequestCode());
        Intent i = shadowOf(a.operation).getSavedIntent();
        assertTrue(i.filterEquals(new Intent(app, TimeSyncAlarmReceiver.class)));
        assertEquals(7200000L, i.getLongExtra("period", 0));
        assertEquals(32776, i.getIntExtra("requestCode", 0));
        // It also empties the time-sync preferences, the seeded 1 included.
        assertTrue(time.getAll().isEmpty());
        // A second launch adds no alarm and leaves the seeded 1 in place.
        launch();
        assertEquals(1, am.getScheduledAlarms().size());
        assertEquals(1, time.getLong("serverTime", 0));
        ParkingServer.start();
        launch();
        // With the server up, this polls up to 99 times at 50 ms until serverTime leaves 1, then
        // expects the local clock within 2 s.
        for (int n = 0; n < 99 && time.getLong("serverTime", 1) == 1; n++) Thread.sleep(50);
        assertEquals(System.currentTimeMillis(), time.getLong("serverTime", 1), 2000);
    }

    @Test
    public void permissionDialogs() {
        MainActivity a = launch();
        // For either rationale answer, a denied result for request 666 shows the same title,
        // message, and settings and cancel buttons.
        for (boolean rationale : new boolean[] {false, true}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(P, rationale);
            a.onRequestPermissionsResult(666, new String[] {P}, new int[] {PackageManager.PERMISSION_DENIED});
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(a.getString(R.string.permission_title), shadowOf(d).getTitle().toString());
            assertEquals(a.getString(R.string.permission_denied_message), shadowOf(d).getMessage().toString());
            assertEquals(a.getString(R.string.permission_settings), d.getButton(AlertDialog.BUTTON_POSITIVE).getText());
            assertEquals(a.getString(R.string.permission_cancel), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
            // Positive opens a screen with the app's package URI; negative finishes the activity,
            // which resetIsFinishing undoes for the next round.
            click(d, AlertDialog.BUTTON_POSITIVE);
            assertEquals("package:net.velberio.ventiscity", shadowOf(a).getNextStartedActivity().getDataString());
            click(d, AlertDialog.BUTTON_NEGATIVE);
            assertTrue(a.isFinishing());
            shadowOf(a).resetIsFinishing();
        }
        // RationaleRetryListener asks again for the same permission under code 666; CancelListener
        // finishes the activity.
        new RationaleRetryListener(a).onClick(null, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertEquals(666, r.requestCode);
        assertArrayEquals(new String[] {P}, r.requestedPermissions);
        new CancelListener(a).onClick(null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * Idling the main looper lets the click's effects happen before the asserts.
     */
    static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
