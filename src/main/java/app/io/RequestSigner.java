/*
 * Produces Base64 HMAC-SHA1 signatures of request data, keyed by a secret that is held encrypted.
 * The sign method decrypts encryptedSecret using the caller's secret, then uses the plaintext as
 * the HMAC key. deriveKey hashes a string with SHA-256 into an AES key. decrypt splits a value of
 * the form ciphertext-iv, with both parts in Base64, and runs AES/CBC on it. Any step that throws
 * leads sign to return null rather than propagate the exception.
 */
package app.io;

import android.support.annotation.Nullable;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class RequestSigner {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public String accessKey = "";
    private String encryptedSecret = "";

    public RequestSigner(String accessKey, String encryptedSecret) {
        this.accessKey = accessKey;
        this.encryptedSecret = encryptedSecret;
    }

    @Nullable
    private static SecretKeySpec deriveKey(String str) {
        try {
            byte[] bytes = str.getBytes(UTF8);

            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 already yields 32 bytes, so copyOf keeps the whole digest as a 256-bit AES
            // key.
            byte[] keyBytes = Arrays.copyOf(digest.digest(bytes), 32);

            return new SecretKeySpec(keyBytes, "AES/CBC/PKCS7PADDING");
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }

    @Nullable
    private static String decrypt(String value, String key){
        String result = null;
        try {
            SecretKeySpec keySpec = deriveKey(key);
            // chunks[0] is the ciphertext and chunks[1] the IV. A value with no '-' throws on
            // chunks[1], which is caught below and gives null.
            String[] chunks = value.split("-");
            byte[] iv = Base64.decode(chunks[1], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(chunks[0], Base64.NO_WRAP);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            aes.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] decodedValue = aes.doFinal(encrypted);
            result = new String(decodedValue);
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | InvalidKeyException | IllegalBlockSizeException e){}
        catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

    public final String sign(String data, String secret){

        try {
            // The caller's secret only unlocks the stored secret; a null result makes the next
            // line throw, so sign returns null.
            String tk = decrypt(this.encryptedSecret, secret);
            byte[] keyBytes = tk.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            byte[] rawHmac = mac.doFinal(data.getBytes());
            // base64-encode the hmac
            String result = Base64.encodeToString(rawHmac, Base64.NO_WRAP);
            return result;
        } catch (Exception e) {
            e.getMessage();

        }

        return null;
    }
}
