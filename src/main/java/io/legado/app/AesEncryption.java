/*
 * Turns a Base64 string of AES/ECB/PKCS5Padding ciphertext back into UTF-8 text, using the UTF-8
 * bytes of the key string directly as the AES key.
 */
package io.legado.app;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryption {
    // data: Base64 of AES/ECB/PKCS5Padding ciphertext under the key's UTF-8 bytes
    public static String decrypt(String data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key's UTF-8 byte length must be 16, 24 or 32, or init throws. A wrong key or damaged
        // data makes doFinal throw, and the exception goes to the caller.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
    }
}
