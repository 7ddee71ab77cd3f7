/*
 * Lets the user edit a file name in a two-button dialog and reports the result to an
 * OnButtonClickListener. setName(MediaData) splits the name into base and extension and shows only
 * the base for editing. onDismissed re-attaches the extension to the typed text. A click only
 * records the pressed view and dismisses; the listener is called from onDismissed, after
 * super.onDismissed, and the recorded view is then cleared.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.MediaData;
import com.zz.ui.dialog.BaseDialog;

public class FileRenameDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_title;
    private EditText et_name;
    private TextView btn_left;
    private TextView btn_right;
    private OnButtonClickListener onButtonClickListener;
    /**
     * Extension without the dot. It is empty when the name had no dot and null until
     * setName(MediaData) runs.
     */
    private String suffix;
    private String lastName;

    public FileRenameDialog(Context context, OnButtonClickListener onButtonClickListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_rename, null);

        tv_title = view.findViewById(R.id.tv_title);
        et_name = view.findViewById(R.id.et_name);
        btn_left = view.findViewById(R.id.btn_left);
        btn_right = view.findViewById(R.id.btn_right);

        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        return view;
    }

    public void setMessage(String name) {
        tv_title.setText(name);
    }

    /**
     * Sets the edit text without touching suffix, so any suffix left from an earlier
     * setName(MediaData) is still appended on confirm. The cursor is placed at the end of the
     * text.
     */
    public void setName(String name) {
        this.lastName = name;
        et_name.setText(lastName);
        et_name.setSelection(lastName.length());
    }

    /**
     * Example: a.b.mp4 gives base a.b and suffix mp4, while README gives base README and an empty
     * suffix.
     */
    public void setName(MediaData mediaData) {
        suffix = "";
        if (mediaData.name.contains(".")) {
            suffix = mediaData.name.substring(mediaData.name.lastIndexOf(".") + 1);
            lastName = mediaData.name.substring(0, mediaData.name.lastIndexOf("."));
        }else {
            lastName = mediaData.name;
        }
        et_name.setText(lastName);
        et_name.setSelection(lastName.length());
    }

    /**
     * Last clicked view, held between onClick and onDismissed. A null value means the dialog
     * closed without a button press, so no callback runs.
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
            if (R.id.btn_left == view.getId()) {
                onButtonClickListener.onLeftButtonClick();
            } else if (R.id.btn_right == view.getId()) {
                // An empty name sends no callback at all, not even the left one. Otherwise the
                // extension is appended: typing new with suffix mp4 reports new.mp4. An empty or
                // null suffix reports the typed text unchanged.
                String newName = et_name.getText().toString();
                if (!TextUtils.isEmpty(newName)) {
                    if (!TextUtils.isEmpty(suffix)) {
                        onButtonClickListener.onRightButtonClick(newName + "." + suffix);
                    }else {
                        onButtonClickListener.onRightButtonClick(newName);
                    }
                }
            }
        }
        // Cleared so that a later dismissal without a click does not replay this button.
        view = null;
    }


    public interface OnButtonClickListener {
        void onLeftButtonClick();

        void onRightButtonClick(String name);
    }
}
