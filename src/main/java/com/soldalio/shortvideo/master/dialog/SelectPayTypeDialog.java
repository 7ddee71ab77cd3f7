/*
 * Shows a bottom sheet for paying for a membership: two selectable payment rows, a title and price
 * filled from a MemberInfo, a pay button and a close icon. payType holds the current choice, and
 * updateUI redraws the two check icons from it. Pay or close records the tapped view and
 * dismisses. onDismissed reports payType to the listener only when the pay button started the
 * dismissal, so closing reports nothing.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.MemberInfo;
import com.zz.ui.dialog.BaseDialog;

/**
 * 选择支付方式
 */
public class SelectPayTypeDialog extends BaseDialog implements View.OnClickListener {

    private OnPayTypeSelectListener onPayTypeSelectListener;
    private View view;

    private ImageView iv_wx_select;
    private ImageView iv_zfb_select;

    /**
     * A value of 1 selects the ll_pay_wx row and 2 the ll_pay_zfb row. It stays 1 until
     * setMemberInfo or a row tap changes it.
     */
    private int payType=1;

    private TextView tv_title;
    private TextView tv_price;

    public SelectPayTypeDialog(Context context, OnPayTypeSelectListener onPayTypeSelectListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onPayTypeSelectListener = onPayTypeSelectListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));

            View rootview = findViewById(R.id.dialog_root_layout);
            if (rootview != null) {
                rootview.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View panel = LayoutInflater.from(mContext).inflate(R.layout.dialog_pay_type, null);

        panel.findViewById(R.id.ll_pay_wx).setOnClickListener(this);
        panel.findViewById(R.id.ll_pay_zfb).setOnClickListener(this);

        panel.findViewById(R.id.iv_close).setOnClickListener(this);
        panel.findViewById(R.id.btn_pay).setOnClickListener(this);

        tv_title=panel.findViewById(R.id.tv_title);
        tv_price=panel.findViewById(R.id.tv_price);

        iv_wx_select = panel.findViewById(R.id.iv_wx_select);
        iv_zfb_select = panel.findViewById(R.id.iv_zfb_select);

        return panel;
    }

    /**
     * Uses views assigned in customPanel, so it must run after the panel is built. The given
     * payType is kept as passed, while updateUI checks the zfb icon for any value other than 1.
     * For example, 3 shows zfb checked, yet payTypeSelect later receives 3.
     */
    public void setMemberInfo(MemberInfo memberInfo,int payType){
        this.payType=payType;
        tv_title.setText(memberInfo.name+"支付");
        tv_price.setText(memberInfo.current_price+"元");
        updateUI();
    }

    private void updateUI() {
        // Both icons are reset first, so exactly one ends up checked.
        iv_wx_select.setImageResource(R.drawable.list_checkbox_normal);
        iv_zfb_select.setImageResource(R.drawable.list_checkbox_normal);

        if (payType==1) {
            iv_wx_select.setImageResource(R.drawable.list_checkbox_checked);
        } else {
            iv_zfb_select.setImageResource(R.drawable.list_checkbox_checked);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_pay_wx:
                payType = 1;
                updateUI();
                break;
            case R.id.ll_pay_zfb:
                payType = 2;
                updateUI();
                break;
            case R.id.iv_close:
            case R.id.btn_pay:
                // The tapped view is disabled, so it accepts no further taps while the dialog
                // closes. Pay and close share this path, and onDismissed tells them apart by id.
                v.setEnabled(false);
                this.view = v;
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null && R.id.btn_pay == view.getId())
            onPayTypeSelectListener.payTypeSelect(payType);
        view = null;
    }

    public interface OnPayTypeSelectListener{
        void payTypeSelect(int payType);
    }
}
