/*
 * Applies padding to a view; the values reach setPadding unchanged, in pixels.
 */
package com.zz.ui.utils;

import android.view.View;

/**
 * View 尺寸工具类
 */
public class ViewCalculateUtils {

    /**
     * Sets the padding in raw px (no design-scale conversion).
     */
    public static void setRelativePadding(View view, int left, int top, int right, int bottom) {
        view.setPadding(left, top, right, bottom);
    }
}
