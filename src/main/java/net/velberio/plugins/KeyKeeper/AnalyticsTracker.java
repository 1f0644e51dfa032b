/*
 * Sends analytics events to the page in the Cordova web view by firing a trackevent document event
 * that carries a category, action and label object. One instance is shared and is rebuilt whenever
 * a different web view asks for it.
 */
package net.velberio.plugins.KeyKeeper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

// Hands events to the web page, whose own analytics records them
class AnalyticsTracker {

    /**
     * String constants that callers pass as the category and action.
     */
    static final class CATEGORY {
        static final String NATIVE = "NATIVE";
        static final String ERROR = "ERROR";
    }

    static final class ACTION {
        static final String KEYKEEPER_ACCOUNT_CREATE = "KEYKEEPER_ACCOUNT_CREATE";
        static final String KEYKEEPER_ACCOUNT_CREATE_ERROR = "KEYKEEPER_ACCOUNT_CREATE_ERROR";
    }

    private static AnalyticsTracker instance;

    private CordovaWebView webView;

    private AnalyticsTracker(CordovaWebView webView)
    {
        this.webView = webView;
    }

    static synchronized AnalyticsTracker GetInstance(CordovaInterface cordova, CordovaWebView webView)
    {
        // The web views are compared by reference, so a different CordovaWebView object replaces
        // the instance and later events go to that view.
        if (instance == null || instance.webView != webView)
        {
            instance = new AnalyticsTracker(webView);
        }

        return instance;
    }

    void TrackEventOnGoogleAnalytics(String category, String action, String label) throws JSONException
    {
        JSONObject event = new JSONObject();

        event.put("category", category);
        event.put("action", action);
        event.put("label", label);

        // The JSON text is spliced in as a JavaScript object literal; JSONObject escapes the
        // values, so quotes in a label stay inside its string.
        webView.sendJavascript("cordova.fireDocumentEvent('trackevent', " + event.toString() + ");");
    }
}
