/*
 * Builds a DES/ECB/PKCS5Padding cipher pair once from KEY. encrypt turns UTF-8 text into bytes
 * rendered by CommonUtils.bytesToString, and decrypt reverses that from a hex string.
 */
package com.raltaria.shitousdk.utils;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES encoding of the start log: the text is encrypted with the app's key and sent as upper-case
 * hex.
 */
public class DesUtils {

    private static final String KEY = "shitou26";

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public DesUtils() throws Exception {
        // DESKeySpec takes the first eight bytes of KEY's UTF-8 form as the key.
        Key key = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes("UTF-8")));
        encryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        encryptCipher.init(Cipher.ENCRYPT_MODE, key);
        decryptCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        decryptCipher.init(Cipher.DECRYPT_MODE, key);
    }

    public String encrypt(String str) throws Exception {
        return CommonUtils.bytesToString(encryptCipher.doFinal(str.getBytes("UTF-8")));
    }

    public String decrypt(String str) throws Exception {
        // Reads two hex digits per byte in either case, so "0A1b" gives {0x0A, 0x1B}; an odd
        // trailing digit is dropped, and a non-hex pair throws NumberFormatException.
        byte[] data = new byte[str.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        }
        return new String(decryptCipher.doFinal(data), "UTF-8");
    }
}
