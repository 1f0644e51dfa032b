/*
 * Reports what start-up left behind even when onCreate throws: the onCreate line where it stopped,
 * the next scheduled alarm, and whether serverTime arrived within about five seconds; nothing is
 * asserted.
 */
package net.velberio.ventiscity;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import parkingserver.ParkingServer;

/**
 * The start, not a test: launches the app as Android would, under Robolectric (MyApplication,
 * then MainActivity), with the parking server stand-in running, and prints how far it got.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ParkingServer.start();
        // Robolectric creates the application before the test runs, so its class name shows which
        // Application subclass is in use.
        Application app = RuntimeEnvironment.getApplication();
        say("application " + app.getClass().getName() + " created");
        // Throwable is caught so that errors, not only exceptions, are reported.
        try {
            Robolectric.buildActivity(MainActivity.class).create();
            say("MainActivity.onCreate finished");
        } catch (Throwable t) {
            // Only the MainActivity.onCreate frame is printed, even when the throw came from
            // deeper code; if onCreate isn't on the stack, nothing is printed.
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().equals(MainActivity.class.getName()) && frame.getMethodName().equals("onCreate")) {
                    say("MainActivity.onCreate stopped at MainActivity.java:" + frame.getLineNumber() + " (" + t.getClass().getName()
                            + "): where it loads the classes whose names it hides, which stay unwritten");
                    break;
                }
            }
        }
        // getNextScheduledAlarm also removes the alarm from the shadow's list.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        say(alarm == null ? "no time-sync alarm set" : "time-sync alarm set, to go off at elapsedRealtime " + alarm.getTriggerAtMs());
        SharedPreferences time = app.getSharedPreferences("net.velberio.timesync", Context.MODE_PRIVATE);
        // Polls 50 times at 100 ms, since the sync may store serverTime after onCreate returns.
        for (int i = 0; i < 50 && !time.contains("serverTime"); i++) {
            Thread.sleep(100);
        }
        say(time.contains("serverTime") ? "time synchronised with the server: " + new java.util.Date(time.getLong("serverTime", 0)) : "time not synchronised");
        // Stopping frees port 8765; otherwise start() would hand this running instance to later
        // callers.
        ParkingServer.stop();
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
