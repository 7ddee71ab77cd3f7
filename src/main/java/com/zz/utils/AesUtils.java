/*
 * Turns strings into Base64 text and back with AES in CBC mode: Encrypt draws a fresh 16-byte IV,
 * encrypts the UTF-8 bytes and writes the IV followed by the cipher text, and Decrypt splits at
 * byte 16 and reverses this. Both get the same key from key() on every call, so nothing is kept
 * between calls.
 */
package com.zz.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密工具类 for the app's local caches: AES-128/CBC/PKCS5 with a random IV put in front
 * of the cipher text, Base64 encoded. The key is an app constant, so this only keeps the cached
 * text from being read or edited casually; it is no protection against someone holding the APK.
 * Neither method throws: bad input gives null.
 */
public class AesUtils {
    private static final String TAG = "AesUtils";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * The key is the first 16 bytes of a SHA-256 digest of a fixed string, which selects AES-128;
     * it is recomputed on each call.
     */
    private static SecretKeySpec key() throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("com.zz.utils.AesUtils".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    /**
     * @return Base64 of IV + cipher text, or null if text is null or encryption fails
     */
    public static String Encrypt(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random IV per call means encrypting the same text twice gives different
            // output.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Layout example: "" pads to one 16-byte block, so out is 32 bytes and the Base64
            // string 44 characters; Decrypt of that string gives "" back.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            DLog.e(TAG, "Encrypt: " + e);
            return null;
        }
    }

    /**
     * @return the plain text, or null if the input is empty, not Base64, or not produced by
     * {@link #Encrypt(String)}
     */
    public static String Decrypt(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            byte[] data = Base64.decode(text, Base64.NO_WRAP);
            // At least one cipher block must follow the IV, so 16 bytes or fewer cannot be output
            // of Encrypt.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(data, 0, IV_LENGTH));
            // A wrong key, a changed byte or bad padding makes doFinal throw, and the catch turns
            // that into null.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DLog.e(TAG, "Decrypt: " + e);
            return null;
        }
    }
}
