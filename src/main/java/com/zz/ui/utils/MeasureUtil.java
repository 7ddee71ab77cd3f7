/*
 * Converts density-independent sizes to pixels and reads the screen width from the display
 * metrics.
 */
package com.zz.ui.utils;

import android.content.Context;

/**
 * 尺寸测量工具类
 */
public class MeasureUtil {

    /**
     * dp to px, rounded: 10dp at density 3 gives 30px.
     */
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 1.5dp at density 1.5 is 2.25,
        // plus 0.5, cast to 2.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Screen width in px. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
