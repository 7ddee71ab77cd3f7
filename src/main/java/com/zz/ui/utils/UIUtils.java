/*
 * Keeps one shared instance that records the screen width and height in pixels, taken from the
 * display metrics of the first context passed in.
 */
package com.zz.ui.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 屏幕参数 (singleton): the screen size read from the first context that asks.
 */
public class UIUtils {
    private static UIUtils instance;

    private final int screenWidth;
    private final int screenHeight;

    private UIUtils(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * synchronized so that two first calls cannot create two instances; later contexts are
     * ignored, so a rotation after the first call is not reflected.
     */
    public static synchronized UIUtils getInstance(Context context) {
        if (instance == null) {
            instance = new UIUtils(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }
}
