/*
 * Stores and reads app settings by key in one private SharedPreferences file named zz_config, with
 * a typed getter and setter for each kind of value.
 */
package com.zz.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置存储工具类: one SharedPreferences file for the whole app. Safe to call from any thread.
 */
public class ConfigUtils {
    private static final String PREFS_NAME = "zz_config";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives the same file whatever context the caller
        // passes in.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored string, or "" when the key is missing
     */
    public static String getString(Context context, String key) {
        // A stored "" and a missing key both give "", so the two cannot be told apart here.
        return prefs(context).getString(key, "");
    }

    public static void setString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following get already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * @return the stored long, or 0 when the key is missing
     */
    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0L);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
