package net.velberio.plugins.TimeSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import net.velberio.plugins.PlatformUtils.PlatformUtils;

import java.io.IOException;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Keeps the time of a time source (the Date header of the server at the string resource
 * time_sync_url) together with the elapsedRealtime at which it came; a reboot restarts
 * elapsedRealtime and so voids what is kept.
 */
public class TimeSyncUtils {
	private static final String TAG = "TimeSyncUtils";
	private static final String PREFERENCES_NAMESPACE = "net.velberio.timesync";
	private static final String PREFERENCE_SERVER_TIME = "serverTime";
	private static final String PREFERENCE_ELAPSED_REALTIME = "elapsedRealtime";

	private final Context context;

	public TimeSyncUtils(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Asks the time source for the current time on okhttp's own thread and keeps the answer.
	 */
	public void forceSynchronization() {
		String url = PlatformUtils.getStringResourceFromMainPackage(context, "time_sync_url");
		Request request = new Request.Builder().url(url).build();
		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "Time synchronization failed: " + e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) {
				long elapsedRealtime = SystemClock.elapsedRealtime();
				Date serverDate = response.headers().getDate("Date");
				response.close();
				if (serverDate == null) {
					Log.e(TAG, "Time synchronization failed: no Date header");
					return;
				}
				getPreferences().edit()
					.putLong(PREFERENCE_SERVER_TIME, serverDate.getTime())
					.putLong(PREFERENCE_ELAPSED_REALTIME, elapsedRealtime)
					.apply();
				Log.i(TAG, "Time synchronized: " + serverDate.getTime() + " at elapsedRealtime " + elapsedRealtime);
			}
		});
	}

	public void clearTimeData() {
		getPreferences().edit().clear().apply();
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);
	}
}
