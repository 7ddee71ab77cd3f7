/*
 * Shows short toasts from any thread: show(text) posts to a main-looper Handler unless it is
 * already on the main thread, and show(resId) resolves the string and then defers to it.
 */
package com.zz.ui.toast;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toast 工具类. May be called from any thread; the toast is shown on the main thread with the
 * application context. Null or empty text shows nothing.
 */
public class ToastUtils {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void show(Context context, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        // The application context keeps the toast from holding on to an activity that may be
        // finishing.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable toast = () -> Toast.makeText(app, text, Toast.LENGTH_SHORT).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            MAIN.post(toast);
        }
    }

    public static void show(Context context, int resId) {
        if (context == null) {
            return;
        }
        // A resource that resolves to an empty string shows nothing, just like empty text.
        show(context, context.getString(resId));
    }
}
