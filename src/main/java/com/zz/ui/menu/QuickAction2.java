/*
 * Shows a vertical, rounded, translucent black list of text items in a PopupWindow above an anchor
 * view. addActionItem turns each ActionItem2 into a TextView appended to the list. show measures
 * the list and places the popup so it sits centred on top of the anchor.
 */
package com.zz.ui.menu;

import android.graphics.drawable.GradientDrawable;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zz.ui.utils.DesignUtils;
import com.zz.ui.utils.MeasureUtil;

/**
 * A popup list anchored above a view (the player's bottom bar), items in insertion order. A tap
 * runs the item's listener; the caller dismisses the menu itself.
 */
public class QuickAction2 {
    private final View anchor;
    private final Context context;
    private final LinearLayout list;
    private final PopupWindow popup;

    public QuickAction2(View anchor) {
        this.anchor = anchor;
        this.context = anchor.getContext();
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = MeasureUtil.dip2px(context, 4);
        list.setPadding(0, pad, 0, pad);
        list.setBackground(DesignUtils.createGradientDrawable(context, GradientDrawable.Orientation.TOP_BOTTOM, 0xCC000000, 0xCC000000, 4));
        // The popup is focusable and outside-touchable, so back or a tap outside it closes it.
        popup = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void addActionItem(ActionItem2 item) {
        TextView text = new TextView(context);
        text.setText(item.getTitle());
        text.setTextColor(Color.WHITE);
        text.setTextSize(13);
        text.setGravity(Gravity.CENTER);
        int padH = MeasureUtil.dip2px(context, 14);
        int padV = MeasureUtil.dip2px(context, 6);
        text.setPadding(padH, padV, padH, padV);
        // The listener is looked up at tap time, and a null one makes the row do nothing.
        text.setOnClickListener(v -> {
            if (item.getOnClickListener() != null) {
                item.getOnClickListener().onClick(v);
            }
        });
        list.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the list centred above the anchor. */
    public void show() {
        // UNSPECIFIED lets the list take its natural size, since it has not been laid out yet.
        list.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // For example, a 1080px anchor and a 200px list give xOff 440, which centres the list; a
        // list wider than the anchor gives a negative offset.
        int xOff = (anchor.getWidth() - list.getMeasuredWidth()) / 2;
        // showAsDropDown places the popup below the anchor, so moving up by the anchor height plus
        // the list height puts the list's bottom on the anchor's top; a 120px anchor with a 300px
        // list gives -420.
        int yOff = -(anchor.getHeight() + list.getMeasuredHeight());
        popup.showAsDropDown(anchor, xOff, yOff);
    }

    public void dismiss() {
        popup.dismiss();
    }
}
