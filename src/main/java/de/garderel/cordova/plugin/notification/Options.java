package de.garderel.cordova.plugin.notification;

import android.content.Context;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The options of a local notification, held as a JSONObject: id, title, text, ongoing, at (epoch
 * seconds) and data (JSON text).
 */
public class Options {

    private final Context context;
    private JSONObject dict = new JSONObject();

    public Options(Context context) {
        this.context = context;
    }

    /**
     * Keeps a copy, so changes made here leave the given object as it was.
     */
    public Options parse(JSONObject options) {
        try {
            dict = new JSONObject(options.toString());
        } catch (JSONException e) {
            dict = new JSONObject();
        }
        return this;
    }

    public JSONObject getDict() {
        return dict;
    }

    public int getId() {
        return dict.optInt("id", 0);
    }

    public boolean isOngoing() {
        return dict.optBoolean("ongoing", false);
    }

    public String getTitle() {
        String title = dict.optString("title", "");
        return title.isEmpty() ? String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())) : title;
    }

    public String getText() {
        return dict.optString("text", "");
    }

    /**
     * When the notification shows, in milliseconds; now when no time is set.
     */
    long getTriggerTime() {
        return dict.has("at") ? dict.optLong("at") * 1000 : System.currentTimeMillis();
    }

    /**
     * The endTime in data (ISO-8601), in milliseconds; 0 when there is none.
     */
    long getEndTime() {
        try {
            String endTime = new JSONObject(dict.optString("data", "{}")).optString("endTime");
            return endTime.isEmpty() ? 0 : DateTime.parse(endTime).getMillis();
        } catch (JSONException e) {
            return 0;
        }
    }

    public void setAt(long seconds) {
        put("at", seconds);
    }

    public void setText(String text) {
        put("text", text);
    }

    public void setExtra(JSONObject extra) {
        put("data", extra.toString());
    }

    private void put(String key, Object value) {
        try {
            dict.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
