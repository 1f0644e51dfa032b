/*
 * Checks the LogToFile plugin, which writes logcat output into files in a log directory on
 * external storage. Enabling must start a process whose command line holds the log file path,
 * disabling must stop it, and getStatus must follow both. Without permissions, enable must request
 * them and start logging once they are granted. A saved enabled state must start logging when the
 * plugin loads.
 */
package net.velberio.plugins.LogToFile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class LogToFileTest {
    Application app = RuntimeEnvironment.getApplication();
    File dir = new File(Environment.getExternalStorageDirectory(), "VentisCity/log");

    @Before
    public void mount() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Emptying the directory before each test lets logcatStarted pick up only the file that
        // this test creates.
        if (dir.exists()) for (File f : dir.listFiles()) f.delete();
    }

    File logcatStarted() throws Exception {
        // Polls up to about 5 s for the first file to appear, and below for it to get content.
        for (int n = 0; n < 99 && (dir.list() == null || dir.list().length == 0); n++) Thread.sleep(50);
        File f = dir.listFiles()[0];
        assertTrue(f.getName().matches("logcat\\d+\\.txt"));
        for (int n = 0; n < 99 && f.length() == 0; n++) Thread.sleep(50);
        // The file is expected to mention its own path once written.
        assertTrue(new String(Files.readAllBytes(f.toPath())).contains(f.getPath()));
        return f;
    }

    static boolean running(String arg) {
        // Scans the cmdline of every /proc entry for the argument; entries that cannot be read are
        // skipped.
        for (File p : new File("/proc").listFiles()) {
            try {
                if (new String(Files.readAllBytes(new File(p, "cmdline").toPath())).contains(arg)) return true;
            } catch (Exception e) { }
        }
        return false;
    }

    static void code(List<String> r, String code) {
        assertEquals(1, r.size());
        // A reply must be a single OK message whose JSON code field equals the given code; the
        // message doubles as the assertion text.
        assertTrue(r.get(0), r.get(0).startsWith("OK ") && r.get(0).contains("\"code\":\"" + code + "\""));
    }

    @Test
    public void enableStatusDisable() throws Exception {
        shadowOf(app).grantPermissions(LogToFile.REQUIRED_PERMISSIONS);
        CordovaHost h = CordovaHost.start();
        code(h.call("LogToFile", "enable", "[]"), "REDIRECTION_ENABLED");
        String path = logcatStarted().getPath();
        assertTrue(running(path));
        code(h.call("LogToFile", "getStatus", "[]"), "REDIRECTION_ENABLED");
        code(h.call("LogToFile", "disable", "[]"), "REDIRECTION_DISABLED");
        for (int n = 0; n < 99 && running(path); n++) Thread.sleep(50);
        assertFalse(running(path));
        code(h.call("LogToFile", "getStatus", "[]"), "REDIRECTION_DISABLED");
        // Action names are case-sensitive: "Enable" gets no reply within 500 ms.
        assertTrue(h.call("LogToFile", "Enable", "[]", 500).isEmpty());
    }

    @Test
    public void asksForPermissionsAndStartsWhenGranted() throws Exception {
        CordovaHost h = CordovaHost.start();
        code(h.call("LogToFile", "enable", "[]"), "REDIRECTION_ENABLED");
        ShadowActivity.PermissionsRequest r = shadowOf(h.activity).getLastRequestedPermission();
        assertArrayEquals(LogToFile.REQUIRED_PERMISSIONS, r.requestedPermissions);
        code(h.call("LogToFile", "getStatus", "[]"), "REDIRECTION_DISABLED");
        shadowOf(app).grantPermissions(r.requestedPermissions);
        // new int[2] holds two zeros, which equal PERMISSION_GRANTED, so both permissions count as
        // granted.
        h.activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[2]);
        logcatStarted();
    }

    @Test
    public void restoresAtLoad() throws Exception {
        // A stored REDIRECTION_ENABLED under "redirection" must start logging on load without any
        // enable call.
        app.getSharedPreferences("net.velberio.logtofile", 0).edit().putString("redirection", "REDIRECTION_ENABLED").commit();
        shadowOf(app).grantPermissions(LogToFile.REQUIRED_PERMISSIONS);
        CordovaHost.start();
        logcatStarted();
    }
}
