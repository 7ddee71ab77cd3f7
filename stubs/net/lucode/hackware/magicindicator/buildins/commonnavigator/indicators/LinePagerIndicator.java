// Stand-in for MagicIndicator's LinePagerIndicator (net.lucode.hackware.magicindicator, not served by any registry).
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A line along the bottom edge under the current title, sliding to the next one while paging.
 * MODE_WRAP_CONTENT spans the title's text, otherwise the whole title. The x offset narrows the
 * line on each side (a negative one widens it).
 */
public class LinePagerIndicator extends View implements IPagerIndicator {

    /**
     * Only this mode constant exists here, and any other mode falls back to the whole title; the
     * library's MODE_EXACTLY, with a fixed line width, is absent.
     */
    public static final int MODE_WRAP_CONTENT = 1;

    private int mMode;
    private float mLineHeight;
    private float mRoundRadius;
    private float mXOffset;
    private List<Integer> mColors = new ArrayList<>();
    private List<Rect> mTitleBounds = new ArrayList<>();
    private List<Rect> mContentBounds = new ArrayList<>();
    private int mPosition;
    private float mPositionOffset;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mLineRect = new RectF();

    public LinePagerIndicator(Context context) {
        super(context);
        mLineHeight = 3 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds, List<Rect> contentBounds) {
        mTitleBounds = titleBounds;
        mContentBounds = contentBounds;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        mPosition = position;
        mPositionOffset = positionOffset;
        invalidate();
    }

    /**
     * The line follows onPageScrolled only, so a smooth page change slides instead of jumping.
     */
    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        List<Rect> bounds = mMode == MODE_WRAP_CONTENT ? mContentBounds : mTitleBounds;
        if (bounds.isEmpty()) {
            return;
        }
        int current = Math.max(0, Math.min(mPosition, bounds.size() - 1));
        int next = Math.min(current + 1, bounds.size() - 1);
        Rect from = bounds.get(current);
        Rect to = bounds.get(next);
        float left = from.left + (to.left - from.left) * mPositionOffset + mXOffset;
        float right = from.right + (to.right - from.right) * mPositionOffset - mXOffset;
        // The line always touches the bottom edge; the library also offers a y offset and separate
        // start and end interpolators.
        mLineRect.set(left, getHeight() - mLineHeight, right, getHeight());
        if (!mColors.isEmpty()) {
            int fromColor = mColors.get(current % mColors.size());
            int toColor = mColors.get(next % mColors.size());
            mPaint.setColor(ArgbEvaluatorHolder.eval(mPositionOffset, fromColor, toColor));
        }
        canvas.drawRoundRect(mLineRect, mRoundRadius, mRoundRadius, mPaint);
    }

    public void setMode(int mode) {
        mMode = mode;
        invalidate();
    }

    public void setLineHeight(float lineHeight) {
        mLineHeight = lineHeight;
        invalidate();
    }

    public void setRoundRadius(float roundRadius) {
        mRoundRadius = roundRadius;
        invalidate();
    }

    public void setXOffset(float xOffset) {
        mXOffset = xOffset;
        invalidate();
    }

    /**
     * Tab i uses colors[i % colors.length]; the line blends between neighbours while paging.
     */
    public void setColors(Integer... colors) {
        mColors = Arrays.asList(colors);
        invalidate();
    }
}
