/*
 * Forwards debug, error and verbose messages to android.util.Log only while the EnableLog flag is
 * true.
 */
package com.zz.utils;

import android.util.Log;

import com.soldalio.shortvideo.master.BuildConfig;

/**
 * 日志工具类: android.util.Log gated by {@link #EnableLog}.
 */
public class DLog {
    /** Logging is on only for debug builds. */
    public static boolean EnableLog = BuildConfig.DEBUG;

    public static void d(String tag, String msg) {
        // The flag is read on every call, so changing EnableLog at runtime takes effect at once.
        if (EnableLog) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (EnableLog) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        if (EnableLog) {
            Log.v(tag, String.valueOf(msg));
        }
    }
}
