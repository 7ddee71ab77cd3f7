/*
 * Centered two-button confirmation that reports which button closed it. A click only records the
 * button and dismisses. onDismissed then calls the matching method on the constructor's listener
 * and clears the record. So the choice is delivered on the dismissal path, and a dismissal with no
 * prior click reports nothing.
 */
package com.soldalio.shortvideo.master.dialog;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.dialog.OnButtonClickListener;

public class CleanCacheDialog extends BaseDialog implements View.OnClickListener{

    private TextView btn_left;
    private TextView btn_right;
    private OnButtonClickListener onButtonClickListener;
    /**
     * The clicked button waiting to be reported, or null; set in onClick and consumed in
     * onDismissed.
     */
    private View view;
    public CleanCacheDialog(Context mContext,OnButtonClickListener onButtonClickListener) {
        super(mContext, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, WRAP_CONTENT, WRAP_CONTENT, 1, false,R.color.translucent);
        this.onButtonClickListener = onButtonClickListener;
        //5.0以上系统设置statusbar为透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Clears translucency and draws the system bar background so the transparent status
            // bar color applies under the full-screen layout.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置让布局显示到状态栏上
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_clean_cache, null);
        btn_left = view.findViewById(R.id.btn_left);
        btn_right = view.findViewById(R.id.btn_right);
        btn_left.setOnClickListener(this);
        btn_right.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stored rather than handled here, so the listener is called from onDismissed.
        view=v;
        dismiss();
    }
    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view!=null){
            // Only the two known button ids trigger a callback; any other id is ignored.
            if (R.id.btn_left == view.getId()){
                onButtonClickListener.onLeftButtonClick();
            }else if (R.id.btn_right == view.getId()){
                onButtonClickListener.onRightButtonClick();
            }
        }
        // Reset so the next showing starts with no pending choice.
        view=null;
    }

}
