/*
 * Maps one bar to a playback speed and shows it as a label while dragging. The speed is written to
 * the editor's current layer only when the thumb is released, and then the composition view
 * redraws its duration. setConcatCompositionView() must run before each show, because the release
 * handler needs that view. The dialog's context must be a VideoEditActivity, because the handler
 * casts it to reach the composition manager.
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
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.FormatUtils;

/**
 * Bottom sheet that changes the speed of the current clip (0.1x–10x), with the same bar as
 * VideoSpeedActivity. The new length reaches the editor through the composition's
 * duration-changed listener, which rebuilds the thumbnails.
 */
public class VideoSpeedDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_speed_value;
    private SeekBar sb_speed;
    private LSOConcatCompositionView compositionView;

    public VideoSpeedDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, -1, -2, 0, false, R.color.transparent);
        // From Lollipop on, the window is laid out behind a transparent status bar, and
        // fitsSystemWindows is turned off on the root layout when it is found.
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_video_speed, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        tv_speed_value = view.findViewById(R.id.tv_speed_value);
        sb_speed = view.findViewById(R.id.sb_speed);
        // Speed is (progress + 10) / 100: 0 gives 0.1x, 90 gives 1.0x and 990 gives 10.0x.
        sb_speed.setMax(990);
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv_speed_value.setText(getSpeed() + "x");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applied on release only, so a drag does not re-time the clip at every step.
                ((VideoEditActivity) mContext).getCompositionManager().getCurrentLayer().setVideoSpeed(getSpeed());
                // Runs after the layer has its new speed, so the duration UI is redrawn for the
                // re-timed clip.
                compositionView.updateDurationUi();
            }
        });
        return view;
    }

    /**
     * Example: progress 40 gives (40 + 10) / 100 = 0.5x and progress 190 gives 2.0x, so the bar's
     * 991 steps cover 0.1x to 10.0x in 0.01x increments.
     */
    private float getSpeed() {
        return FormatUtils.formatFloatRound((sb_speed.getProgress() + 10) / 100f);
    }

    /**
     * Called before every show; the bar starts at 1.0x.
     */
    public void setConcatCompositionView(LSOConcatCompositionView compositionView) {
        this.compositionView = compositionView;
        // Resetting the bar does not call onStopTrackingTouch, so showing the dialog leaves the
        // clip's current speed in place even though the bar reads 1.0x.
        sb_speed.setProgress(90);
        // Set directly because SeekBar reports no change when the progress is already 90, which
        // would leave a stale label.
        tv_speed_value.setText(getSpeed() + "x");
    }

    /**
     * Close and OK both only dismiss; a speed is applied as soon as the thumb is released.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.iv_ok:
                dismiss();
                break;
        }
    }
}
