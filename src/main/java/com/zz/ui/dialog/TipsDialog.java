/*
 * Builds a confirmation box in code and reports which button ended it. customPanel, run from the
 * BaseDialog constructor, creates the message view and both buttons, and setMessage and the name
 * setters fill them in afterwards. A button tap records the view in clicked and dismisses the
 * dialog. BaseDialog's onStop then calls onDismissed, which reads and clears clicked and calls the
 * matching listener method.
 */
package com.zz.ui.dialog;

import android.graphics.drawable.GradientDrawable;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.utils.DesignUtils;
import com.zz.ui.utils.MeasureUtil;

/**
 * Centred message with a left and a right button, built in code. A button dismisses the
 * dialog; its listener method runs in onDismissed, after the dialog has closed. Back or an
 * outside tap closes it without a callback.
 */
public class TipsDialog extends BaseDialog implements View.OnClickListener {

    private final OnButtonClickListener onButtonClickListener;
    /**
     * These view fields are assigned inside customPanel, before this class's constructor body
     * runs. They have no initialisers, because an initialiser would run afterwards and wipe them.
     */
    private TextView tvMessage;
    private TextView btnLeft;
    private TextView btnRight;
    /**
     * The button behind the current dismissal, or null when back or an outside tap closed the
     * dialog.
     */
    private View clicked;

    public TipsDialog(Context context, OnButtonClickListener onButtonClickListener) {
        // animType 1 zooms the panel in; nothing behind is dimmed, and the root around the panel
        // is painted R.color.translucent.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
    }

    @Override
    protected View customPanel() {
        // 20dp in px; the message gets 30dp above and below (pad * 3 / 2).
        int pad = MeasureUtil.dip2px(mContext, 20);
        LinearLayout panel = new LinearLayout(mContext);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setMinimumWidth(MeasureUtil.dip2px(mContext, 280));
        panel.setBackground(DesignUtils.createGradientDrawable(mContext, GradientDrawable.Orientation.TOP_BOTTOM, Color.WHITE, Color.WHITE, 10));

        tvMessage = new TextView(mContext);
        tvMessage.setTextColor(0xFF333333);
        tvMessage.setTextSize(16);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(pad, pad * 3 / 2, pad, pad * 3 / 2);
        // Fixed at 280dp wide, so long messages wrap instead of widening the box.
        panel.addView(tvMessage, new LinearLayout.LayoutParams(MeasureUtil.dip2px(mContext, 280), WRAP_CONTENT));

        View line = new View(mContext);
        line.setBackgroundColor(0xFFE5E5E5);
        // 1 is raw px, not dp, so the line stays one pixel thin on every screen.
        panel.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

        LinearLayout buttons = new LinearLayout(mContext);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        btnLeft = button(0xFF999999);
        btnRight = button(0xFFFF5A5F);
        int height = MeasureUtil.dip2px(mContext, 48);
        // Width 0 with weight 1 on both buttons splits the row evenly around the 1px divider.
        buttons.addView(btnLeft, new LinearLayout.LayoutParams(0, height, 1));
        View divider = new View(mContext);
        divider.setBackgroundColor(0xFFE5E5E5);
        buttons.addView(divider, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));
        buttons.addView(btnRight, new LinearLayout.LayoutParams(0, height, 1));
        panel.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, WRAP_CONTENT));
        return panel;
    }

    private TextView button(int textColor) {
        TextView button = new TextView(mContext);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(16);
        button.setTextColor(textColor);
        // Both buttons share onClick, and onDismissed later tells them apart by identity.
        button.setOnClickListener(this);
        return button;
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    public void setLeftButtonName(String name) {
        btnLeft.setText(name);
    }

    public void setRightButtonName(String name) {
        btnRight.setText(name);
    }

    @Override
    public void onClick(View v) {
        // Stored before dismiss, so that onDismissed, reached through onStop, can read it.
        clicked = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        View v = clicked;
        // Cleared first, so a later dismissal by back or an outside tap does not replay this
        // button.
        clicked = null;
        // A null listener is allowed; the buttons then only close the dialog.
        if (v == null || onButtonClickListener == null) {
            return;
        }
        if (v == btnLeft) {
            onButtonClickListener.onLeftButtonClick();
        } else if (v == btnRight) {
            onButtonClickListener.onRightButtonClick();
        }
    }
}
