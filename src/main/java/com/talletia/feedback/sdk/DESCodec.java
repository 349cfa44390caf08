/*
 * Encrypts a UTF-8 string with DES in ECB mode and PKCS5 padding, and returns the cipher bytes as
 * Base64 text.
 */
package com.talletia.feedback.sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES 加密, 结果为 URL 安全且不换行的 Base64
 */
public class DESCodec {

    public static String encrypt(String plain, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        // The key is the key string's UTF-8 bytes fitted to eight: a 3-byte key gets five zero
        // bytes added, and a 12-byte key loses its last four.
        cipher.init(Cipher.ENCRYPT_MODE,
                new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8), "DES"));
        byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
