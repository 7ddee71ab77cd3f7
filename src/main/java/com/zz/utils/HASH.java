/*
 * Produces the MD5 digest of a string's UTF-8 bytes as 32 lower-case hex digits.
 */
package com.zz.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类
 */
public class HASH {

    /**
     * @return the lower-case 32-digit hex MD5 of the UTF-8 bytes (null is hashed as "")
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // Each byte gives its high nibble and then its low one; the & 0xf drops the sign
                // bits that >> copies in, so byte -1 gives 15 and 15, written ff.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5
            throw new IllegalStateException(e);
        }
    }
}
