/*
 * Binds one clip, shows its audio volume on a bar and writes every user move to the layer straight
 * away. setVideoLayer() must run before each show, because it stores the volume that close
 * restores. OK simply keeps the last value written.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;

/**
 * Bottom sheet that sets the audio volume of one clip, live while dragging.
 */
public class VideoVolumeDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_audio_volume_value;
    private SeekBar sb_audio_volume;
    private LSOLayer mVideoLayer;
    /**
     * The volume the layer had when the dialog was bound; close restores it.
     */
    private float oldVolume;

    public VideoVolumeDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, -1, -2, 0, false, R.color.transparent);
        // From Lollipop on, the window is drawn behind a transparent status bar, with no insets on
        // the root layout.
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_video_volume, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        tv_audio_volume_value = view.findViewById(R.id.tv_audio_volume_value);
        sb_audio_volume = view.findViewById(R.id.sb_audio_volume);
        // Progress 0–200 is 0–200 % of the original volume, i.e. a volume of 0.0–2.0.
        sb_audio_volume.setMax(200);
        sb_audio_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_audio_volume_value.setText(progress + "%");
                // Only user drags reach the layer; the setProgress() in setVideoLayer() reports
                // fromUser false and writes nothing.
                if (fromUser) {
                    // Example: progress 150 sets a volume of 1.5, and progress 0 sets it to 0.
                    mVideoLayer.setAudioVolume(progress / 100f);
                }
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

    /**
     * Binds the clip before every show; the bar starts at the clip's current volume.
     */
    public void setVideoLayer(LSOLayer videoLayer) {
        this.mVideoLayer = videoLayer;
        // Read before the bar moves, so close puts back the exact value, not the rounded one shown
        // on the bar.
        oldVolume = videoLayer.getAudioVolume();
        // Example: a volume of 1.0 gives progress 100 and 0.756 gives 76; a volume above 2.0 is
        // clamped to the bar's 200, though close still restores the stored value.
        sb_audio_volume.setProgress(Math.round(oldVolume * 100));
        // Set here because SeekBar skips the callback when the progress does not change.
        tv_audio_volume_value.setText(sb_audio_volume.getProgress() + "%");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Restores the bound volume whether or not the bar was moved.
                mVideoLayer.setAudioVolume(oldVolume);
                dismiss();
                break;
            case R.id.iv_ok:
                dismiss();
                break;
        }
    }
}
