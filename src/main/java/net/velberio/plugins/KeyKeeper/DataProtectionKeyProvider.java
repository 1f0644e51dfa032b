/*
 * Creates, stores and fingerprints the data security key: 32 random bytes kept Base64-encoded
 * under the name datakey in a VelberioKeyStore account. One shared instance is rebuilt when a
 * different web view asks for it; its key store is created on first use and reused after that.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Base64;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

import java.security.SecureRandom;

class DataProtectionKeyProvider {

    /**
     * EncryptionProvider reads the key under this same name, so the two names must match.
     */
    private static final String DATA_KEY = "datakey";

    private static DataProtectionKeyProvider instance;

    private CordovaInterface cordova;
    private CordovaWebView webView;
    private VelberioKeyStore keyStore;

    private DataProtectionKeyProvider(CordovaInterface cordova, CordovaWebView webView)
    {
        this.cordova = cordova;
        this.webView = webView;
    }

    static synchronized DataProtectionKeyProvider GetInstance(CordovaInterface cordova, CordovaWebView webView)
    {
        if (instance == null || instance.webView != webView)
        {
            instance = new DataProtectionKeyProvider(cordova, webView);
        }

        return instance;
    }

    /**
     * Synchronized so that concurrent first calls build only one key store; the context matters
     * only on that first call.
     */
    synchronized VelberioKeyStore GetOrInitKeyStore(Context context)
    {
        if (keyStore == null)
        {
            // The account carries the app's label as its name and the package as its password
            String name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

            keyStore = new VelberioKeyStore(context, cordova, webView, name, context.getPackageName());
        }

        return keyStore;
    }

    void GenerateNewDataSecurityKey(Context context)
    {
        byte[] key = new byte[32];

        new SecureRandom().nextBytes(key);

        // The 32 bytes become 44 Base64 characters with no line breaks.
        GetOrInitKeyStore(context).StoreKeyInOrCreateAccount(DATA_KEY, Base64.encodeToString(key, Base64.NO_WRAP));
    }

    String GetDataSecurityKeyFingerprint(Context context)
    {
        String key = GetOrInitKeyStore(context).GetKeyFromAccount(DATA_KEY);

        if (key == null)
        {
            return null;
        }

        // Hashes the Base64 text, not the raw bytes, giving 40 hex characters; null means no key
        // is stored.
        return AeSimpleSHA1.SHA1(key);
    }
}
