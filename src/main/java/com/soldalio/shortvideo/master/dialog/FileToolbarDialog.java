/*
 * Bottom sheet of file actions that reports the chosen action as an int code to an
 * OnMenuClickListener. customPanel wires the four rows to this dialog. onClick records the tapped
 * row and dismisses, and onDismissed maps the row id to one of the menu_ constants and calls the
 * listener. setName fills the title and needs customPanel to have run.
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

public class FileToolbarDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Action codes passed to onMenuClick; note that the info row reports menu_detail.
     */
    public static final int menu_share = 0;
    public static final int menu_rename = 1;
    public static final int menu_detail = 2;
    public static final int menu_delete = 3;

    private TextView tv_title;
    private OnMenuClickListener onMenuClickListener;

    public FileToolbarDialog(Context context, OnMenuClickListener onMenuClickListener) {
        // Passes Gravity.BOTTOM with full width and wrapped height, unlike the centered dialogs.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onMenuClickListener=onMenuClickListener;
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_toolbar, null);

        tv_title = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.ll_share).setOnClickListener(this);
        view.findViewById(R.id.ll_rename).setOnClickListener(this);
        view.findViewById(R.id.ll_delete).setOnClickListener(this);
        view.findViewById(R.id.ll_info).setOnClickListener(this);
        return view;
    }

    public void setName(String name) {
        tv_title.setText(name);
    }

    /**
     * Row tapped before dismissal. It is null when the dialog is closed some other way, and then
     * no action is reported.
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
        // Each row id maps to exactly one code, and an unknown id reports nothing. The listener
        // runs after super.onDismissed.
        if (view != null) {
            if (R.id.ll_share == view.getId()) {
                onMenuClickListener.onMenuClick(menu_share);
            } else if (R.id.ll_rename == view.getId()) {
                onMenuClickListener.onMenuClick(menu_rename);
            } else if (R.id.ll_delete == view.getId()) {
                onMenuClickListener.onMenuClick(menu_delete);
            }  else if (R.id.ll_info == view.getId()) {
                onMenuClickListener.onMenuClick(menu_detail);
            }
        }
        // Reset so that the next dismissal starts without a pending action.
        view=null;
    }



    public interface OnMenuClickListener{
        void onMenuClick(int menuId);
    }
}
