/*
 * Shows a read-only summary of one media file: its name, folder, size, modification time,
 * extension and duration, plus the saved playback record for that path when one exists.
 * customPanel inflates the layout and keeps the views in fields. setFileInfo then fills them from
 * a MediaData and from VideoCacheUtils, so it depends on those fields having been assigned first.
 * Tapping the OK button only dismisses the dialog.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.model.VideoRecord;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DateUtils;
import com.zz.utils.FormatUtils;

import java.io.File;

public class FileDetailDialog extends BaseDialog implements View.OnClickListener {
    private String TAG = FileDetailDialog.class.getSimpleName();

    private TextView tv_name;
    private TextView tv_dir;
    private TextView tv_size;
    private TextView tv_date;

    private TextView tv_format;
    private TextView tv_resolution;
    private TextView tv_duration;

    private View tv_history;
    private View ll_history;
    private TextView tv_status;
    private TextView tv_last_date;
    private TextView tv_last_duration;

    public FileDetailDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.CENTER, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1, false, R.color.translucent);
        // The window setup below uses calls available from Lollipop on, such as setStatusBarColor,
        // so older devices keep the default window look. The layout flags let content draw under a
        // transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //设置状态栏颜色
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // The root view may be absent from the inflated layout, hence the null check; when it
            // is present, it is told not to pad itself for system bars.
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        // Views are looked up once here and kept in fields. Until this has run, every TextView
        // field is null and setFileInfo would fail.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_file_detail, null);

        tv_name = view.findViewById(R.id.tv_name);
        tv_dir = view.findViewById(R.id.tv_dir);
        tv_size = view.findViewById(R.id.tv_size);
        tv_date = view.findViewById(R.id.tv_date);

        tv_format = view.findViewById(R.id.tv_format);
        tv_resolution = view.findViewById(R.id.tv_resolution);
        tv_duration = view.findViewById(R.id.tv_duration);

        tv_history = view.findViewById(R.id.tv_history);
        ll_history = view.findViewById(R.id.ll_history);
        tv_status = view.findViewById(R.id.tv_status);
        tv_last_date = view.findViewById(R.id.tv_last_date);
        tv_last_duration = view.findViewById(R.id.tv_last_duration);

        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        return view;
    }

    public void setFileInfo(MediaData mediaData) {
        tv_name.setText(mediaData.name);
        // The parent folder path has the external storage root replaced by a fixed label. For
        // example, /storage/emulated/0/Movies/a.mp4 shows as that label followed by /Movies.
        String path = new File(mediaData.path).getParentFile().getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "手机存储");
        tv_dir.setText(path);
        // Size and date are read from the file on disk, not from MediaData; for a missing file,
        // File reports length 0 and lastModified 0.
        tv_size.setText(FormatUtils.formatBytesInByte(new File(mediaData.path).length()));
        tv_date.setText(DateUtils.parseLongTime(new File(mediaData.path).lastModified()));

        String format = "";
        // The extension is everything after the last dot: clip.v2.mp4 gives mp4, and a name with
        // no dot gives an empty string.
        if (mediaData.name.contains(".")) {
            format = mediaData.name.substring(mediaData.name.lastIndexOf(".") + 1);
        }

        tv_format.setText(format);
        tv_resolution.setVisibility(View.GONE);  //分辨率暂时不显示
        // Duration is divided by 1000 before formatting, e.g. 95000 becomes 95.
        tv_duration.setText(DateUtils.parseSecond(mediaData.duration / 1000));


        // A record looked up by the file path decides whether the history section is filled or
        // hidden.
        VideoRecord videoRecord = VideoCacheUtils.getVideoRecord(mContext,mediaData.path);

        if (videoRecord != null){
            // The status text compares the saved position to the saved duration for exact
            // equality. The last position is scaled by 1000 in the same way as the duration above.
            tv_status.setText(videoRecord.current==videoRecord.duration ? "已结束":"未结束");
            tv_last_date.setText(DateUtils.parseLongTime(videoRecord.time));
            tv_last_duration.setText(DateUtils.parseSecond(videoRecord.current/1000));
        }else {
            // With no record, both the history heading and its row container are hidden.
            tv_history.setVisibility(View.GONE);
            ll_history.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        dismiss();
    }


    @Override
    protected void onDismissed() {
        super.onDismissed();
    }
}
