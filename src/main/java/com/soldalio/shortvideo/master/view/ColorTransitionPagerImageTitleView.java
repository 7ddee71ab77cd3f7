/*
 * A MagicIndicator pager title view that blends its text colour between mNormalColor and
 * mSelectedColor as the pager scrolls. It also narrows the reported content bounds to the text
 * width plus 24dp when a left or right compound drawable is set. The colour is set only in onEnter
 * and onLeave, because onSelected and onDeselected are left empty.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.zz.utils.DPUtils;

import net.lucode.hackware.magicindicator.buildins.ArgbEvaluatorHolder;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

public class ColorTransitionPagerImageTitleView extends SimplePagerTitleView {

    public ColorTransitionPagerImageTitleView(Context context) {
        super(context);
    }

    @Override
    public void onSelected(int index, int totalCount) {
    }

    @Override
    public void onDeselected(int index, int totalCount) {
    }

    @Override
    public void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight) {
        // At leavePercent 0 the text has the selected colour, and at 1 it is fully the normal
        // colour.
        this.setTextColor(ArgbEvaluatorHolder.eval(leavePercent, mSelectedColor, mNormalColor));
    }

    @Override
    public void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight) {
        this.setTextColor(ArgbEvaluatorHolder.eval(enterPercent, mNormalColor, mSelectedColor));
    }

    @Override
    public int getContentLeft() {
        Drawable[] cdr = getCompoundDrawables();
        // getCompoundDrawables returns left, top, right, bottom, so indices 0 and 2 are the side
        // icons. For example, with 100px text, 24dp = 48px, left 200 and width 300: contentWidth
        // is 148 and the result is 200 + 150 - 74 = 276.
        if (cdr.length > 3 && (cdr[2] != null || cdr[0] != null)) {
            Rect bounds = new Rect();
            Paint paint = getPaint();
            paint.getTextBounds(getText().toString(), 0, getText().length(), bounds);
            int contentWidth = bounds.width() + DPUtils.dip2px(getContext(), 24);
            return getLeft() + getWidth() / 2 - contentWidth / 2;
        }
        return super.getContentLeft();
    }

    @Override
    public int getContentTop() {
        return super.getContentTop();
    }

    @Override
    public int getContentRight() {
        Drawable[] cdr = getCompoundDrawables();
        // Mirrors getContentLeft; with the same numbers the right edge is 200 + 150 + 74 = 424,
        // centred on the view.
        if (cdr.length > 3 && (cdr[2] != null || cdr[0] != null)) {
            Rect bounds = new Rect();
            Paint paint = getPaint();
            paint.getTextBounds(getText().toString(), 0, getText().length(), bounds);
            int contentWidth = bounds.width() + DPUtils.dip2px(getContext(), 24);
            return getLeft() + getWidth() / 2 + contentWidth / 2;
        }
        return super.getContentRight();
    }

    @Override
    public int getContentBottom() {
        return super.getContentBottom();
    }
}
