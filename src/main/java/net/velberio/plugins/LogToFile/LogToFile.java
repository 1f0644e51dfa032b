package net.velberio.plugins.LogToFile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin that redirects logcat logs to a file on external storage,
 * inside a folder named after the app.
 */
public class LogToFile extends CordovaPlugin {
	private static final String TAG = "LogToFile";
	private static final String PREFERENCES_NAMESPACE = "net.velberio.logtofile";
	private static final String PREFERENCE_REDIRECTION = "redirection";
	private static final String REDIRECTION_ENABLED = "REDIRECTION_ENABLED";
	private static final String REDIRECTION_DISABLED = "REDIRECTION_DISABLED";
	private static final int PERM_REQ_CODE = 0;

	// The running "logcat -f" process, stopped when redirection is disabled or started again.
	private Process logcatProcess;

	public static final String[] REQUIRED_PERMISSIONS = new String[]{
		Manifest.permission.READ_LOGS,
		Manifest.permission.WRITE_EXTERNAL_STORAGE
	};


	/**
	 * Sets the context of the Command. This can then be used to do things like
	 * get file paths associated with the Activity.
	 * <p>
	 * If redirection was enabled in the stored preferences, this uses a separate threadpool to
	 * enable the redirection of logcat logs to a file again.
	 */
	@Override
	public void initialize(CordovaInterface cordova, final CordovaWebView webView) {
		super.initialize(cordova, webView);

		// Runs off the UI thread because it reads SharedPreferences at startup. Redirection is
		// restored only when the stored status is exactly REDIRECTION_ENABLED; a missing key reads
		// as disabled.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				String redirectionStatus = getRedirectionStatusFromPreferences();

				if (redirectionStatus.equals(REDIRECTION_ENABLED)) {
					enableLogRedirectionToFile();
				}
			}
		});
	}

	/**
	 * Executes the request.
	 * <p>
	 * This uses a separate threadpool to execute to action requested and do not throw
	 * any errors/exceptions directly for the pipe (every return is a success / failure status and a custom message)
	 *
	 * @param action          The action to execute.
	 * @param args            JSONArry of arguments for the plugin.
	 * @param callbackContext The callback id used when calling back into javascript.
	 * @return Always true; unsupported actions are only logged.
	 */
	@Override
	public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
		// The work is queued, so execute returns true before any result is sent. Every outcome is
		// reported through callbackContext, except unknown actions, which send nothing.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// fromString never throws. A null or unmatched name gives unknown, and
					// matching is case-sensitive, so "Enable" is unknown.
					LogToFile.ACTION validAction = LogToFile.ACTION.fromString(action);

					switch (validAction) {
						case enable:
							try {
								enableLogRedirectionToFile();
								// Success is also sent when only permissions were requested. In
								// that case redirection starts later, from
								// onRequestPermissionResult.
								callbackContext.sendPluginResult(createResult(true, REDIRECTION_ENABLED, "Log redirection enabled (or permission requested)"));
							} catch (Exception e) {
								Log.e(TAG, "Exception inside execute() during enable action: " + e.getMessage());
								callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
							}
							break;
						case disable:
							try {
								disableLogRedirectionToFile();
								callbackContext.sendPluginResult(createResult(true, REDIRECTION_DISABLED, "Log redirection disabled"));
							} catch (Exception e) {
								Log.e(TAG, "Exception inside execute() during disable action: " + e.getMessage());
								callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
							}
							break;
						case getStatus:
							try {
								String redirectionStatus = getRedirectionStatusFromPreferences();
								callbackContext.sendPluginResult(createResult(true, redirectionStatus, "Current status: " + redirectionStatus));
							} catch (Exception e) {
								Log.e(TAG, "Exception inside execute() during disable getStatus: " + e.getMessage());
								callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
							}
							break;
						default:
							Log.d(TAG, "Ignoring unsupported action \"" + action + "\"");
							break;
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception inside execute(): " + e.getMessage());
					callbackContext.sendPluginResult(createErrorResult("InternalError", e.getMessage()));
					e.printStackTrace();
				}
			}
		});

		return true;
	}

	/**
	 * If we were able to get permission to READ_LOGS and WRITE_EXTERNAL_STORAGE then we have everything required
	 * to start the redirection of logcat logs to a new file inside sd card
	 *
	 * @param requestCode  The code to get request action
	 * @param permissions  The collection of permissions
	 * @param grantResults The result of grant
	 */
	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, final int[] grantResults) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				// A single denied permission stops everything. An empty grantResults array holds
				// no denial, so redirection starts.
				for (int r : grantResults) {
					if (r == PackageManager.PERMISSION_DENIED) {
						return;
					}
				}
				// requestCode is not checked, so any permission result reaching this plugin can
				// start redirection.
				redirectLogCatToFile();
			}
		});
	}

	private SharedPreferences getAppSharedPreferences() {
		return this.cordova.getActivity().getApplicationContext().getSharedPreferences(PREFERENCES_NAMESPACE, Context.MODE_PRIVATE);
	}

	private String getRedirectionStatusFromPreferences() {
		SharedPreferences sharedPref = getAppSharedPreferences();
		// An absent key counts as disabled.
		return sharedPref.getString(PREFERENCE_REDIRECTION, REDIRECTION_DISABLED);
	}

	private void setRedirectionStatusInPreferences(String status) {
		SharedPreferences sharedPref = getAppSharedPreferences();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PREFERENCE_REDIRECTION, status);
		// apply writes to disk asynchronously, but later getString calls already see the new
		// value.
		editor.apply();
	}

	private PluginResult createResult(boolean result, String code, String message) {
		PluginResult ret;

		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("success", result);
			jsonData.put("code", code);
			jsonData.put("message", message);

			// The PluginResult status follows the result flag. The JSON always carries success,
			// code and message.
			ret = new PluginResult(result ? PluginResult.Status.OK : PluginResult.Status.ERROR, jsonData);
		} catch (Exception e) {
			message = "Exception inside createResult(): " + e.getMessage();
			Log.e(TAG, message);

			// Fallback for a failed JSON build: it always produces an ERROR result with code
			// InternalError.
			JSONObject jsonData = new JSONObject();
			try {
				jsonData.put("success", false);
				jsonData.put("code", "InternalError");
				jsonData.put("message", message);
				jsonData.put("data", null);
			} catch (Exception e2) {
				Log.e(TAG, "Exception inception inside createResult() catch block: " + e2.getMessage());
			}

			ret = new PluginResult(PluginResult.Status.ERROR, jsonData);
		}

		return ret;
	}

	private PluginResult createErrorResult(String code, String message) {
		return createResult(false, code, message);
	}

	/**
	 * <p> Calls <strong>redirectLogCatToFile()</strong> if the external storage is readable and writable </p>
	 * <p>In case the public storage is not available or needed permissions are not granted the log redirection will not start
	 * <br>(in this case {@code requestPermissions} is automatically called to try and obtain the missing permissions)</p>
	 */
	private void enableLogRedirectionToFile() {
		if (isExternalStorageWritable()) {
			redirectLogCatToFile();
		} else {
			cordova.requestPermissions(this, PERM_REQ_CODE, REQUIRED_PERMISSIONS);
		}
	}

	private void disableLogRedirectionToFile() {
		try {
			if (logcatProcess != null) {
				logcatProcess.destroy();
				logcatProcess = null;
			}
			// The status is stored as disabled only if starting logcat did not throw.
			Runtime.getRuntime().exec("logcat -c");
			setRedirectionStatusInPreferences(REDIRECTION_DISABLED);
		} catch (IOException e) {
			Log.e(TAG, "IOException while executing logcat commands to disable log redirection: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * <p>The name for the folder that will contain logs will be the same application name, without white spaces.
	 * If the app name cannot be read, a generic folder name is used.</p>
	 */
	private String getLogFolderName() {
		String folderName = "AppLogs";
		try {
			PackageManager pm = cordova.getActivity().getPackageManager();
			ApplicationInfo ai = pm.getApplicationInfo(cordova.getActivity().getPackageName(), 0);
			folderName = (String) pm.getApplicationLabel(ai);
			// "My App" becomes "MyApp". If the label is not a plain String, the cast throws and
			// "AppLogs" is kept.
			folderName = folderName.replaceAll("\\s+", "");
		} catch (Exception e) {
			String errorMessage = "Non-blocking error (" + e.getMessage() + ") while trying to create a folder for logs named after the app. A generic \"" + folderName + "\" folder will be used";
			Log.d(TAG, errorMessage);
		}

		return folderName;
	}

	/**
	 * Clears the logcat buffer and then redirects logcat to a new file in the sd card
	 */
	private void redirectLogCatToFile() {
		File folder = new File(Environment.getExternalStorageDirectory() + "/" + getLogFolderName());
		File logFolder = new File(folder + "/log");
		// Each call creates a new file named by the current millis, e.g. logcat1234567890123.txt.
		// Earlier files are never reused.
		File logcatFile = new File(logFolder, "logcat" + System.currentTimeMillis() + ".txt");

		// mkdir creates one level only, so the app folder must exist before the log subfolder.
		if (!folder.exists()) {
			folder.mkdir();
		}

		if (!logFolder.exists()) {
			logFolder.mkdir();
		}

		try {
			// Clearing first makes the file start with entries logged from this point on. exec
			// does not wait for either process, so the status is stored as enabled once both have
			// started. A redirection already running is stopped first.
			if (logcatProcess != null) {
				logcatProcess.destroy();
			}
			Runtime.getRuntime().exec("logcat -c");
			// Runtime.exec(String) splits the command on whitespace, which is why getLogFolderName
			// strips spaces from the path.
			logcatProcess = Runtime.getRuntime().exec("logcat -f " + logcatFile);
			setRedirectionStatusInPreferences(REDIRECTION_ENABLED);
		} catch (IOException e) {
			Log.e(TAG, "IOException while executing logcat commands to enable log redirection: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Checks if external storage is mounted in read and write mode and if we have needed permissions to access it
	 *
	 * @return {@code true} if external storage is mounted in read and write mode {@code false} otherwise
	 */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		boolean res = false;

		// All three conditions must hold. A mounted card without both permissions still returns
		// false and leads to a permission request.
		if (Environment.MEDIA_MOUNTED.equals(state) &&
			ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED &&
			ContextCompat.checkSelfPermission(cordova.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			res = true;
		}

		return res;
	}

	private enum ACTION {
		unknown,
		disable,
		enable,
		getStatus;

		public static ACTION fromString(String action) {
			ACTION res = unknown;

			try {
				res = valueOf(action);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Unsupported action \"" + action + "\" (" + e.getMessage() + ")");
			} catch (NullPointerException npe) {
				Log.e(TAG, "Invalid enum name for action \"" + action + "\" (" + npe.getMessage() + ")");
			}

			return res;
		}
	}
}
