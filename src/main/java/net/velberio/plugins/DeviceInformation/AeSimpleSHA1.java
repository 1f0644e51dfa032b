/*
 * Hashes text with SHA-1 and returns it as hex; DataProtectionKeyProvider uses it to fingerprint
 * the data security key.
 */
package net.velberio.plugins.DeviceInformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AeSimpleSHA1 {

    /**
     * The SHA-1 of the text's UTF-8 bytes, as lowercase hex.
     */
    public static String SHA1(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(Charset.forName("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must support SHA-1, so this is wrapped as unchecked rather than
            // declared.
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff gives 0..255, so each byte is exactly two hex digits, and the 20 digest
            // bytes make 40 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
