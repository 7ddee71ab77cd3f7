/*
 * Shows a centred dialog with one text field and two buttons, used to edit either a nickname or a
 * real name. setNickName or setRealName must be called after the panel is built. Either one sets
 * the title and prefills the field with the cursor at the end. A button click only records the
 * view and dismisses. onDismissed then calls the left-button callback, or passes the field's text
 * to the right-button callback if the text is not empty.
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
import android.widget.TextView;
import android.widget.Toast;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;

public class NicknameDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_title;
    private TextView btn_left;
    private TextView btn_right;
    private EditText editText_message;
    private View view;
    /**
     * Called without a null check in onDismissed, so a listener must be supplied whenever a button
     * can be clicked.
     */
    private NicknameDialog.OnButtonClickListener onButtonClickListener;

    public NicknameDialog(Context context, NicknameDialog.OnButtonClickListener onButtonClickListener) {
        super(
                context,
                android.R.style.Theme_Light_NoTitleBar,
                Gravity.CENTER,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                1,
                false,
                R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View decor = findViewById(R.id.root_layout);
            if (decor != null) {
                decor.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_nickname, null);

        editText_message = view.findViewById(R.id.modify_nickname_edit);
        tv_title = view.findViewById(R.id.tv_title);
        btn_left = view.findViewById(R.id.btn_left);
        btn_right = view.findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        return view;
    }

    public void setNickName(String nickName) {
        tv_title.setText("修改昵称");
        editText_message.setText(nickName);
        // Puts the cursor at the end: for a prefilled name of 5 characters the selection index is
        // 5.
        editText_message.setSelection(editText_message.getText().length());
    }

    public void setRealName(String realName) {
        tv_title.setText("修改真实姓名");
        editText_message.setText(realName);
        editText_message.setSelection(editText_message.getText().length());
    }

    @Override
    public void onClick(View v) {
        // Both registered buttons dismiss the dialog. Which one was clicked is read back in
        // onDismissed.
        view = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null) {
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                String nickname = editText_message.getText().toString();
                // An empty field shows a toast and calls neither callback, so the stored value
                // stays as it was. Whitespace-only text is not empty and is passed on.
                if (!TextUtils.isEmpty(nickname)) {
                    onButtonClickListener.onRightButtonClick(nickname);
                } else {
                    Toast.makeText(mContext, "为空保持不变", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Cleared so a later dismissal without a click fires no callback.
        view = null;
    }

    public interface OnButtonClickListener {
        void onLeftButtonClick();

        void onRightButtonClick(String content);
    }
}
