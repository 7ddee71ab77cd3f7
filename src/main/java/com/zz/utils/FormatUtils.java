/*
 * Two small number formatters: one rounds a float to two decimals through BigDecimal, the other
 * scales a byte count by 1024 into B, KB, MB or GB text.
 */
package com.zz.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * 数字格式化工具类
 */
public class FormatUtils {

    /**
     * Rounds half-up to two decimals: 0.125f gives 0.13f.
     */
    public static float formatFloatRound(float value) {
        // Float.toString gives the shortest decimal, so 1.005f rounds to 1.01f, where the float's
        // exact binary value would round to 1.0f.
        return new BigDecimal(Float.toString(value)).setScale(2, RoundingMode.HALF_UP).floatValue();
    }

    /**
     * Formats a byte count with one decimal and the largest fitting unit: 12902400 gives "12.3MB".
     */
    public static String formatBytesInByte(long bytes) {
        String[] units = {"B", "KB", "MB", "GB"};
        // Negative counts print as 0.0B, and the loop stops at GB, so 2^40 bytes prints 1024.0GB.
        double value = Math.max(0, bytes);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit]);
    }
}
