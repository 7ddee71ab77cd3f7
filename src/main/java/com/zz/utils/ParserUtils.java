/*
 * String checks for phone numbers and audio file names, plus masking of a phone number's middle
 * digits.
 */
package com.zz.utils;

import java.util.Locale;

/**
 * 字符串校验工具类
 */
public class ParserUtils {

    /**
     * @return true for a mainland mobile number: 11 digits starting with 1
     */
    public static boolean checkPhone(String phone) {
        // matches needs the whole string to fit the pattern, so a leading +86 or a space fails.
        return phone != null && phone.matches("1\\d{10}");
    }

    /**
     * Masks the middle of a phone number: 13812341234 gives 138****1234. Strings shorter than
     * 7 characters are returned unchanged.
     */
    public static String parsePhone(String phone) {
        if (phone == null || phone.length() < 7) {
            return phone;
        }
        // Keeps the first 3 and last 4 characters, so a 7-character input has nothing in between
        // and grows: 1234567 gives 123****4567.
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /**
     * @return true if the file extension is mp3, mp4, wav or m4a (any case)
     */
    public static boolean supportAudioFormat(String path) {
        if (path == null) {
            return false;
        }
        // Locale.US keeps the lowering independent of the device language; only the name ending is
        // checked, not the file's content.
        String p = path.toLowerCase(Locale.US);
        return p.endsWith(".mp3") || p.endsWith(".mp4") || p.endsWith(".wav") || p.endsWith(".m4a");
    }
}
