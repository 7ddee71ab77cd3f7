/*
 * Shows three colour bars for one clip and turns every user move into a single filter string on
 * the bound layer. customPanel() builds the bars and shares one listener among them.
 * setVideoLayer() must run before each show, because it binds the clip and resets every bar to
 * neutral. onClick() either keeps the filter or removes it if anything was changed.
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
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.box.LSOLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.FormatUtils;

import java.util.Locale;

/**
 * Bottom sheet for the colour of one clip: brightness, contrast and saturation, each 0–2 with 1
 * as neutral. The video SDK stand-in's LSOLayer has no colour setters, so the three values go to
 * the layer live as one LanSongFilter named by the matching ffmpeg eq expression. That filter
 * takes the place of a filter chosen in the filter dialog.
 */
public class VideoParameterAdjustDialog extends BaseDialog implements View.OnClickListener {

    /** Filled in customPanel(), which BaseDialog's constructor calls before field initialisers run. */
    private SeekBar[] seekBars;
    private TextView[] values;
    private LSOLayer mVideoLayer;
    /**
     * Set only by a user drag since the last setVideoLayer(); close checks it so the layer's
     * filter is left alone when no bar moved.
     */
    private boolean changed;

    public VideoParameterAdjustDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, -1, -2, 0, false, R.color.transparent);
        // From Lollipop on, the window is laid out behind a transparent status bar instead of a
        // translucent one, and the root layout, when found, gets no system-window insets.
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_video_parameter_adjust, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        seekBars = new SeekBar[3];
        values = new TextView[3];
        int[] bars = {R.id.sb_brightness, R.id.sb_contrast, R.id.sb_saturation};
        int[] labels = {R.id.tv_brightness_value, R.id.tv_contrast_value, R.id.tv_saturation_value};
        // Progress 0–200 is a value of 0.0–2.0; 100 is neutral.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // One listener serves all three bars, so the moved bar is found by identity and
                // only its own label is updated.
                for (int i = 0; i < seekBars.length; i++) {
                    if (seekBars[i] == seekBar) {
                        values[i].setText(String.valueOf(value(i)));
                    }
                }
                // Programmatic setProgress() calls from setVideoLayer() arrive with fromUser
                // false, so resetting the bars relabels them without writing a filter to the
                // layer.
                if (fromUser) {
                    changed = true;
                    // Brightness is shifted by one so its 0–2 becomes -1 to 1, while contrast and
                    // saturation pass through unchanged; Locale.US keeps a dot as the decimal
                    // separator. Example: bars at 150, 100 and 80 give
                    // eq=brightness=0.50:contrast=1.00:saturation=0.80.
                    mVideoLayer.setFilter(new LanSongFilter(String.format(Locale.US,
                            "eq=brightness=%.2f:contrast=%.2f:saturation=%.2f", value(0) - 1, value(1), value(2))));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        for (int i = 0; i < seekBars.length; i++) {
            seekBars[i] = view.findViewById(bars[i]);
            values[i] = view.findViewById(labels[i]);
            seekBars[i].setMax(200);
            seekBars[i].setOnSeekBarChangeListener(listener);
        }
        return view;
    }

    /**
     * Divides bar i's progress by 100 and rounds the result with FormatUtils; for example,
     * progress 37 becomes 0.37.
     */
    private float value(int i) {
        return FormatUtils.formatFloatRound(seekBars[i].getProgress() / 100f);
    }

    /**
     * Binds the clip before every show; the bars restart at neutral.
     */
    public void setVideoLayer(LSOLayer videoLayer) {
        // A drag before this call would reach a null layer, so the clip must be bound before the
        // first show.
        this.mVideoLayer = videoLayer;
        // Cleared before the bars move; the resets below do not come from the user, so a fresh
        // session starts out unchanged.
        changed = false;
        for (SeekBar seekBar : seekBars) {
            seekBar.setProgress(100);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                // Close discards this session's adjustment by removing the filter, as the filter
                // dialog's close does.
                if (changed) {
                    mVideoLayer.setFilter((LanSongFilter) null);
                }
                dismiss();
                break;
            case R.id.iv_ok:
                // OK keeps whatever filter the last drag set on the layer.
                dismiss();
                break;
        }
    }
}
