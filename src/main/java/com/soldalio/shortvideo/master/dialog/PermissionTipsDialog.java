/*
 * Shows a modal consent panel with an agreement checkbox, two underlined links that open
 * WebViewActivity pages, an OK button and a close icon. onClick stores the control that ended the
 * dialog in view and then calls dismiss(). onDismissed reads that field to pick the listener
 * callback, then clears it. The links leave the dialog open, and OK without the box ticked only
 * shows a toast.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.WebViewActivity;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.toast.ToastUtils;

/**
 * 权限提示弹框
 */
public class PermissionTipsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Read only when OK is pressed. It is assigned in customPanel, so it stays null until the
     * panel has been built.
     */
    private CheckBox cb_checked;
    private OnButtonClickListener onButtonClickListener;
    /**
     * Holds the control whose click started the current dismissal. It is set just before dismiss()
     * and read in onDismissed; null means the dismissal did not come from a click here.
     */
    private View view;

    /**
     * Cannot be cancelled by the back key or an outside touch. Only OK, with the box ticked,
     * reports back through onRightButtonClick; the close icon reports onLeftButtonClick.
     */
    public PermissionTipsDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        // From API 21 on, the window draws its own status bar background. Translucent status is
        // cleared, content is laid out under the bar, and the bar is painted with the transparent
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));

            // Stops the root, when the layout has one with this id, from applying system window
            // insets as padding, so content can reach the top edge.
            View rootview = findViewById(R.id.dialog_root_layout);
            if (rootview != null) {
                rootview.setFitsSystemWindows(false);
            }
        }

        setCancelableOnTouchMenuOutside(false);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    @Override
    protected View customPanel() {
        View panel = LayoutInflater.from(mContext).inflate(R.layout.dialog_permission_tips, null);

        cb_checked = panel.findViewById(R.id.cb_checked);
        TextView tv_agreement = panel.findViewById(R.id.tv_agreement);
        TextView tv_privacy = panel.findViewById(R.id.tv_privacy);
        tv_agreement.setOnClickListener(this);
        // setFlags replaces all paint flags with the underline flag alone. The setAntiAlias call
        // after it turns smoothing back on, which setFlags had dropped; the same pair is applied
        // to tv_privacy.
        tv_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_agreement.getPaint().setAntiAlias(true);
        tv_privacy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        tv_privacy.getPaint().setAntiAlias(true);
        tv_privacy.setOnClickListener(this);

        panel.findViewById(R.id.btn_ok).setOnClickListener(this);

        panel.findViewById(R.id.iv_close).setOnClickListener(this);

        return panel;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_agreement:
                // Both links start WebViewActivity with the same two extras, "url" and "title".
                // The dialog stays open behind it and no callback fires.
                Intent intent = new Intent(mContext, WebViewActivity.class);
                intent.putExtra("url", "http://www.vendor.example/user_agreement.html");
                intent.putExtra("title", mContext.getResources().getString(R.string.settings_agreement));
                mContext.startActivity(intent);
                break;
            case R.id.tv_privacy:
                Intent privacyIntent = new Intent(mContext, WebViewActivity.class);
                privacyIntent.putExtra("url", "http://www.vendor.example/privacy_policy.html");
                privacyIntent.putExtra("title", mContext.getResources().getString(R.string.settings_privacy));
                mContext.startActivity(privacyIntent);
                break;
            case R.id.btn_ok:
                // OK works only with the box ticked. When it is unticked, the dialog stays up, a
                // toast asks the user to agree, and view is left unchanged.
                if (cb_checked.isChecked()) {
                    this.view = v;
                    dismiss();
                } else {
                    ToastUtils.show(mContext, "请阅读并点击同意下方的用户协议");
                }
                break;
            // Any other registered view, here only iv_close, dismisses with the left callback.
            default:
                this.view = v;
                dismiss();
                break;
        }
    }

    /**
     * Runs after the base class handling. A dismissal with no recorded view, such as a dismiss()
     * called from outside onClick, fires neither callback.
     */
    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Fires for the button that caused the dismissal. Clearing view stops a later dismiss from
        // firing it again.
        if (view != null && R.id.btn_ok == view.getId())
            onButtonClickListener.onRightButtonClick();
        else if (view != null)
            onButtonClickListener.onLeftButtonClick();
        view = null;
    }


}
