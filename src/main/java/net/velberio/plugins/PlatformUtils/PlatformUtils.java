/*
 * Cordova plugin that looks up string resources in the app's main package by name, reporting
 * missing ones, and serves JavaScript actions that exit the process, return the package code path,
 * or open the app's system settings page. initialize keeps the web view and application context in
 * static fields, so the settings action depends on initialize having run first. getPackageCodePath
 * works on Cordova's thread pool and replies through its callback from a finally block.
 */
package net.velberio.plugins.PlatformUtils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;

import app.io.ResourceErrorReporter;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class PlatformUtils extends CordovaPlugin {

	private static String LOGTAG = PlatformUtils.class.getSimpleName();
	private static CordovaWebView webView = null;
	private static Boolean deviceready = false;
	protected static Context ctx = null;

	private static class ResourceType {
		public static final String STRING = "string";
	}

	/**
	 * Retrieves the identifier of the specified resource from the main package. Returns 0 if there is no matching resource.
	 */
	public static int getResourceIdentifierFromMainPackage (@NonNull Context ctx, String resType, String resId) {
		// getIdentifier takes name, type and package in that order, so resId is the resource name
		// and resType a kind such as "string"; a result of 0 means no match.
		int resIdentifier = ctx.getResources().getIdentifier(resId, resType, ctx.getApplicationContext().getPackageName());

		//Report missing resources
		if (resIdentifier == 0) {
			ResourceErrorReporter.reportMissingResource("net.velberio.plugins.PlatformUtils.PlatformUtils", resId, resType);
		}

		return resIdentifier;
	}

	/**
	 * Returns the value for the given resId from the main package string resources with placeholders substituted.
	 */
	@NonNull
	public static String getStringResourceFromMainPackage (@NonNull Context ctx, String resId, Object... formatArgs) {
		// With a missing name the identifier is 0, so getString throws
		// Resources.NotFoundException; the missing name was already reported during lookup.
		return ctx.getString(getResourceIdentifierFromMainPackage(ctx, ResourceType.STRING, resId), formatArgs);
	}

	/**
	 * Returns the value for the given resId from the main package string resources.
	 */
	@NonNull
	public static String getStringResourceFromMainPackage (@NonNull Context ctx, String resId) {
		int resourceIdentifier = getResourceIdentifierFromMainPackage(ctx, ResourceType.STRING, resId);

		try {
			return ctx.getString(resourceIdentifier);
		} catch (Resources.NotFoundException e) {
			// Reports the numeric identifier as well, then rethrows so callers still see the
			// failure.
			ResourceErrorReporter.reportMissingResource("net.velberio.plugins.PlatformUtils.PlatformUtils", resourceIdentifier);
			throw e;
		}
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView view) {
		super.initialize(cordova, view);
		webView = super.webView;
		// The application context is kept rather than the activity, which is why the settings
		// intent below needs FLAG_ACTIVITY_NEW_TASK to start from a non-activity context.
		this.ctx = cordova.getActivity().getApplicationContext();
		Log.d(LOGTAG, "Init");
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		// "ExitApp" must match case exactly while the other two actions ignore case; any other
		// action gets no result but execute still returns true.
		if (action.equals("ExitApp")) {
			Log.d(LOGTAG, "ExitApp");
			this.ExitApp(callbackContext);
		} else if (action.equalsIgnoreCase("getPackageCodePath")) {
			Log.d(LOGTAG, "getPackageCodePath");
			this.getPackageCodePath(callbackContext);
		} else if (action.equalsIgnoreCase("goToAppSettings")) {
			Intent intent = new Intent();
			String packageName = this.ctx.getPackageName();
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// Builds a "package:" URI carrying the package name, which tells the settings screen
			// which app's details to show.
			intent.setData(Uri.fromParts("package", packageName, null));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.ctx.startActivity(intent);
			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));

		}
		return true;
	}

	private void ExitApp(final CallbackContext callbackContext) {
		// Ends the whole process at once with status 0, so no result ever reaches the callback.
		System.exit(0);
	}

	private void getPackageCodePath(final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {
			@Override
            public void run() {
				PluginResult result = null;
            	try {
                	// Runs on a pool thread; whichever result the try or catch built is sent by
                	// the finally block.
                	String packageCodePath = cordova.getActivity().getPackageCodePath();

                	if (packageCodePath == null || packageCodePath.length() <= 0) {
                		result = new PluginResult(PluginResult.Status.ERROR, "Unable to get PackageCodePath");
                	}
                	result = new PluginResult(PluginResult.Status.OK, packageCodePath);
                } catch (Exception e) {
					result = new PluginResult(PluginResult.Status.ERROR, e.getMessage());
                } finally {
					callbackContext.sendPluginResult(result);
				}
        	}
        });
	}
}
