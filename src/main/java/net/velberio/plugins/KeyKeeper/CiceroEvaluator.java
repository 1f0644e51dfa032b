package net.velberio.plugins.KeyKeeper;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class CiceroEvaluator {

    // Decrypts key (AES) with the raw secret key
    static byte[] get(byte[] key, byte[] rawSecretKey) throws Exception
    {
        Cipher aes = Cipher.getInstance("AES");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rawSecretKey, "AES"));

        return aes.doFinal(key);
    }
}
