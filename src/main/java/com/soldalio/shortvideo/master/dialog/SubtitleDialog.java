/*
 * Bottom sheet dialog offering two ways to add a subtitle: typing one in a TextEditDialog, or a
 * recognition option that for now only shows a toast. The clicked view is kept in the field view
 * and read back in onDismissed. There, a non-empty typed subtitle is passed to the listener, while
 * closing with the close or OK button reports nothing.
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

import androidx.annotation.NonNull;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.toast.ToastUtils;

public class SubtitleDialog extends BaseDialog implements View.OnClickListener {

    public interface OnSubtitleListener{
        void onStartRecognition(boolean isRecognition);
        void onCreateSubtitle(String subtitle);
    }

    private View view;
    /**
     * Must be set before a subtitle is typed, since onDismissed calls it without a null check.
     */
    private OnSubtitleListener onSubtitleListener;

    public SubtitleDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            View layout = findViewById(R.id.dialog_root_layout);
            if (layout != null) {
                layout.setFitsSystemWindows(false);
            }
        }
    }

    public void setOnSubtitleListener(OnSubtitleListener onSubtitleListener) {
        this.onSubtitleListener = onSubtitleListener;
    }

    @Override
    protected View customPanel() {
        View view =  LayoutInflater.from(mContext).inflate(R.layout.dialog_subtitle, null);

        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        view.findViewById(R.id.ll_create_subtitle).setOnClickListener(this);
        view.findViewById(R.id.ll_recognition_subtitle).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {
            case R.id.iv_close:
            case R.id.iv_ok:
                // Records the button so onDismissed can see the dialog was closed rather than
                // given a subtitle.
                this.view = v;
                dismiss();
                break;

            case R.id.ll_create_subtitle:
                TextEditDialog dialog = new TextEditDialog(mContext, new TextEditDialog.OnTextListener() {
                    @Override
                    public void onTextInput(String text) {
                        // Stores the source view and the text before dismissing, so onDismissed
                        // finds both when it runs.
                        SubtitleDialog.this.view = v;
                        subtitle = text;
                        dismiss();
                    }
                });
                dialog.show();
                break;

            case R.id.ll_recognition_subtitle:
                ToastUtils.show(mContext, "暂未支持");
                break;
        }
    }

    /**
     * Set only from the text editor callback; holds the typed text between that callback and
     * onDismissed.
     */
    private String subtitle;

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Only a dismissal started from the create option with non-empty text reaches the
        // listener; any other dismissal, or an empty string, sends nothing.
        if (view != null) {
            if (view.getId() == R.id.ll_create_subtitle){
                if (!TextUtils.isEmpty(subtitle)) {
                    onSubtitleListener.onCreateSubtitle(subtitle);
                }
            }
        }

        // Cleared so a later dismissal without a click is not mistaken for the earlier one.
        view = null;
    }
}
