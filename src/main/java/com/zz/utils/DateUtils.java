/*
 * Formats dates and durations as text with Locale.US so the digits are always ASCII; the duration
 * helpers all work in whole seconds.
 */
package com.zz.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化工具类
 */
public class DateUtils {

    /**
     * @return today's date as yyyy-MM-dd
     */
    public static String getToday() {
        // Uses the device's default time zone, as parseLongTime does.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Formats a duration given in seconds as mm:ss, or HH:mm:ss from one hour on.
     */
    public static String parseSecond(long seconds) {
        if (seconds < 0) {
            // Negative durations print as 00:00.
            seconds = 0;
        }
        long h = seconds / 3600;
        // Example: 3725 seconds gives h 1, m 2, s 5 and prints 01:02:05, while 125 seconds has h 0
        // and prints 02:05.
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Formats a duration given in milliseconds like {@link #parseSecond(long)}.
     */
    public static String parseVideoTime(long millis) {
        // The division truncates, so 1999 ms prints 00:01.
        return parseSecond(millis / 1000);
    }

    /**
     * Formats an epoch time in milliseconds as yyyy-MM-dd HH:mm:ss.
     */
    public static String parseLongTime(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochMillis));
    }

    /**
     * Formats an elapsed time in milliseconds as mm:ss (minutes keep counting past 59).
     */
    public static String parseCountDown(long millis) {
        long seconds = Math.max(0, millis / 1000);
        // There is no hour field: 3725000 ms gives 3725 seconds and prints 62:05.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
