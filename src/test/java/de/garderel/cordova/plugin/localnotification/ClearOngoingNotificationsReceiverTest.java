/*
 * Checks that the receiver takes the broadcast action as a notification id. The action "3" must
 * cancel notification 3, notification 4 must stay, and a non-numeric action "x" must be handled
 * without failing the test.
 */
package de.garderel.cordova.plugin.localnotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClearOngoingNotificationsReceiverTest {
    @Test
    public void cancelsTheNotificationNamedByTheAction() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(3, new Notification());
        nm.notify(4, new Notification());
        for (String action : new String[] {"x", "3"}) {
            app.sendBroadcast(new Intent(action).setClass(app, ClearOngoingNotificationsReceiver.class));
            // Idling the main looper after each send delivers that broadcast before the next one
            // is sent, so each action is handled on its own.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(nm).getNotification(3));
        assertNotNull(shadowOf(nm).getNotification(4));
    }
}
