/*
 * Shows a bottom dialog with a slider that sets the beauty level of one video layer live.
 * setVideoLayer resets the slider to 0–100 and the labels to 0–10. Each change shows progress ×
 * 0.1 and applies progress × 0.01 to the layer, so progress 35 shows 3.5 and sets 0.35. Close
 * resets the level to 0, while OK keeps it.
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
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.FormatUtils;

public class VideoBeautyDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_beauty_min, tv_beauty_value, tv_beauty_max;
    private SeekBar sb_beauty;
    private LSOLayer mVideoLayer;

    public VideoBeautyDialog(Context context) {
        // On Lollipop and above, the status bar is drawn transparent and the root layout stops
        // fitting system windows, so the panel can draw under the bar.
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View decor = findViewById(R.id.dialog_root_layout);
            if (decor != null) {
                decor.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_video_beauty, null);

        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        tv_beauty_min = view.findViewById(R.id.tv_beauty_min);
        tv_beauty_value = view.findViewById(R.id.tv_beauty_value);
        tv_beauty_max = view.findViewById(R.id.tv_beauty_max);

        sb_beauty = view.findViewById(R.id.sb_beauty);
        sb_beauty.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label and the layer use different scales of the same progress: the label
                // runs from 0 to 10, the layer level from 0 to 1.
                tv_beauty_value.setText(String.valueOf(FormatUtils.formatFloatRound(seekBar.getProgress() * 0.1f)));
                mVideoLayer.setBeautyLevel(FormatUtils.formatFloatRound(seekBar.getProgress() * 0.01f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    public void setVideoLayer(LSOLayer videoLayer) {
        // The layer is stored before setProgress, because setProgress can fire onProgressChanged,
        // which writes to this layer.
        this.mVideoLayer = videoLayer;
        sb_beauty.setMax(100);
        sb_beauty.setProgress(0);
        tv_beauty_min.setText(String.valueOf(0));
        tv_beauty_value.setText(String.valueOf(0));
        tv_beauty_max.setText(String.valueOf(10));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Closing discards the effect by setting the level back to 0. The OK button leaves
                // the slider's last level on the layer.
                mVideoLayer.setBeautyLevel(0);
                dismiss();
                break;
            case R.id.iv_ok:
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
    }
}
