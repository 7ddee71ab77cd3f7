// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout, 1.x not served by any registry).
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content view (its first child). Dragging down when the content is at its top starts a
 * refresh, dragging up when it is at its end starts a load-more, once the pull passes the trigger
 * distance. While either runs, the content stays shifted and a spinner shows in the gap until
 * finishRefresh / finishLoadMore. After finishLoadMoreWithNoMoreData, pulling up does nothing
 * until a refresh finishes.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final int ANIM_DURATION = 200;

    private RefreshState mState = RefreshState.None;
    private boolean mEnableRefresh = true;
    private boolean mNoMoreData;
    private OnRefreshListener mRefreshListener;
    private OnLoadMoreListener mLoadMoreListener;
    private ProgressBar mProgress;
    private final int mTouchSlop;
    private final int mTriggerDistance;
    private float mDownY;
    /**
     * 1 while pulling down to refresh, -1 while pulling up to load more, 0 otherwise.
     */
    private int mDragDirection;
    /**
     * Set once the current gesture has passed the touch slop and its direction was judged.
     */
    private boolean mDragDecided;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = Math.round(56 * context.getResources().getDisplayMetrics().density);
    }

    private View content() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mProgress) {
                return getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Judged once per gesture, when it passes the touch slop: a gesture that scrolled the content
     * first does not turn into a pull later.
     */
    private void decideDrag(float dy) {
        if (!mDragDecided && Math.abs(dy) > mTouchSlop) {
            mDragDecided = true;
            mDragDirection = dragDirection(dy);
        }
    }

    private int dragDirection(float dy) {
        View content = content();
        if (mState != RefreshState.None || content == null) {
            return 0;
        }
        if (dy > 0 && mEnableRefresh && mRefreshListener != null && !content.canScrollVertically(-1)) {
            return 1;
        }
        if (dy < 0 && !mNoMoreData && mLoadMoreListener != null && !content.canScrollVertically(1)) {
            return -1;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragDirection = 0;
                mDragDecided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                decideDrag(ev.getY() - mDownY);
                break;
            default:
                break;
        }
        return mDragDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = content();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDragDirection = 0;
                mDragDecided = false;
                break;
            case MotionEvent.ACTION_MOVE:
                decideDrag(event.getY() - mDownY);
                if (mDragDirection != 0 && content != null) {
                    // Half the finger distance, in the pull's direction, at most twice the trigger.
                    float offset = (event.getY() - mDownY) / 2f * mDragDirection;
                    offset = Math.max(0f, Math.min(offset, 2f * mTriggerDistance));
                    content.setTranslationY(offset * mDragDirection);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragDirection != 0 && content != null) {
                    if (Math.abs(content.getTranslationY()) >= mTriggerDistance) {
                        if (mDragDirection > 0) {
                            startRefresh();
                        } else {
                            startLoadMore();
                        }
                    } else {
                        content.animate().translationY(0f).setDuration(ANIM_DURATION);
                    }
                }
                mDragDirection = 0;
                break;
            default:
                break;
        }
        return true;
    }

    private void startRefresh() {
        mState = RefreshState.Refreshing;
        showProgress(Gravity.TOP, mTriggerDistance);
        mRefreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        mState = RefreshState.Loading;
        showProgress(Gravity.BOTTOM, -mTriggerDistance);
        mLoadMoreListener.onLoadMore(this);
    }

    private void showProgress(int gravity, float contentOffset) {
        View content = content();
        if (content != null) {
            content.animate().translationY(contentOffset).setDuration(ANIM_DURATION);
        }
        if (mProgress == null) {
            mProgress = new ProgressBar(getContext());
            // The spinner becomes a second child of this layout and stays in place while the
            // content shifts; content() skips it by identity. The library instead lays out a
            // separate header or footer view beside the content.
            addView(mProgress, new LayoutParams(mTriggerDistance * 2 / 3, mTriggerDistance * 2 / 3));
        }
        LayoutParams lp = (LayoutParams) mProgress.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL | gravity;
        lp.topMargin = mTriggerDistance / 6;
        lp.bottomMargin = mTriggerDistance / 6;
        mProgress.setLayoutParams(lp);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void reset() {
        mState = RefreshState.None;
        View content = content();
        if (content != null) {
            content.animate().translationY(0f).setDuration(ANIM_DURATION);
        }
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts a refresh as if pulled, unless one is running, refresh is off or no listener is set.
     */
    public void autoRefresh() {
        if (mState == RefreshState.None && mEnableRefresh && mRefreshListener != null) {
            startRefresh();
        }
    }

    public void finishRefresh() {
        finishRefresh(0);
    }

    /**
     * Ends a running refresh after the delay in milliseconds (0 ends it now). A finished refresh
     * allows load-more again.
     */
    public void finishRefresh(int delayed) {
        if (delayed > 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishRefresh(0);
                }
            }, delayed);
            return;
        }
        if (mState == RefreshState.Refreshing) {
            mNoMoreData = false;
            reset();
        }
    }

    public void finishLoadMore() {
        finishLoadMore(true);
    }

    /**
     * Ends a running load-more. A failed one ends the same way, so the next pull-up tries again.
     */
    public void finishLoadMore(boolean success) {
        if (mState == RefreshState.Loading) {
            reset();
        }
    }

    public void finishLoadMoreWithNoMoreData() {
        finishLoadMore(true);
        mNoMoreData = true;
    }

    public RefreshState getState() {
        return mState;
    }

    public void setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mLoadMoreListener = listener;
    }
}
