/*
 * Two-button confirmation dialog that forwards the chosen button to an OnButtonClickListener.
 * onClick only records the pressed button and dismisses. onDismissed then calls onLeftButtonClick
 * or onRightButtonClick after super.onDismissed and clears the record, so closing without a button
 * press calls neither.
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
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;

public class LogoutDialog extends BaseDialog implements View.OnClickListener {

    private TextView btn_left;
    private TextView btn_right;
    private OnButtonClickListener onButtonClickListener;

    public LogoutDialog(Context context, OnButtonClickListener onButtonClickListener) {
        // Centered, wrap-content window with the translucent background, the same arguments the
        // rename and detail dialogs pass.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // Looks up root_layout rather than the dialog_root_layout used by the file dialogs. A
            // missing view is skipped by the null check.
            View rootView = findViewById(R.id.root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_logout, null);
        btn_left = view.findViewById(R.id.btn_left);
        btn_right = view.findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        return view;
    }


    /**
     * Button pressed before dismissal, read once by onDismissed.
     */
    private View view;

    @Override
    public void onClick(View v) {
        view = v;
        dismiss();
    }


    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null) {
            // Button ids are compared directly, and any other view id triggers no callback.
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                onButtonClickListener.onRightButtonClick();
            }
        }
        // Cleared so that a later dismissal without a click does not repeat the last callback.
        view=null;
    }

    public interface OnButtonClickListener {
        void onLeftButtonClick();

        void onRightButtonClick();
    }
}
