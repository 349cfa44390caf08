/*
 * Decrypts hex text with DES/ECB/PKCS5. The key is built once in the constructor from the string's
 * UTF-8 bytes, zero-filled or cut to eight bytes.
 */
package com.talletia.statistics.sdk.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES with the key padded to 8 bytes; the cipher text is hex
 */
public class DesUtils {
    private SecretKeySpec key;

    public DesUtils(String strKey) {
        key = new SecretKeySpec(Arrays.copyOf(strKey.getBytes(StandardCharsets.UTF_8), 8), "DES");
    }

    public String decrypt(String strIn) throws Exception {
        // Two hex digits make one byte, so an odd trailing digit is dropped: "abc" gives the
        // single byte 0xab. Non-hex text throws NumberFormatException.
        byte[] in = new byte[strIn.length() / 2];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) Integer.parseInt(strIn.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(in), StandardCharsets.UTF_8);
    }
}
