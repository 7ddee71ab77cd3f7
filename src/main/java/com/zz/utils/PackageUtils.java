/*
 * Two package helpers: one asks PackageManager whether a package is installed, the other sends an
 * ACTION_VIEW intent for a url and only logs when no app takes it.
 */
package com.zz.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 应用包工具类
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";

    /**
     * @return true if the package is installed (visible to this app)
     */
    public static boolean isInstall(Context context, String packageName) {
        // An empty name returns false without asking PackageManager.
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, and that
            // exception is the false case below.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens the app that handles the url (a deep link). Nothing happens if no app handles it.
     */
    public static void openAppWithUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity, such as the application,
        // needs a new task, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DLog.d(TAG, "openAppWithUrl: no app for " + url);
        }
    }
}
