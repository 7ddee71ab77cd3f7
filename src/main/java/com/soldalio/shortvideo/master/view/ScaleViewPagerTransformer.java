/*
 * Scales ViewPager pages so the page centred in the pager shows at full size, and its neighbours
 * shrink linearly to MIN_SCALE at one page-width away.
 */
package com.soldalio.shortvideo.master.view;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ScaleViewPagerTransformer implements ViewPager.PageTransformer {
    public static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View view, float position) {
        ViewPager    viewPager     = ((ViewPager) view.getParent());
        int          scrollX       = viewPager.getScrollX();
        int          measuredWidth = viewPager.getMeasuredWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
        // The offset comes from the page's layout position, not the position argument. It is 0
        // when the page's left edge sits where a centred page would start, and ±1 one content
        // width away.
        float        offset        = (view.getLeft() - scrollX - (viewPager.getMeasuredWidth() - view.getWidth()) / 2F) / measuredWidth;
        if (offset < -1) {
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        } else if (offset <= 1) {
            // Example: an offset of 0.5 gives 0.9 + 0.5 × 0.1 = 0.95, and an offset of 0 gives
            // 1.0.
            float scale = MIN_SCALE + (1f - Math.abs(offset)) * (1 - MIN_SCALE);
            view.setScaleX(scale);
            view.setScaleY(scale);
        } else {
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        }
    }
}
