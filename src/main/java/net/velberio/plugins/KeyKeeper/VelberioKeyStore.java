/*
 * Keeps named string values as user data on a single Android account, found by name under an
 * account type read from the app's "appschema" string resource. Writes create the account on first
 * use, while reads return null when the account does not exist yet. Account creation reports
 * success or an exception to AnalyticsTracker, and any failure of that reporting is only logged.
 */
package net.velberio.plugins.KeyKeeper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import app.io.ResourceErrorReporter;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

class VelberioKeyStore {

    private AccountManager _am;
    private String _accountType;
    private String _accountName;
    private String _accountPassword;
    private CordovaWebView webView;
    private CordovaInterface cordova;

    private static String TAG = "VelberioKeyStore";

    /**
     * A resId of 0 means the resource is absent. That is reported, and then getString throws
     * NotFoundException, which is reported again and rethrown, so construction fails.
     */
    VelberioKeyStore(Context ctx, CordovaInterface cordova, CordovaWebView webView, String name, String password)
    {
        this.cordova = cordova;
        this.webView = webView;

        _accountName = name;
        _accountPassword = password;

        _am = AccountManager.get(ctx);

        String packageName = ctx.getPackageName();

        Resources resources = ctx.getResources();

        int resId = resources.getIdentifier("appschema", "string", packageName);

        if(resId == 0)
            ResourceErrorReporter.reportMissingResource("net.velberio.plugins.KeyKeeper.VelberioKeyStore","appschema","string");
        try {
            _accountType = resources.getString(resId);
        }
        catch (Resources.NotFoundException ex)
        {
            ResourceErrorReporter.reportMissingResource("net.velberio.plugins.KeyKeeper.VelberioKeyStore",resId);
            throw ex;
        }
    }

    void StoreKeyInOrCreateAccount (String keyName, String keyValue)
    {
        Account acc = GetOrCreateAccount();
        _am.setUserData(acc, keyName, keyValue);
    }

    /**
     * Returns null both when the account is missing and when it has no value for keyName. Unlike
     * the store method, it never creates the account.
     */
    String GetKeyFromAccount (String keyName)
    {
        Account acc = GetAccount();

        if (acc == null)
        {
            return null;
        }

        return _am.getUserData(acc, keyName);
    }

    /**
     * Picks the first account of the configured type whose name equals the configured name. It
     * returns null when there is none.
     */
    private Account GetAccount()
    {
        Account[] accs = _am.getAccountsByType(_accountType);

        for (int i = 0; i < accs.length; i++)
        {
            if (_accountName.equals(accs[i].name))
            {
                return accs[i];
            }
        }

        return null;
    }

    /**
     * When addAccountExplicitly returns false, this returns null without any tracking. Exceptions
     * are logged, tracked as errors and also turned into null.
     */
    private Account CreateNewAccount()
    {
        try
        {
            Account acc = new Account(_accountName, _accountType);

            Boolean result = _am.addAccountExplicitly(acc, _accountPassword, null);

            if (result == false)
            {
                return null;
            }

            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.NATIVE, AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE, "");

            return acc;
        }
        catch (Exception ex)
        {
            String strErr = ex.getMessage();

            Log.e(TAG, "Exception in CreateNewAccount(): " + strErr);

            TrackEventOnGoogleAnalytics(AnalyticsTracker.CATEGORY.ERROR, AnalyticsTracker.ACTION.KEYKEEPER_ACCOUNT_CREATE_ERROR, strErr );

            return null;
        }
    }

    private Account GetOrCreateAccount()
    {
        Account result = GetAccount();

        if (result == null)
        {
            result = CreateNewAccount();
        }

        return result;
    }

    /**
     * Catches every exception so that a tracking failure never interrupts account handling.
     */
    private void TrackEventOnGoogleAnalytics(String category, String action, String label)
    {
        try {
            AnalyticsTracker.GetInstance(this.cordova, this.webView).TrackEventOnGoogleAnalytics(category, action, label);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Exception in trackEventOnGoogleAnalytics(): " + ex.getMessage());
        }
    }
}
