/*
 * Forwards SQLite transaction events to a Cordova JavaScript callback. onBegin sends NO_RESULT
 * with keepCallback set, so the callback stays registered. onCommit sends OK and onRollback sends
 * ERROR, each with keepCallback false, which ends the callback.
 */
package net.velberio.plugins.databucket;

import android.database.sqlite.SQLiteTransactionListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

final public class DataBucketPluginTransactionListener implements
		SQLiteTransactionListener {

	private final CallbackContext callbackContext;

	public DataBucketPluginTransactionListener(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}

	@Override
	public final void onBegin() {
		PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT, "onBegin");
		r.setKeepCallback(true);
		callbackContext.sendPluginResult(r);
	}

	@Override
	public final void onCommit() {
		PluginResult r = new PluginResult(PluginResult.Status.OK, "onCommit");
		r.setKeepCallback(false);
		callbackContext.sendPluginResult(r);
	}

	@Override
	public final void onRollback() {
		PluginResult r = new PluginResult(PluginResult.Status.ERROR, "onRollback");
		r.setKeepCallback(false);
		callbackContext.sendPluginResult(r);
	}

}
