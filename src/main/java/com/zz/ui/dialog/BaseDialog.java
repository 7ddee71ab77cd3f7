/*
 * Base for full-screen dialogs that wrap a single panel supplied by a subclass. The constructor
 * builds a root FrameLayout, asks customPanel for the panel, places it with the given size and
 * gravity, and makes the window transparent and full-screen. After that, onStart plays the enter
 * animation on the panel and calls onShow, and onStop calls onDismissed. A subclass's own fields
 * are not yet set while customPanel runs; only mContext is.
 */
package com.zz.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.soldalio.shortvideo.master.R;

/**
 * 对话框基类. The window fills the screen; its root (id dialog_root_layout) is painted with
 * the given background colour and holds the subclass's panel from {@link #customPanel()}, which
 * is built inside this constructor so its views exist before show(). A tap on the root outside
 * the panel dismisses the dialog (see {@link #setCancelableOnTouchMenuOutside(boolean)}), and
 * {@link #onDismissed()} runs after every dismissal, whatever OnDismissListener is installed.
 */
public abstract class BaseDialog extends Dialog {
    /** Panel slides up from the bottom edge. */
    private static final int ANIM_BOTTOM = 0;
    private static final long ANIM_DURATION = 200;

    /**
     * getClass() returns the runtime subclass, so TAG is the subclass's simple name.
     */
    protected String TAG = getClass().getSimpleName();
    protected Context mContext;

    private final View panel;
    private final int animType;
    /**
     * Read at tap time, so it can be changed while the dialog is showing.
     */
    private boolean cancelableOnTouchMenuOutside = true;

    /**
     * @param themeResId   window theme, e.g. android.R.style.Theme_Light_NoTitleBar
     * @param gravity      where the panel sits, e.g. Gravity.BOTTOM or Gravity.CENTER
     * @param width        panel width (px or a LayoutParams constant)
     * @param height       panel height (px or a LayoutParams constant)
     * @param animType     0 slides the panel up from the bottom, any other value zooms it in
     * @param dimBehind    also dim the activity behind the window
     * @param bgColorRes   colour resource painted on the full-screen root around the panel
     */
    public BaseDialog(Context context, int themeResId, int gravity, int width, int height, int animType,
                      boolean dimBehind, int bgColorRes) {
        super(context, themeResId);
        // Assigned before customPanel is called below, so subclasses can build their views with
        // mContext.
        this.mContext = context;
        this.animType = animType;

        FrameLayout root = new FrameLayout(context);
        root.setId(R.id.dialog_root_layout);
        root.setBackgroundColor(ContextCompat.getColor(context, bgColorRes));
        // The root spans the whole window, so this catches every tap that misses the panel.
        root.setOnClickListener(v -> {
            if (cancelableOnTouchMenuOutside) {
                dismiss();
            }
        });

        panel = customPanel();
        // Taps on the panel itself must not reach the root
        panel.setClickable(true);
        // width, height and gravity become the panel's FrameLayout params; for example,
        // WRAP_CONTENT with Gravity.CENTER centres a panel sized to its content.
        root.addView(panel, new FrameLayout.LayoutParams(width, height, gravity));
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Window window = getWindow();
        if (window != null) {
            // The transparent window background leaves the root's colour as the only backdrop, and
            // MATCH_PARENT makes the window cover the screen so the root receives the outside
            // taps.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // ADJUST_RESIZE lets the window shrink above the soft keyboard, so a bottom panel
            // rises with it.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            if (dimBehind) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                // Cleared explicitly, so the result does not depend on the theme's own setting.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }

    /**
     * Builds the panel shown inside the dialog. Called from the BaseDialog constructor, so it
     * runs before the subclass constructor body.
     */
    protected abstract View customPanel();

    /** Called each time the dialog is shown. */
    protected void onShow() {
    }

    /** Called after each dismissal: button, back key or outside tap. */
    protected void onDismissed() {
    }

    /**
     * @param cancelable false keeps the dialog open on a tap outside the panel
     */
    public void setCancelableOnTouchMenuOutside(boolean cancelable) {
        this.cancelableOnTouchMenuOutside = cancelable;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs on every show, so the panel animates in each time; there is no exit
        // animation.
        panel.startAnimation(enterAnimation());
        onShow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, so the dialog is already hidden when a subclass reacts.
        onDismissed();
    }

    private Animation enterAnimation() {
        Animation animation;
        if (animType == ANIM_BOTTOM) {
            // Moves from one own height down to 0; for example, a 300px panel starts 300px lower
            // and slides up into place.
            animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        } else {
            // true makes the scale from 80% around the panel's centre and the fade from
            // transparent share one interpolator.
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(new ScaleAnimation(0.8f, 1f, 0.8f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
            set.addAnimation(new AlphaAnimation(0f, 1f));
            animation = set;
        }
        animation.setDuration(ANIM_DURATION);
        return animation;
    }
}
