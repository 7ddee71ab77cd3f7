/*
 * Bottom sheet offering three export choices. A tap on one of the three buttons stores the tapped
 * view and dismisses the dialog. Only when onDismissed runs is that view mapped to export_normal,
 * export_high or export_super and passed to the OnExportListener, so the choice is reported as the
 * dialog closes rather than at the moment of the tap.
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

import com.soldalio.shortvideo.master.R;
import com.zz.ui.dialog.BaseDialog;

public class VideoExportDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Quality codes passed to OnExportListener.onExport, one per button: 1 for btn_normal, 2 for
     * btn_high, 3 for btn_super.
     */
    public final static int export_normal = 1;
    public final static int export_high = 2;
    public final static int export_super = 3;

    private OnExportListener onExportListener;

    /**
     * The button tapped before the current dismiss; it is null when the dialog closed another way,
     * and then no export is reported.
     */
    private View view;

    public VideoExportDialog(Context context, OnExportListener onExportListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false,
                R.color.translucent);
        this.onExportListener = onExportListener;

        // From Lollipop on, content is drawn under a transparent status bar: the translucent flag
        // is cleared, layout is extended full-screen, and the root layout, when found, stops
        // reserving space for system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View root = findViewById(R.id.dialog_root_layout);
            if (root != null) {
                root.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View mView = inflater.inflate(R.layout.dialog_video_export, null);
        mView.findViewById(R.id.btn_normal).setOnClickListener(this);
        mView.findViewById(R.id.btn_high).setOnClickListener(this);
        mView.findViewById(R.id.btn_super).setOnClickListener(this);
        return mView;
    }

    @Override
    public void onClick(View v) {
        view = v;
        dismiss();
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null){
            if (R.id.btn_normal == view.getId()){
                onExportListener.onExport(export_normal);
            } else if (R.id.btn_high == view.getId()){
                onExportListener.onExport(export_high);
            } else if (R.id.btn_super == view.getId()){
                onExportListener.onExport(export_super);
            }
        }
        // Cleared so that a later dismiss that did not come from a button cannot report the
        // previous choice again.
        view = null;
    }

    public interface OnExportListener {

        void onExport(int type);
    }
}
