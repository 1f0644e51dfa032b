/*
 * Tests the PlatformUtils plugin actions through a Cordova host, and its lookup of string
 * resources by name. It also checks that ExitApp ends the whole process by running that call in a
 * separate JVM, since an exit there would otherwise end this test run.
 */
package net.velberio.plugins.PlatformUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import java.util.*;
import org.junit.Test;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class PlatformUtilsTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void actionsAndStrings() throws Exception {
        CordovaHost h = CordovaHost.start();
        assertEquals(Arrays.asList("OK " + h.activity.getPackageCodePath()), h.call("PlatformUtils", "getPackageCodePath", "[]"));
        // goToAppSettings replies "OK OK" and starts the app details settings screen for the app's
        // own package.
        assertEquals(Arrays.asList("OK OK"), h.call("PlatformUtils", "goToAppSettings", "[]"));
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:net.velberio.ventiscity", i.getAction() + " " + i.getDataString());
        assertEquals("Prolunga", PlatformUtils.getStringResourceFromMainPackage(app, "SOSTA_PROLUNGA"));
        try {
            // A missing name must throw NotFoundException and log that name, quoted, under the
            // ResourceErrorReporter tag.
            PlatformUtils.getStringResourceFromMainPackage(app, "NO_SUCH");
            fail();
        } catch (Resources.NotFoundException e) {
            assertTrue(ShadowLog.getLogsForTag("ResourceErrorReporter").get(0).msg.contains("\"NO_SUCH\""));
        }
    }

    @Test
    public void exitAppEndsTheProcess() throws Exception {
        // A child JVM with the same classpath runs only the nested Exit test through JUnitCore,
        // with preinstrumented jars turned off.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Drobolectric.usePreinstrumentedJars=false", JUnitCore.class.getName(), Exit.class.getName()).redirectErrorStream(true).start();
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        // Exit code 0 with the marker printed but no "OK (1 test)" means the process ended during
        // the call, before JUnit could report.
        assertEquals(out, 0, p.waitFor());
        assertTrue(out, out.contains("calling ExitApp") && !out.contains("OK (1 test)"));
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Exit {
        @Test
        public void exit() throws Exception {
            CordovaHost h = CordovaHost.start();
            System.out.println("calling ExitApp");
            // The 1000 ms wait gives ExitApp time to end the process; if the method returned,
            // JUnit would print its success line.
            h.call("PlatformUtils", "ExitApp", "[]", 1000);
        }
    }
}
