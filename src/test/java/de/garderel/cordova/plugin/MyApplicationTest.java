/*
 * Verifies that the custom Application class is installed and that LyfecycleHandler reports
 * foreground only while an activity is resumed: false after pause, true again after resume.
 */
package de.garderel.cordova.plugin;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {
    @Test
    public void foregroundWhileAnActivityIsResumed() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
        // setup() drives the activity through create, start and resume before pause, so the false
        // reading follows a real resume.
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).setup().pause();
        assertFalse(LyfecycleHandler.isApplicationInForeground());
        c.resume();
        assertTrue(LyfecycleHandler.isApplicationInForeground());
    }
}
