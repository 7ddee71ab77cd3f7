/*
 * Tells callers whether an Activity can no longer be used for UI work: null, already finishing or
 * destroyed all count as finished.
 */
package com.zz.utils;

import android.app.Activity;

/**
 * Activity 状态工具类
 */
public class ActivityUtils {

    /**
     * @return true if the activity is null, finishing or already destroyed
     */
    public static boolean isFinished(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }
}
