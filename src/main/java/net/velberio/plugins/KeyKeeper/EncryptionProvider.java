/*
 * Encrypts and decrypts text with AES in CBC mode under a key derived from the stored data
 * security key. Each encryption draws a fresh random IV and returns it beside the ciphertext, and
 * decryption splits the two apart again. The key is looked up on every call, so a newly generated
 * data key takes effect at once.
 */
package net.velberio.plugins.KeyKeeper;

import android.content.Context;
import android.util.Base64;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class EncryptionProvider {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Must match the name DataProtectionKeyProvider stores the key under.
     */
    private static final String DATA_KEY = "datakey";
    private static final String CIPHER = "AES/CBC/PKCS7PADDING";

    private Context context;
    private CordovaInterface cordova;
    private CordovaWebView webView;

    EncryptionProvider(Context context, CordovaInterface cordova, CordovaWebView webView)
    {
        this.context = context;
        this.cordova = cordova;
        this.webView = webView;
    }

    // The AES key is the SHA-256 of the current data security key, as app.io.RequestSigner derives it
    private SecretKeySpec currentKey() throws Exception
    {
        String key = DataProtectionKeyProvider.GetInstance(cordova, webView).GetOrInitKeyStore(context).GetKeyFromAccount(DATA_KEY);

        // SHA-256 turns Base64 key text of any length into 32 bytes, an AES-256 key.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8));

        return new SecretKeySpec(keyBytes, CIPHER);
    }

    // Gives "ciphertext-iv", both parts Base64 without line wraps
    String encrypt(String text) throws Exception
    {
        byte[] iv = new byte[16];

        new SecureRandom().nextBytes(iv);

        Cipher aes = Cipher.getInstance(CIPHER);
        aes.init(Cipher.ENCRYPT_MODE, currentKey(), new IvParameterSpec(iv));

        byte[] encrypted = aes.doFinal(text.getBytes(UTF8));

        // Standard Base64 never contains a dash, so the separator is unambiguous; "hello" pads to
        // one 16-byte block, giving 24 characters of ciphertext and 24 of IV.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP) + "-" + Base64.encodeToString(iv, Base64.NO_WRAP);
    }

    String decrypt(String text)
    {
        try
        {
            String[] chunks = text.split("-");
            byte[] iv = Base64.decode(chunks[1], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(chunks[0], Base64.NO_WRAP);

            Cipher aes = Cipher.getInstance(CIPHER);
            aes.init(Cipher.DECRYPT_MODE, currentKey(), new IvParameterSpec(iv));

            return new String(aes.doFinal(encrypted), UTF8);
        }
        catch (Exception e)
        {
            // Any failure, such as a missing dash, bad Base64 or a padding mismatch under another
            // key, yields null instead of an exception.
            return null;
        }
    }
}
