package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.velberio.plugins.databucket.DataBucket;
import net.velberio.plugins.databucket.DataBucketOpenHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Hosts Cordova as the app does (res/xml/config.xml) and calls plug-ins as the page does: the
 * bridge is set up with gap_init, exec goes through the "_cordovaNative" interface and results are
 * polled with retrieveJsMessages (bridge mode 0).
 */
public final class CordovaHost {
    public final CordovaActivity activity;
    private final ExposedJsApi api;
    private final int secret;
    private int callbacks;

    private CordovaHost(CordovaActivity activity) throws Exception {
        this.activity = activity;
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        CordovaBridge bridge = ReflectionHelpers.getField(appView.getEngine(), "bridge");
        secret = Integer.parseInt(bridge.promptOnJsPrompt(appView.getUrl(), "", "gap_init:0"));
        api = (ExposedJsApi) shadowOf((WebView) appView.getView()).getJavascriptInterface("_cordovaNative");
    }

    public static CordovaHost start() throws Exception {
        CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).create().start().resume().get();
        activity.loadUrl("file:///android_asset/www/index.html");
        idle();
        return new CordovaHost(activity);
    }

    /** Calls service.action(args) and gives its results, up to the last one, within 10 s. */
    public List<String> call(String service, String action, String args) throws Exception {
        return call(service, action, args, 10000);
    }

    /**
     * Gives the results sent within the time (or up to one that keeps no callback), each as its
     * status and message, such as "OK onCommit".
     */
    public List<String> call(String service, String action, String args, long millis) throws Exception {
        String id = service + ++callbacks;
        List<String> results = new ArrayList<>();
        boolean done = decode(api.exec(secret, service, action, id, args), id, results);
        for (long end = System.currentTimeMillis() + millis; !done && System.currentTimeMillis() < end; ) {
            idle();
            done = decode(api.retrieveJsMessages(secret, false), id, results);
            if (!done) Thread.sleep(20);
        }
        return results;
    }

    private static boolean decode(String packed, String id, List<String> results) {
        boolean done = false;
        for (int i = 0; packed != null && i < packed.length() && packed.charAt(i) != '*'; ) {
            int space = packed.indexOf(' ', i);
            int end = space + 1 + Integer.parseInt(packed.substring(i, space));
            String[] msg = packed.substring(space + 1, end).split(" ", 3);
            i = end;
            if (!msg[1].equals(id)) continue;
            String body = msg[2];
            char type = body.charAt(0);
            String payload = type == 's' || type == 'n' ? body.substring(1) : type == 'N' ? "null" : body;
            results.add(PluginResult.Status.values()[Integer.parseInt(msg[0].substring(2))] + " " + payload);
            done = msg[0].charAt(1) == '0';
        }
        return done;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** DataBucket is a process-wide singleton; each test's application needs a fresh one. */
    public static void freshDataBucket() {
        ReflectionHelpers.setStaticField(DataBucket.class, "instance", null);
        ((List<?>) ReflectionHelpers.getStaticField(DataBucketOpenHelper.class, "buckets")).clear();
    }
}
