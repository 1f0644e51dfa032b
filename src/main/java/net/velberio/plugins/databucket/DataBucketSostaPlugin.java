/*
 * Cordova plugin exposing two actions on stored Sosta records: removeAllSoste deletes them all,
 * and setSoste saves the JSON array passed as the first argument. Both run on Cordova's thread
 * pool and report through a DataBucketPluginTransactionListener. The JavaScript side therefore
 * gets its final result when the transaction commits or rolls back.
 */
package net.velberio.plugins.databucket;

import android.util.Log;

import net.velberio.plugins.databucket.model.Sosta;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class DataBucketSostaPlugin extends CordovaPlugin {

	public final static String TAG = "DataBucketSostaPlugin";

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {
		// Returns true for the two known actions before their work finishes. Any other action
		// returns false, which Cordova reports to the caller as an invalid action.
		if (action.equals("removeAllSoste")) {
			removeAllSoste(callbackContext);
			return true;
		} else if (action.equals("setSoste")) {
			setSoste(args, callbackContext);
			return true;
		}
		return false;
	}

	private void removeAllSoste(final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					DataBucketPluginTransactionListener dataBucketTxListener = new DataBucketPluginTransactionListener(callbackContext);
					Sosta.deleteAllFromRepository(cordova.getActivity(), dataBucketTxListener);
				} catch (Exception e) {
					Log.e(DataBucketSostaPlugin.TAG, "Exception in 'removeAllSoste' caused by:", e);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				}
			}
		});
	}

	private void setSoste(final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				try {
					// args[0] must itself be a JSON array; otherwise getJSONArray throws and the
					// catch below reports the error.
					JSONArray sosteJSON = args.getJSONArray(0);
					DataBucketPluginTransactionListener dataBucketTxListener = new DataBucketPluginTransactionListener(callbackContext);
					Sosta.saveToRepository(cordova.getActivity(), sosteJSON, dataBucketTxListener);
				} catch (Exception e) {
					Log.e(DataBucketSostaPlugin.TAG, "Exception in 'setSoste' caused by:", e);
					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
				}
			}
		});
	}

}
