/*
 * Reports every scroll change to a listener, along with whether the user caused it.
 * dispatchTouchEvent marks a touch on down. On up or cancel it switches to a fling phase, which
 * flingCheck polls every 50 ms until the scroll position stops moving. onScrollChanged passes
 * isTouching or isFling as the flag. With canScroll false, touches are neither tracked nor
 * handled, while programmatic scrolls still work.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * 可监听滚动的 HorizontalScrollView。回调的 isTouchEvent 只在用户拖动（含松手后的惯性滑动）时为 true，
 * 代码调用 scrollTo/smoothScrollTo 引起的滚动为 false。setScroll(false) 禁止用户滑动，代码滚动不受影响。
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    /**
     * 松手后每隔这么久检查一次惯性滑动是否已停
     */
    private static final long FLING_CHECK_MS = 50;

    private OnScrollListener onScrollListener;
    private boolean canScroll = true;
    private boolean isTouching;
    private boolean isFling;
    private int lastScrollX;

    private final Runnable flingCheck = new Runnable() {
        @Override
        public void run() {
            // Two equal readings 50 ms apart end the fling. For example, a release at 300, then
            // 420, then 420 again clears isFling at the second check.
            if (getScrollX() == lastScrollX) {
                isFling = false;
            } else {
                lastScrollX = getScrollX();
                postDelayed(this, FLING_CHECK_MS);
            }
        }
    };

    public ObservableHorizontalScrollView(Context context) {
        super(context);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * @param canScroll false 时用户无法拖动
     */
    public void setScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (canScroll) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels any check still pending from the previous release.
                    removeCallbacks(flingCheck);
                    isTouching = true;
                    isFling = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    isTouching = false;
                    // Set on every release, even without movement, so after a tap the flag stays
                    // true until the first check finds the position unchanged.
                    isFling = true;
                    lastScrollX = getScrollX();
                    postDelayed(flingCheck, FLING_CHECK_MS);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Refusing both interception and touch handling blocks drags, while children still receive
        // their touches.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, l, t, oldl, oldt, isTouching || isFling);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting check so it does not keep running for a detached view.
        removeCallbacks(flingCheck);
    }

    public interface OnScrollListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy, boolean isTouchEvent);
    }
}
