/*
 * Converts dp to pixels using the screen density of the given context.
 */
package com.zz.utils;

import android.content.Context;

/**
 * dp 转换工具类
 */
public class DPUtils {

    /**
     * dp to px, rounded: 10dp at density 3 gives 30px.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds to nearest for positive values: 10.3dp at density 2
        // gives 20.6, then 21px.
        return (int) (dpValue * scale + 0.5f);
    }
}
