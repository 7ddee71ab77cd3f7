/*
 * Static helpers that adjust the status bar and navigation bar of an Activity window. Each one
 * checks the API level first and does nothing, or reports TYPE_NONE, on versions that lack the
 * window calls it needs.
 */
package com.soldalio.shortvideo.master.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏 / 导航栏工具
 */
public class StatusBarUtil {

    /** StatusBarLightMode result: nothing applied. */
    private static final int TYPE_NONE = 0;
    /** StatusBarLightMode result: dark icons set through the system light-status-bar flag (API 23+). */
    private static final int TYPE_SYSTEM = 1;

    /**
     * 透明状态栏，内容延伸到状态栏下方
     */
    public static void transparencyBar(Activity activity) {
        // Status bar colors need Lollipop (API 21), so older devices are left unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        // The translucent flag is cleared and bar-background drawing is enabled; without both,
        // setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // The new flags are ORed into the current ones so that flags already set stay in place.
        // The layout flags let content draw under the status bar.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * 状态栏深色图标
     *
     * @return 生效的方式：TYPE_SYSTEM，或不支持时 TYPE_NONE
     */
    public static int StatusBarLightMode(Activity activity) {
        // The light-status-bar flag exists from Marshmallow (API 23). On older devices nothing is
        // changed and TYPE_NONE tells the caller so.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return TYPE_NONE;
        }
        View decor = activity.getWindow().getDecorView();
        // Dark status bar icons are added on top of the flags already set.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return TYPE_SYSTEM;
    }

    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void setNavigationBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(color);
        }
    }
}
