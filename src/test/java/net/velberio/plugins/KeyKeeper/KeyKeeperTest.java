/*
 * Exercises the KeyKeeper plugin through a Cordova host, checking its replies prefixed with "OK "
 * or "ERROR " and the values stored as user data in the account manager. The first test covers
 * plain keys, the two reserved keys, missing or empty arguments and the hash action. The second
 * test covers the encode and decode actions with datakey. It checks that the encoded data is a
 * secret that RequestSigner can decrypt with the stored key, and that decoding reports each kind
 * of bad hash, fingerprint or argument count.
 */
package net.velberio.plugins.KeyKeeper;

import static org.junit.Assert.*;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.util.Base64;

import app.io.RequestSigner;
import net.velberio.plugins.DeviceInformation.AeSimpleSHA1;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testutil.CordovaHost;

@RunWith(RobolectricTestRunner.class)
public class KeyKeeperTest {
    private CordovaHost host;
    private final AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        host = CordovaHost.start();
    }

    private String call(String action, Object... args) throws Exception {
        // The arguments go in as a JSON array, and only the first reply message is returned.
        return host.call("KeyKeeper", action, new JSONArray(args).toString()).get(0);
    }

    private String stored(String key) {
        // Keys live as user data on the first account of the plugin's type; the test also fixes
        // that account's display name.
        Account[] accs = am.getAccountsByType("ventiscity");
        assertEquals("Ventis City", accs[0].name);
        return am.getUserData(accs[0], key);
    }

    @Test
    public void setGetHashAndRefusals() throws Exception {
        // A key that was never set reads as "ERROR null", not as an empty OK.
        assertEquals("ERROR null", call("getKey", "Migration"));
        assertEquals("OK DONE", call("setKey", "Migration", "m1"));
        assertEquals("OK m1", call("getKey", "Migration"));
        assertEquals("m1", stored("Migration"));
        assertEquals("ERROR crckey key cannot be set", call("setKey", "crckey", "x"));
        assertEquals("ERROR datakey key cannot be set", call("setKey", "datakey", "x"));
        assertEquals("ERROR Key value missing", call("setKey", "Migration"));
        assertEquals("ERROR Key value is null", call("setKey", "Migration", ""));
        assertEquals("ERROR Data Security Key cannot be read", call("getKey", "datakey"));
        assertEquals("ERROR KeyKeeper always requires at least 1st argument", call("getKey", ""));
        // Unlike datakey, crckey can be read back, and while unset it reads as an empty OK.
        assertEquals("OK ", call("getKey", "crckey"));
        // hash replies with a fixed 40-hex-digit digest of its argument.
        assertEquals("OK a9993e364706816aba3e25717850c26c9cd0d89d", call("hash", "abc"));
    }

    @Test
    public void encodeAndDecodeDatakey() throws Exception {
        // Decoding before any datakey exists fails with FingerprintNotFound.
        assertTrue(call("decode", "datakey", "a-b", "c-d", "f").contains("FingerprintNotFound"));
        String res = call("encode", "datakey", "secret");
        // substring(3) drops the "OK " prefix before the JSON is parsed.
        JSONObject o = new JSONObject(res.substring(3));
        String data = o.getString("data"), hash = o.getString("hash"), fp = o.getString("fingerprint");
        String key = stored("datakey");
        // The fingerprint is AeSimpleSHA1 of the stored key, so a later decode can tell whether
        // the same key is still stored.
        assertEquals(AeSimpleSHA1.SHA1(key), fp);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("secret".getBytes(), "HmacSHA1"));
        // Signing with the stored key as password shows that data uses the ciphertext-dash-IV form
        // and the key derivation that RequestSigner reads.
        assertEquals(Base64.encodeToString(mac.doFinal("x".getBytes()), Base64.NO_WRAP),
                new RequestSigner("", data).sign("x", key));

        assertEquals("OK secret", call("decode", "datakey", data, hash, fp));
        // Passing the data as the hash gives HashMismatch, a malformed "x-y" gives InvalidHash,
        // and leaving out the fingerprint gives InvalidDecodeCall.
        assertTrue(call("decode", "datakey", data, data, fp).contains("\"HashMismatch\""));
        assertTrue(call("decode", "datakey", data, "x-y", fp).contains("\"InvalidHash\""));
        assertTrue(call("decode", "datakey", data, hash).contains("\"InvalidDecodeCall\""));
        // Empty data decodes to an empty OK.
        assertEquals("OK ", call("decode", "datakey", "", hash, fp));
        // Encoding again replaces the stored datakey, so the old fingerprint must no longer match.
        call("encode", "datakey", "other");
        assertTrue(call("decode", "datakey", data, hash, fp).startsWith("ERROR {\"code\":\"FingerprintMismatch\""));
    }
}
