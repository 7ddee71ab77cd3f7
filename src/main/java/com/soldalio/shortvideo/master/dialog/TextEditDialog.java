/*
 * Shows a centered dialog with a text field and two buttons, and hands the entered text to an
 * OnTextListener only when the right button closed it. A button click records the tapped view and
 * dismisses. onDismissed then checks that record, reads the field and skips empty input, so
 * closing any other way or with an empty field produces no callback.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;

/**
        * 性质: 文本编辑对话框
        */
public class TextEditDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Receives the text; it is called without a null check, so the constructor expects a non-null
     * listener.
     */
    private OnTextListener onTextListener;
    private EditText et_text;
    private TextView btn_left;
    private TextView btn_right;
    /**
     * Button that triggered the pending dismissal; it stays null when the dialog is closed any
     * other way and is reset after every dismissal.
     */
    private View view;

    public TextEditDialog(Context context, OnTextListener onTextListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar,
                Gravity.CENTER, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams
                        .WRAP_CONTENT,
                1,
                false, R.color.translucent);
        this.onTextListener = onTextListener;

        // From Lollipop on, the status bar becomes transparent and the window lays out behind it.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets setStatusBarColor take effect, and the root stops
        // reserving space for system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));

            View rootView = findViewById(R.id.root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View dialog_text_edit = LayoutInflater.from(mContext).inflate(R.layout.dialog_text_edit, null);

        this.et_text = dialog_text_edit.findViewById(R.id.et_text);
        this.btn_left = dialog_text_edit.findViewById(R.id.btn_left);
        this.btn_right = dialog_text_edit.findViewById(R.id.btn_right);
        this.btn_left.setOnClickListener(this);
        this.btn_right.setOnClickListener(this);

        return dialog_text_edit;
    }

    /**
     * Pre-fills the field and puts the cursor after the last character so typing appends; it needs
     * customPanel to have found et_text first.
     */
    public void setText(String text) {
        this.et_text.setText(text);
        this.et_text.setSelection(this.et_text.getText().length());
    }

    @Override
    public void onClick(View v) {
        this.view = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (this.view != null) {
            if (R.id.btn_right == this.view.getId()) {
                String text = this.et_text.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    onTextListener.onTextInput(text);
                }
            }
        }
        this.view = null;
    }

    public interface OnTextListener {

        void onTextInput(String text);
    }
}
