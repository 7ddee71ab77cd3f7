package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics' MobclickAgent (the served AAR's bytecode fails verification under Robolectric).
 * Analytics is an outside service: this records nothing.
 */
public class MobclickAgent {
    /**
     * Only AUTO here; the real enum also has manual modes.
     */
    public enum PageMode {AUTO}

    public static void setPageCollectionMode(PageMode mode) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
