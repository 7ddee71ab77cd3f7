/*
 * Shows a non-cancelable ProgressDialog and updates or dismisses it from any thread. Every call
 * posts a task to the main-thread handler, so a setMessage followed by dismiss runs in that order.
 * The dialog is created on the first setMessage and reused afterwards; after dismiss, the next
 * setMessage shows it again.
 */
package com.soldalio.shortvideo.master.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * 进度加载框。setMessage 第一次调用时显示，之后原地更新文字。
 * 可在任意线程调用：所有操作按调用顺序投递到主线程执行。
 */
public class LoadingUtil {

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ProgressDialog mDialog;

    public LoadingUtil(Context context) {
        mContext = context;
    }

    public void setMessage(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips showing a window for a finishing or destroyed activity, where showing it
                // would fail.
                if (isActivityGone()) {
                    return;
                }
                if (mDialog == null) {
                    // Made non-cancelable, so only dismiss closes it.
                    mDialog = new ProgressDialog(mContext);
                    mDialog.setCancelable(false);
                    mDialog.setCanceledOnTouchOutside(false);
                }
                mDialog.setMessage(message);
                // Only the first call, or the first after a dismiss, shows the dialog; later calls
                // just replace the text.
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        });
    }

    public void dismiss() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    try {
                        mDialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // The window was already detached with its activity.
                    }
                }
            }
        });
    }

    private boolean isActivityGone() {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            // Non-activity contexts are never treated as gone.
            return activity.isFinishing() || activity.isDestroyed();
        }
        return false;
    }
}
