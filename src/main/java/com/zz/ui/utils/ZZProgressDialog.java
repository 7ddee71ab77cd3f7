/*
 * Keeps at most one progress dialog for the whole app, in the static sDialog, which only the main
 * thread touches because both public methods go through runOnMain. showMessage reuses the dialog
 * for the same activity, replaces it when another activity asks, and falls back to a toast once
 * the activity is finishing. releaseDialog dismisses the dialog and clears sDialog, so the next
 * call builds a fresh one.
 */
package com.zz.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zz.ui.toast.ToastUtils;

/**
 * 全局进度框: one shared dialog with a spinner and a message. showMessage creates it, or only
 * replaces the text while it is showing (it is called on every progress tick). Both methods may
 * be called from any thread. For an activity that is already finishing, the message becomes a
 * toast instead.
 */
public class ZZProgressDialog extends Dialog {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static ZZProgressDialog sDialog;

    /**
     * The owner is kept to tell whether a later call comes from the same activity.
     */
    private final Activity activity;
    private final TextView tvMessage;

    private ZZProgressDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = MeasureUtil.dip2px(activity, 20);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(pad, pad, pad, pad);
        panel.setMinimumWidth(MeasureUtil.dip2px(activity, 120));
        panel.setBackground(DesignUtils.createGradientDrawable(activity, GradientDrawable.Orientation.TOP_BOTTOM, 0xCC000000, 0xCC000000, 8));
        panel.addView(new ProgressBar(activity));
        tvMessage = new TextView(activity);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setTextSize(14);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(0, pad / 2, 0, 0);
        panel.addView(tvMessage);
        setContentView(panel);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Outside taps do not close it, but back still cancels it; that leaves sDialog set, and
        // the next showMessage shows it again.
        setCanceledOnTouchOutside(false);
    }

    public static void showMessage(final Activity activity, final String message) {
        // Everything runs on the main thread, so sDialog is read and written only there and needs
        // no lock.
        runOnMain(() -> {
            if (activity == null) {
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                // A dialog cannot be shown for a finishing activity, so any old one is dropped and
                // the text goes to a toast instead.
                dismissCurrent();
                ToastUtils.show(activity, message);
                return;
            }
            // A dialog still tied to another activity is dropped rather than shown over the new
            // one.
            if (sDialog != null && sDialog.activity != activity) {
                dismissCurrent();
            }
            if (sDialog == null) {
                sDialog = new ZZProgressDialog(activity);
            }
            sDialog.tvMessage.setText(message);
            // On later ticks only the text changes; show runs only when the dialog is not already
            // showing.
            if (!sDialog.isShowing()) {
                sDialog.show();
            }
        });
    }

    public static void releaseDialog() {
        runOnMain(ZZProgressDialog::dismissCurrent);
    }

    private static void dismissCurrent() {
        if (sDialog != null) {
            try {
                if (sDialog.isShowing()) {
                    sDialog.dismiss();
                }
            } catch (RuntimeException e) {
                // The owner's window is already gone
            }
            // Cleared even when dismiss failed, so the next showMessage starts over.
            sDialog = null;
        }
    }

    private static void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
