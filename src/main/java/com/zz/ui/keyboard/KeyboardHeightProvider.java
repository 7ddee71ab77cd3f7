/*
 * A PopupWindow subclass. The constructor makes a zero-width, full-height transparent popup that
 * resizes for the input method and hooks measure to its global layout. Every relayout recomputes
 * the keyboard height and forwards it only when it has changed. The call order is: construct,
 * setKeyboardHeightObserver, start once the views are attached, and close when done.
 */
package com.zz.ui.keyboard;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard with an invisible, zero-width popup that resizes with the input
 * method: the keyboard height is the display height minus the bottom of the popup's visible
 * frame. start() must run once the activity's views are attached; close() removes the popup.
 */
public class KeyboardHeightProvider extends PopupWindow {

    private final Activity activity;
    private final View popupView;
    private KeyboardHeightObserver observer;
    /**
     * MIN_VALUE can never be a measured height, so the first value, even 0, is reported to the
     * first observer.
     */
    private int lastHeight = Integer.MIN_VALUE;

    /**
     * Held in a field so that close can remove the same listener instance.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::measure;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new View(activity);
        setContentView(popupView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // INPUT_METHOD_NEEDED with ADJUST_RESIZE makes the popup's window shrink when the keyboard
        // opens, which is what measure reads.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /** Shows the invisible popup on the activity's window, if not shown yet. */
    public void start() {
        View parent = activity.findViewById(android.R.id.content);
        // Before the content view has a window token this does nothing, and start may be called
        // again later.
        if (!isShowing() && parent != null && parent.getWindowToken() != null) {
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /** Stops measuring and removes the popup. */
    public void close() {
        observer = null;
        popupView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        dismiss();
    }

    /** @param observer the receiver of height changes, or null to stop notifying */
    public void setKeyboardHeightObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void measure() {
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        Rect frame = new Rect();
        popupView.getWindowVisibleDisplayFrame(frame);
        // For example, a 2000px screen with the frame ending at 1200 gives an 800px keyboard; with
        // no keyboard the frame reaches the bottom and gives 0.
        int height = screen.y - frame.bottom;
        // Without an observer the height stays unreported, so it reaches the next observer
        if (observer != null && height != lastHeight) {
            lastHeight = height;
            observer.onKeyboardHeightChanged(height, activity.getResources().getConfiguration().orientation);
        }
    }
}
