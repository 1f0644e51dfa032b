/*
 * Exposes a Cordova plugin that stores and reads named values on an Android account, encrypts and
 * decrypts strings with a data security key, and returns SHA-1 hashes. execute reads the action
 * name and the first argument, which is a key type or, for hash, the text itself. It does all of
 * its work on the Cordova thread pool and returns true at once, so the answer always arrives later
 * through the callback context. Each branch fills a result string, an optional error message and
 * an optional JSON object. One dispatch at the end turns those into an OK or ERROR plugin result,
 * and any thrown exception becomes an ERROR carrying its message. Stored values go through
 * DataProtectionKeyProvider's key store, and encryption goes through the EncryptionProvider built
 * in initialize.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Log;

import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyKeeper extends CordovaPlugin {
    private static final String TAG = "KeyKeeper";

    /**
     * Asks GetInstance for the provider on every call, passing the plugin's cordova and webView.
     * An InstantiationException goes up to execute's catch and is sent as an ERROR result.
     */
    private DataProtectionKeyProvider GetKeyProvider() throws InstantiationException {
        return DataProtectionKeyProvider.GetInstance(cordova, webView);
    }

    /**
     * Both fields are set only in initialize, and execute uses them, so initialize must run before
     * any call.
     */
    private Context mContext;
    private EncryptionProvider encProvider;

    @Override
    public void initialize(final CordovaInterface ci, final CordovaWebView wv) {

        super.initialize(ci, wv);

        // Keeps the application context rather than the activity, and later passes it to the key
        // provider and the key store.
        mContext = ci.getActivity().getApplicationContext();

        encProvider = new EncryptionProvider(mContext, ci, wv);
    }

    /**
     * Also treats the literal text "null" as empty, because JSONArray.getString returns "null" for
     * a JSON null argument.
     */
    private boolean isNullOrEmptyString(String in) {
        return in == null || in.isEmpty() || in.equals("null");
    }

    /**
     * Key names are matched by valueOf, which is case-sensitive, so both spellings of migration
     * are listed. For example, "Migration" and "migration" reach the same getKey branch, while
     * "MIGRATION" becomes unknown.
     */
    private enum KEY_TYPE
    {
        unknown,
        crckey,
        datakey,

        Migration,
        migration;

        /**
         * valueOf throws IllegalArgumentException for an unlisted name and NullPointerException
         * for null. Both are logged and mapped to unknown, so the switches in execute fall into
         * their default case.
         */
        public static KEY_TYPE fromString( String s )
        {
            try
            {
                return KEY_TYPE.valueOf( s );
            }
            catch ( IllegalArgumentException e )
            {
                Log.e( "KeyKeeper", "Unsupported action \"" + s + "\" (" + e.getMessage() + ")" );
                return unknown;
            }
            catch ( NullPointerException e )
            {
                Log.e( "KeyKeeper", "Invalid enum name for action \"" + s + "\" (" + e.getMessage() + ")" );
                return unknown;
            }

    }	}

    /**
     * The names "DONE" and "ERROR" are used as marker values for result, and the final dispatch in
     * execute compares result against them.
     */
    private enum RESULT
    {
        DONE,
        ERROR
    }

    /**
     * Lists camel-case and lowercase spellings of get and set because valueOf is case-sensitive.
     * Any other action name becomes unknown.
     */
    private enum ACTION
    {
        unknown,
        getKey,
        getkey,
        setKey,
        setkey,
        encode,
        decode,
        hash;

        public static ACTION fromString( String s )
        {
            try
            {
                return ACTION.valueOf( s );
            }
            catch ( IllegalArgumentException e )
            {
                Log.e( "KeyKeeper", "Unsupported action \"" + s + "\" (" + e.getMessage() + ")" );
                return unknown;
            }
            catch ( NullPointerException e )
            {
                Log.e( "KeyKeeper", "Invalid enum name for action \"" + s + "\" (" + e.getMessage() + ")" );
                return unknown;
            }

        }
    }

    /**
     * Argument 0 is required for every action. set and encode/decode also read later arguments, as
     * the branches below show.
     */
    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
    {
        // Runs the work on a pool thread, so the account and crypto calls happen off the calling
        // thread. The callback is the only way results return.
        cordova.getThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {

                    // Throws JSONException if there is no argument 0. That exception is caught
                    // below and sent as an ERROR.
                    String keyName = args.getString( 0 );
                    String result = null;
                    String errorMessage = null;
                    JSONObject resultObject = null;

                    // This check applies to every action, including hash, so hashing an empty
                    // string or the text "null" is refused here.
                    if ( isNullOrEmptyString( keyName ) )
                    {
                        Log.d( TAG, "Sending INVALID_ACTION result" );
                        callbackContext.sendPluginResult( new PluginResult(Status.ERROR, "KeyKeeper always requires at least 1st argument"));
                        return;
                    }

                    ACTION eAction = ACTION.fromString( action );

                    switch ( eAction )
                    {
                        case setkey:
                        case setKey:

                            // crckey and datakey are refused. Every other name, including
                            // migration and names that map to unknown, falls to default and is
                            // stored under the caller's own name.
                            KEY_TYPE eSetKey = KEY_TYPE.fromString( keyName );

                            switch ( eSetKey )
                            {
                                case crckey:
                                case datakey:
                                    throw new Exception( keyName + " key cannot be set" );
                                default:
                                {
                                    if ( args.length() < 2 )
                                    {
                                        throw new Exception( "Key value missing" );
                                    }

                                    String keyValue = args.getString( 1 );

                                    if ( isNullOrEmptyString( keyValue ) )
                                    {
                                        throw new Exception( "Key value is null" );
                                    }

                                    // Writes the value as account user data. The account is
                                    // created first if it does not exist yet.
                                    GetKeyProvider().GetOrInitKeyStore( mContext ).StoreKeyInOrCreateAccount( keyName, keyValue );

                                    // DONE with no JSON object is sent as OK with the text "DONE".
                                    result = RESULT.DONE.toString();

                                    break;
                                }
                            }
                            break;

                        case getkey:
                        case getKey:

                            // Only migration can be read from the account. crckey is computed, and
                            // datakey or any other name throws.
                            KEY_TYPE eGetKey = KEY_TYPE.fromString( keyName );

                            switch ( eGetKey )
                            {
                                case Migration:
                                case migration:
                                {
                                    Log.d( TAG, keyName + " Key requested" );

                                    // This is null when there is no account or no value under that
                                    // name. It then becomes ERROR, and because errorMessage is
                                    // still null, the dispatch sends ERROR with a null message.
                                    result = GetKeyProvider().GetOrInitKeyStore( mContext ).GetKeyFromAccount( keyName );

                                    if ( isNullOrEmptyString( result ) )
                                    {
                                        result = RESULT.ERROR.toString();
                                    }

                                    break;
                                }
                                case crckey:
                                {
                                    Log.d( TAG, keyName + " Key requested" );

                                    // GetCrcKey returns "" when its computation fails, and the
                                    // dispatch sends that as OK with an empty string.
                                    result = GetCrcKey();

                                    break;
                                }

                                case datakey:
                                    throw new Exception( "Data Security Key cannot be read" );
                                default:
                                    throw new Exception( "Cannot get unsupported key type " + keyName );
                            }

                            break;

                        case encode:
                        {
                            // Only datakey can encode. Argument 1 is the clear text, and the
                            // result is a JSON object with data, hash and fingerprint.
                            Log.d( TAG, "Requested string encoding with Key Type " + keyName );

                            if ( args.length() < 2 )
                            {
                                throw new Exception( "Key value missing" );
                            }

                            KEY_TYPE eEncKey = KEY_TYPE.fromString( keyName );

                            switch ( eEncKey )
                            {
                                case datakey:
                                {
                                    String clearText = args.getString( 1 );

                                    if ( isNullOrEmptyString( clearText ) )
                                    {
                                        throw new Exception( "Clear text is null" );
                                    }

                                    // The key generation call runs before each encryption, and the
                                    // fingerprint is read afterwards. The returned fingerprint
                                    // therefore matches the key state after this call.
                                    GetKeyProvider().GenerateNewDataSecurityKey( mContext );

                                    // Text
                                    String cipherText = encProvider.encrypt( clearText );

                                    // Hash
                                    String cipherHash = AeSimpleSHA1.SHA1( cipherText );

                                    // Encrypts the SHA-1 of the ciphertext. decode decrypts this
                                    // value and compares it with a fresh SHA-1 of the ciphertext
                                    // it receives.
                                    String cipherHashHash = encProvider.encrypt( cipherHash );

                                    // Fingerprint
                                    String currentFingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint( mContext );

                                    // result DONE together with this object makes the dispatch
                                    // send OK with the JSON object.
                                    resultObject = new JSONObject();

                                    resultObject.put( "data", cipherText );
                                    resultObject.put( "hash", cipherHashHash );
                                    resultObject.put( "fingerprint", currentFingerprint );

                                    result = RESULT.DONE.toString();

                                    break;
                                }
                                default:
                                    throw new Exception( "Cannot encode data with key type " + keyName );
                            }
                        }
                        break;

                        case decode:
                        {
                            // Expects the arguments in the order datakey, ciphertext (encode's
                            // data), encrypted hash (encode's hash), fingerprint.
                            Log.d( TAG, "Requested string decoding with Key Type " + keyName );

                            if ( args.length() < 2 )
                            {
                                throw new Exception( "Text to decode missing" );
                            }

                            KEY_TYPE eDecKey = KEY_TYPE.fromString( keyName );

                            switch ( eDecKey )
                            {
                                case datakey:
                                {
                                    // Fewer than four arguments gives ERROR with a JSON body whose
                                    // code is InvalidDecodeCall.
                                    if ( args.length() < 4 )
                                    {
                                        Log.d( TAG, "Error in plugin call: missing hash or fingerprint" );

                                        result = RESULT.ERROR.toString();
                                        errorMessage = "InvalidDecodeCall";

                                        resultObject = new JSONObject();

                                        resultObject.put( "code", "InvalidDecodeCall" );
                                        resultObject.put( "message", "Invalid decode call" );
                                        break;
                                    }

                                    String clearText = args.getString( 1 );
                                    String keyFingerprint = args.getString( 3 );

                                    // Empty ciphertext short-circuits to "", and the dispatch
                                    // sends that as OK with an empty string.
                                    if ( isNullOrEmptyString( clearText ) )
                                    {
                                        result = "";
                                        break;
                                    }

                                    // Compare fingerprint with current fingerprint
                                    String currentFingerprint = GetKeyProvider().GetDataSecurityKeyFingerprint( mContext );

                                    // Set only after a non-empty caller fingerprint equals the
                                    // current key's fingerprint.
                                    boolean fpOK = false;

                                    // The fingerprint is compared only when the caller sent one.
                                    // An empty or "null" fingerprint skips straight to hash
                                    // validation.
                                    if ( !isNullOrEmptyString( keyFingerprint ) )
                                    {
                                        if ( currentFingerprint == null )
                                        {
                                            // NO local data security key
                                            Log.d( TAG, "Fingerprint not found" );

                                            result = RESULT.ERROR.toString();
                                            errorMessage = "FingerprintNotFound";

                                            resultObject = new JSONObject();

                                            resultObject.put( "code", "FingerprintNotFound" );
                                            resultObject.put( "message", "Fingerprint not found; data length: " + clearText.length() + "" +
                                                    keyFingerprint);
                                            break;
                                        }
                                        else if ( !currentFingerprint.equals( keyFingerprint ) )
                                        {
                                            Log.d( TAG, "Fingerprint mismatch" );

                                            result = RESULT.ERROR.toString();
                                            errorMessage = "FingerprintMismatch";

                                            resultObject = new JSONObject();

                                            resultObject.put( "code", "FingerprintMismatch" );
                                            resultObject.put( "message", "Fingerprint mismatch; data length: " + clearText.length() + ""
                                                    + keyFingerprint );
                                            break;
                                        }

                                        fpOK = true;
                                    }


                                    if ( !isNullOrEmptyString( keyFingerprint ) && !fpOK)
                                        break;

                                    // From here the order is: decrypt the sent hash, hash the
                                    // ciphertext, compare the two, and only then decrypt the data.
                                    Log.d( TAG, "Fingerprint is OK" );

                                    // Validate hash
                                    String hash = args.getString( 2 );

                                    // decrypts the hash value
                                    String hashHash = encProvider.decrypt( hash );

                                    // hashes the received data to compare it with the decrypted hash
                                    String hashHashCheck = AeSimpleSHA1.SHA1( clearText );

                                    // These logs show the encrypted hash, the decrypted hash and
                                    // the recomputed hash side by side.
                                    Log.d( TAG, "cypherHash: " + hash );
                                    Log.d( TAG, "hash: " + hashHash );
                                    Log.d( TAG, "hashCheck: " + hashHashCheck );

                                    // A null from decrypt is taken to mean the value could not be
                                    // decrypted with the current key.
                                    if ( hash != null && hashHash == null )
                                    {
                                        // cypherHash was received, but we can't decrypt it with our key
                                        Log.d( TAG, "Invalid Hash" );

                                        result = RESULT.ERROR.toString();
                                        errorMessage = "InvalidHash";

                                        resultObject = new JSONObject();

                                        resultObject.put( "code", "InvalidHash" );
                                        resultObject.put( "message", "Invalid hash; data length: " + clearText.length() );
                                        break;
                                    }
                                    else if ( !hashHash.equals( hashHashCheck ) )
                                    {
                                        // validation failed !
                                        Log.d( TAG, "Hash mismatch" );

                                        result = RESULT.ERROR.toString();
                                        errorMessage = "HashMismatch";

                                        resultObject = new JSONObject();
                                        resultObject.put( "code", "HashMismatch" );
                                        resultObject.put( "message", "Hash mismatch; data length: " + clearText.length() );
                                        break;
                                    }

                                    // Reached only when the decrypted hash equals the SHA-1 of the
                                    // ciphertext. A null plaintext is reported as InvalidData.
                                    result = encProvider.decrypt( clearText );

                                    if ( result == null )
                                    {
                                        Log.d( TAG, "Can't decrypt cypher text" );

                                        result = RESULT.ERROR.toString();
                                        errorMessage = "InvalidData";

                                        resultObject = new JSONObject();

                                        resultObject.put( "code", "InvalidData" );
                                        resultObject.put( "message", "Invalid data; data length: " + clearText.length() );

                                    }
                                }
                                // Every error path above also breaks here, leaving result,
                                // errorMessage and resultObject for the dispatch.
                                break;
                                default:
                                    throw new Exception( "Cannot decode data with key type " + keyName );
                            }
                        }
                        break;

                        case hash:
                        {
                            Log.d( TAG, "Requested string hashing" );

                            // Hashes argument 0 itself. It is not a key name here.
                            result = AeSimpleSHA1.SHA1( keyName );
                        }
                        break;

                        default:
                        {
                            // Leaves result and resultObject null, so the dispatch sends ERROR
                            // "empty return".
                            Log.d( TAG, "Ignoring unsupported action \"" + action + "\"" );
                        }
                        break;
                    }

                    // The dispatch works as follows. A null result sends OK with the JSON object
                    // if there is one, otherwise ERROR. ERROR sends the JSON object if there is
                    // one, otherwise errorMessage. DONE sends the JSON object or the text "DONE".
                    // Any other string, such as a stored value, decrypted text or hash, is sent as
                    // OK.
                    if ( result == null )
                    {
                        if ( resultObject != null )
                        {
                            Log.d( TAG, "Sending OK response with JSON result" );
                            callbackContext.sendPluginResult( new PluginResult (Status.OK, resultObject));
                        }
                        else
                        {
                            Log.d( TAG, "Sending ERROR result" );
                            callbackContext.sendPluginResult( new PluginResult(Status.ERROR, "empty return"));
                        }
                    }
                    else if ( result.equals( RESULT.ERROR.toString() ) )
                    {
                        // Prefers the JSON body with code and message over the bare errorMessage
                        // string.
                        Log.d( TAG, "Sending ERROR due to error result" );

                        if ( resultObject != null )
                        {
                            Log.d( TAG, "Sending ERROR response with JSON result" );
                            callbackContext.sendPluginResult( new PluginResult(Status.ERROR, resultObject));
                        }
                        else
                        {
                            Log.d( TAG, "Sending ERROR response with errorMessage" );
                            callbackContext.sendPluginResult( new PluginResult(Status.ERROR, errorMessage));
                        }
                    }
                    else if ( result.equals( RESULT.DONE.toString() ) )
                    {
                        if ( resultObject != null )
                        {
                            Log.d( TAG, "Sending OK response with JSON result" );
                            callbackContext.sendPluginResult( new PluginResult(Status.OK, resultObject));
                        }
                        else
                        {
                            Log.d( TAG, "Sending OK response" );
                            callbackContext.sendPluginResult( new PluginResult(Status.OK, result));
                        }
                    }
                    else
                    {
                        // A stored or decrypted value that happens to equal "DONE" or "ERROR" is
                        // routed by the branches above instead of reaching this one.
                        Log.d( TAG, "Sending OK response" );
                        callbackContext.sendPluginResult( new PluginResult(Status.OK, result));
                    }


                }
                catch (Exception e )
                {
                    // This covers JSONException, provider failures and the exceptions thrown for
                    // refused key types or missing arguments. The client receives only the message
                    // text.
                    Log.d(TAG, "Sending ERROR result due to internal exception" + e.getMessage());
                    callbackContext.sendPluginResult( new PluginResult(Status.ERROR, e.getMessage()));
                }
            }
        });

        // Returns true for every action, including unsupported ones, because the outcome is
        // delivered only through the callback.
        return true;
    }

    /**
     * Returns transform's result and adds no handling of its own.
     */
    private String GetCrcKey()
    {
        return transform(new byte[] {});
    }


    /**
     * Passes the key and a secret byte array to CiceroEvaluator.get and decodes the returned bytes
     * with the platform default charset. Any exception gives "".
     */
    private String transform(byte[] key)
    {
        try
        {
            byte[] rawSecretKey = new byte[] {};

            byte[] transformed = CiceroEvaluator.get(key, rawSecretKey);

            return new String(transformed);
        }
        catch (Exception ex)
        {
            return "";
        }
    }


}
