/*
 * Bottom sheet dialog for styling a subtitle. Four tabs (text, background, shadow, border) each
 * show one ColorSeekBar, and every change on a bar is forwarded at once to that bar's listener
 * interface, so the caller can preview the style live. A text button opens a TextEditDialog whose
 * result also goes to the text listener. The button that closed the dialog is remembered in view
 * and turned into onConfirm or onCancel in onDismissed. The style listeners must be set before the
 * bars are used, since the forwarding callbacks call them without checks.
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

import androidx.annotation.NonNull;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.view.ColorSeekBar;

public class SubtitleStyleDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Tab labels; updateTab marks the chosen one with setSelected.
     */
    private TextView tv_text;
    private TextView tv_bg;
    private TextView tv_shadow;
    private TextView tv_border;

    /**
     * One bar per tab, in the same order as the currentTab values.
     */
    private ColorSeekBar textColorSeekBar;
    private ColorSeekBar bgColorSeekBar;
    private ColorSeekBar shadowColorSeekBar;
    private ColorSeekBar borderColorSeekBar;

    /**
     * Receives text content, colour, alpha and a size already scaled by 64.
     */
    public interface OnTextChangeListener{
        void onTextChange(String text);
        void onTextColorChange(int color);
        void onTextColorAlphaChange(float alpha);
        void onTextSizeChange(float size);
    }

    public interface OnBackgroundColorListener{
        void onBackgroundColorChange(int color);
    }

    /**
     * Border size arrives already scaled by 10.
     */
    public interface OnBorderChangeListener{
        void onBorderColorChange(int color);
        void onBorderSizeChange(float size);
    }

    public interface OnShadowColorListener{
        void onShadowColorChange(int color);
    }

    private OnTextChangeListener onTextChangeListener;
    private OnBackgroundColorListener onBackgroundColorListener;
    private OnShadowColorListener onShadowColorListener;
    private OnBorderChangeListener onBorderChangeListener;

    public void setOnTextChangeListener(OnTextChangeListener onTextChangeListener) {
        this.onTextChangeListener = onTextChangeListener;
    }

    public void setOnBackgroundColorListener(OnBackgroundColorListener onBackgroundColorListener) {
        this.onBackgroundColorListener = onBackgroundColorListener;
    }

    public void setOnBorderChangeListener(OnBorderChangeListener onBorderChangeListener) {
        this.onBorderChangeListener = onBorderChangeListener;
    }

    public void setOnShadowColorListener(OnShadowColorListener onShadowColorListener) {
        this.onShadowColorListener = onShadowColorListener;
    }

    /**
     * The view whose click dismissed the dialog, or null; only iv_ok counts as confirm.
     */
    private View view;
    private OnConfirmListener onConfirmListener;

    public interface OnConfirmListener{
        void onConfirm();
        void onCancel();
    }

    public SubtitleStyleDialog(@NonNull Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);

        // Same window setup as the other bottom sheets: content draws under the status bar, which
        // gets the translucent colour, and the root layout is not padded for it.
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

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_subtitle_style, null);

        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);

        view.findViewById(R.id.btn_edit_text).setOnClickListener(this);

        textColorSeekBar = view.findViewById(R.id.textColorSeekBar);
        bgColorSeekBar = view.findViewById(R.id.bgColorSeekBar);
        shadowColorSeekBar = view.findViewById(R.id.shadowColorSeekBar);
        borderColorSeekBar = view.findViewById(R.id.borderColorSeekBar);

        // Every bar shows its alpha control, though only the text bar forwards alpha changes.
        textColorSeekBar.setShowAlphaView(true);
        bgColorSeekBar.setShowAlphaView(true);
        shadowColorSeekBar.setShowAlphaView(true);
        borderColorSeekBar.setShowAlphaView(true);

        textColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onTextChangeListener.onTextColorChange(color);
            }
        });

        textColorSeekBar.setOnSizeChangeListener(new ColorSeekBar.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float size) {
                // Scales the bar's size value by 64 before passing it on; a value of 0.5 becomes
                // 32.
                onTextChangeListener.onTextSizeChange(size * 64);
            }
        });

        textColorSeekBar.setOnAlphaChangeListener(new ColorSeekBar.OnAlphaChangeListener() {
            @Override
            public void onAlphaChange(float alpha) {
                // Alpha is passed on unscaled.
                onTextChangeListener.onTextColorAlphaChange(alpha);
            }
        });

        bgColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onBackgroundColorListener.onBackgroundColorChange(color);
            }
        });

        shadowColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onShadowColorListener.onShadowColorChange(color);
            }
        });

        borderColorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                onBorderChangeListener.onBorderColorChange(color);
            }
        });

        borderColorSeekBar.setOnSizeChangeListener(new ColorSeekBar.OnSizeChangeListener() {
            @Override
            public void onSizeChange(float size) {
                // Border size uses a factor of 10, so a value of 0.5 becomes 5.
                onBorderChangeListener.onBorderSizeChange(size * 10);
            }
        });

        tv_text = view.findViewById(R.id.tv_text);
        tv_bg = view.findViewById(R.id.tv_bg);
        tv_shadow = view.findViewById(R.id.tv_shadow);
        tv_border = view.findViewById(R.id.tv_border);

        tv_text.setOnClickListener(this);
        tv_bg.setOnClickListener(this);
        tv_shadow.setOnClickListener(this);
        tv_border.setOnClickListener(this);

        // Background and shadow have no size setting, so their size row is hidden; INVISIBLE keeps
        // the row's space in the layout.
        bgColorSeekBar.setViewVisibility(R.id.ll_size_layout, View.INVISIBLE);
        shadowColorSeekBar.setViewVisibility(R.id.ll_size_layout, View.INVISIBLE);
        return view;
    }


    /**
     * Deselects every label and hides every bar, then selects the label and shows the bar for
     * currentTab, so exactly one bar is visible for values 0 to 3.
     */
    private void updateTab(){
        tv_text.setSelected(false);
        tv_bg.setSelected(false);
        tv_shadow.setSelected(false);
        tv_border.setSelected(false);

        textColorSeekBar.setVisibility(View.GONE);
        bgColorSeekBar.setVisibility(View.GONE);
        shadowColorSeekBar.setVisibility(View.GONE);
        borderColorSeekBar.setVisibility(View.GONE);

        switch (currentTab){
            case 0:
                tv_text.setSelected(true);
                textColorSeekBar.setVisibility(View.VISIBLE);
                break;
            case 1:
                tv_bg.setSelected(true);
                bgColorSeekBar.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_shadow.setSelected(true);
                shadowColorSeekBar.setVisibility(View.VISIBLE);
                break;
            case 3:
                tv_border.setSelected(true);
                borderColorSeekBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Starts at 0, but updateTab runs only from onClick, so until the first tab change the layout
     * alone decides which label is selected and which bar shows.
     */
    private int currentTab = 0; // 0文字 1背景 2阴影 3边框

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.iv_ok:
                // Both buttons dismiss; onDismissed tells them apart by the stored view.
                this.view = v;
                dismiss();
                break;
            case R.id.btn_edit_text:
                TextEditDialog dialog = new TextEditDialog(mContext, new TextEditDialog.OnTextListener() {
                    @Override
                    public void onTextInput(String text) {
                        // Edited text goes straight to the listener while this dialog stays open.
                        onTextChangeListener.onTextChange(text);
                    }
                });
                dialog.show();
                break;

            case R.id.tv_text:
                // Tapping the current tab does nothing; another tab sets currentTab before
                // updateTab reads it.
                if (currentTab != 0) {
                    currentTab = 0;
                    updateTab();
                }
                break;
            case R.id.tv_bg:
                if (currentTab != 1) {
                    currentTab = 1;
                    updateTab();
                }
                break;
            case R.id.tv_shadow:
                if (currentTab != 2) {
                    currentTab = 2;
                    updateTab();
                }
                break;
            case R.id.tv_border:
                if (currentTab != 3) {
                    currentTab = 3;
                    updateTab();
                }
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Anything but the OK button, including a dismissal with no recorded view, reports cancel.
        if (view != null && view.getId() == R.id.iv_ok) {
            if (onConfirmListener != null) {
                onConfirmListener.onConfirm();
            }
        }else {
            if (onConfirmListener != null) {
                onConfirmListener.onCancel();
            }
        }

        // Cleared so the next dismissal starts with no recorded button and reports cancel unless
        // OK is pressed again.
        view = null;
    }
}
