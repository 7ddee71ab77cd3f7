/*
 * Draws page indicator dots for MagicIndicator and animates them from the pager's scroll
 * callbacks. onPageScrolled stores the position and offset and redraws. onDraw turns them into a
 * per-dot scale that sets each dot's radius and color. onMeasure, onDraw and onTouchEvent share
 * contentWidth and circleX, so layout, drawing and hit testing agree. setCircleCount must be
 * called before any dots appear, and taps are reported only once a listener is set.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.zz.utils.DPUtils;

import net.lucode.hackware.magicindicator.abs.IPagerNavigator;
import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;

/**
 * A centered row of page dots for MagicIndicator. The current page's dot is larger and takes the
 * selected color; while paging, the leaving and entering dots blend size and color by the scroll
 * offset. Tapping a dot reports its index to the click listener.
 */
public class ScaleCircleNavigator extends View implements IPagerNavigator {

    private int mCircleCount;
    private int mNormalCircleColor = Color.LTGRAY;
    private int mSelectedCircleColor = Color.GRAY;
    private final int mMinRadius;
    private final int mMaxRadius;
    private final int mCircleSpacing;
    private int mPosition;
    private float mPositionOffset;
    private OnCircleClickListener mCircleClickListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleCircleNavigator(Context context) {
        super(context);
        // Radii and spacing are converted from dp once, so dots range from 6 to 10 dp across and
        // slots are separated by 8 dp.
        mMinRadius = DPUtils.dip2px(context, 3);
        mMaxRadius = DPUtils.dip2px(context, 5);
        mCircleSpacing = DPUtils.dip2px(context, 8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = contentWidth() + getPaddingLeft() + getPaddingRight();
        // The height fits the largest dot, so a growing dot is never clipped.
        int height = mMaxRadius * 2 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    private int contentWidth() {
        // Every slot is as wide as the largest dot. For example, 3 dots with max radius 10 px and
        // spacing 16 px need 3*20 + 2*16 = 92 px, and 0 dots need none.
        return mCircleCount <= 0 ? 0 : mCircleCount * mMaxRadius * 2 + (mCircleCount - 1) * mCircleSpacing;
    }

    /**
     * Center x of dot i: the row of dots is centered in the view.
     */
    private float circleX(int index) {
        // For example, width 200 with content 92 starts at 54 + 10 = 64, giving centers 64, 100
        // and 136; the middle dot sits at 100, the view's center.
        float start = (getWidth() - contentWidth()) / 2f + mMaxRadius;
        return start + index * (mMaxRadius * 2 + mCircleSpacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        for (int i = 0; i < mCircleCount; i++) {
            // 1 for the current dot, 0 for the others; the neighbour pair shares the offset.
            float scale = 0f;
            if (i == mPosition) {
                // For example, position 1 with offset 0.25 gives dot 1 a scale of 0.75 and dot 2 a
                // scale of 0.25. With radii of 6 and 10 px, they are drawn at 9 and 7 px.
                scale = 1f - mPositionOffset;
            } else if (i == mPosition + 1) {
                scale = mPositionOffset;
            }
            // Blends from the normal color at scale 0 to the selected color at scale 1.
            mPaint.setColor(ArgbEvaluatorHolder.eval(scale, mNormalCircleColor, mSelectedCircleColor));
            canvas.drawCircle(circleX(i), centerY, mMinRadius + (mMaxRadius - mMinRadius) * scale, mPaint);
        }
    }

    /**
     * A tap picks the nearest dot within half a spacing of its edge.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCircleClickListener == null || mCircleCount <= 0) {
            // Without a listener or without dots, the default View handling applies.
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int nearest = 0;
            for (int i = 1; i < mCircleCount; i++) {
                if (Math.abs(event.getX() - circleX(i)) < Math.abs(event.getX() - circleX(nearest))) {
                    nearest = i;
                }
            }
            // With max radius 10 px and spacing 16 px the limit is 18 px: a tap 15 px from the
            // nearest center clicks that dot, and one 20 px away is ignored.
            if (Math.abs(event.getX() - circleX(nearest)) <= mMaxRadius + mCircleSpacing / 2f) {
                mCircleClickListener.onClick(nearest);
            }
        }
        // Consuming every event, including the down, is what makes the later ACTION_UP reach this
        // view.
        return true;
    }

    @Override
    public void onAttachToMagicIndicator() {
    }

    @Override
    public void onDetachFromMagicIndicator() {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    /**
     * The dots follow onPageScrolled only, so a smooth page change animates instead of jumping.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setCircleCount(int circleCount) {
        mCircleCount = circleCount;
        // The measured width depends on the count, so a new layout pass is needed as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setNormalCircleColor(int normalCircleColor) {
        mNormalCircleColor = normalCircleColor;
        invalidate();
    }

    public void setSelectedCircleColor(int selectedCircleColor) {
        mSelectedCircleColor = selectedCircleColor;
        invalidate();
    }

    public void setCircleClickListener(OnCircleClickListener circleClickListener) {
        mCircleClickListener = circleClickListener;
    }

    public interface OnCircleClickListener {
        void onClick(int index);
    }
}
