/*
 * Checks, against a local parking server, that firing the time sync alarm does two things. It
 * reschedules the same broadcast, with the same request code and extras, one period later on the
 * elapsed-realtime clock. It also stores a server time together with the elapsed realtime at which
 * that time was taken.
 */
package app.io;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import java.time.Duration;
import org.robolectric.shadows.*;
import parkingserver.ParkingServer;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncAlarmReceiverTest {
    @Test
    public void alarmSyncsAndSetsTheNext() throws Exception {
        ParkingServer.start();
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences t = app.getSharedPreferences("net.velberio.timesync", 0);
        AlarmManager m = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager am = shadowOf(m);
        Intent i = new Intent(app, TimeSyncAlarmReceiver.class).putExtra("period", 60000L).putExtra("requestCode", 5);
        // Advancing the shadow clock first makes elapsedRealtime nonzero, so the expected trigger
        // time differs from a plain period of 60000.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(42));
        m.set(AlarmManager.ELAPSED_REALTIME, 1000, PendingIntent.getBroadcast(app, 5, i, 0));
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm next = am.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, next.type);
        // The next alarm must fall exactly one period after the clock at firing: the current
        // elapsed time plus 60000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 60000, next.triggerAtTime);
        assertEquals(5, shadowOf(next.operation).getRequestCode());
        Intent n = shadowOf(next.operation).getSavedIntent();
        assertTrue(n.filterEquals(i));
        assertEquals(60000L, n.getLongExtra("period", 0));
        assertEquals(5, n.getIntExtra("requestCode", 0));
        // The sync finishes off the main thread, so the test polls up to 99 times at 50 ms, about
        // 5 s, for serverTime to appear.
        for (int k = 0; k < 99 && !t.contains("serverTime"); k++) Thread.sleep(50);
        long server = t.getLong("serverTime", 0);
        assertEquals(System.currentTimeMillis(), server, 2000);
        // The stored server time must be in whole seconds, a multiple of 1000 ms, and within 2 s
        // of the local wall clock.
        assertEquals(0, server % 1000);
        assertEquals(SystemClock.elapsedRealtime(), t.getLong("elapsedRealtime", 0));
    }
}
