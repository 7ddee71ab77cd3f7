/*
 * Bottom sheet for editing when an effect plays on a layer, or for deleting it. setLayerInfo reads
 * the effect's start time and display duration from a TotalLayer. It shows them on two seek bars
 * in milliseconds, capped at the influence layer's duration. User drags write the values back in
 * microseconds. Confirm and delete only record the button and dismiss, and onDismissed then calls
 * OnMenuListener and clears the per-layer state. setLayerInfo uses views built in customPanel, so
 * it must run after the panel exists.
 */
package com.soldalio.shortvideo.master.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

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
import com.soldalio.shortvideo.master.manager.TotalLayer;
import com.lansosdk.box.LSOEffect;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DLog;

public class EffectsLayerSettingsDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_title;
    private SeekBar sb_effects_play_start;
    private SeekBar sb_effects_play_end;
    private TextView tv_effects_play_start_min;
    private TextView tv_effects_play_start_value;
    private TextView tv_effects_play_start_max;
    private TextView tv_effects_play_end_min;
    private TextView tv_effects_play_end_value;
    private TextView tv_effects_play_end_max;
    private String type;
    private TotalLayer totalLayer;
    private LSOEffect lsoEffect;
    /**
     * Effect start time and play duration in microseconds, in the form passed to onDurationChange.
     */
    private long startTime;
    private long duration;

    private OnMenuListener onMenuListener;

    public EffectsLayerSettingsDialog(Context mContext, OnMenuListener onMenuListener) {
        super(mContext, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, MATCH_PARENT, WRAP_CONTENT, 0, false, R.color.translucent);
        this.onMenuListener = onMenuListener;
        //5.0以上系统设置statusbar为透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_effects_layer_settings, null);
        tv_title = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.btn_effects_delete).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        initSettingsView(view);
        return view;
    }

    public void setLayerInfo(String title, String type, TotalLayer totalLayer) {
        this.type = type;
        this.totalLayer = totalLayer;
        tv_title.setText(title);
        lsoEffect = totalLayer.getLsoEffect();
        // The bars use milliseconds and the labels whole seconds. A 15000000 us layer gives a max
        // of 15000 and a max label of 15. A start of 3500000 us gives progress 3500 and label 3.
        long videoDisplayDurationUs = totalLayer.getInfluenceLayer().getDisplayDurationUs();
        startTime = lsoEffect.getStartTimeOfComp();
        duration = lsoEffect.getDisplayDurationUs();
        DLog.d(TAG, "startTime: " + startTime);
        DLog.d(TAG, "duration: " + duration);
        sb_effects_play_start.setMax((int) (videoDisplayDurationUs / 1000));
        sb_effects_play_start.setProgress((int) (startTime / 1000));
        tv_effects_play_start_min.setText(String.valueOf(0));
        tv_effects_play_start_value.setText(String.valueOf(sb_effects_play_start.getProgress() / 1000));
        tv_effects_play_start_max.setText(String.valueOf(videoDisplayDurationUs / 1000 / 1000));

        sb_effects_play_end.setMax((int) (videoDisplayDurationUs / 1000));
        // The second bar carries the effect's duration, not an end time, on the same scale as the
        // start bar.
        sb_effects_play_end.setProgress((int) (duration / 1000));
        tv_effects_play_end_min.setText(String.valueOf(0));
        tv_effects_play_end_value.setText(String.valueOf(sb_effects_play_end.getProgress() / 1000));
        tv_effects_play_end_max.setText(String.valueOf(videoDisplayDurationUs / 1000 / 1000));
    }

    private void initSettingsView(View view) {
        sb_effects_play_start = view.findViewById(R.id.sb_effects_play_start);
        sb_effects_play_end = view.findViewById(R.id.sb_effects_play_end);
        tv_effects_play_start_min = view.findViewById(R.id.tv_effects_play_start_min);
        tv_effects_play_start_value = view.findViewById(R.id.tv_effects_play_start_value);
        tv_effects_play_start_max = view.findViewById(R.id.tv_effects_play_start_max);
        tv_effects_play_end_min = view.findViewById(R.id.tv_effects_play_end_min);
        tv_effects_play_end_value = view.findViewById(R.id.tv_effects_play_end_value);
        tv_effects_play_end_max = view.findViewById(R.id.tv_effects_play_end_max);

        sb_effects_play_start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update state, so the setProgress calls in setLayerInfo leave the
                // exact microsecond values alone. A bar that is never touched reports its original
                // value unchanged.
                if (fromUser) {
                    // Progress 3500 becomes 3500000 us, so once a bar is dragged any
                    // sub-millisecond part of the old value is gone.
                    startTime = seekBar.getProgress() * 1000L;
                    tv_effects_play_start_value.setText(String.valueOf(seekBar.getProgress() / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        sb_effects_play_end.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // This sets the duration rather than an end point; it is passed as the third
                    // argument of onDurationChange.
                    duration = seekBar.getProgress() * 1000L;
                    tv_effects_play_end_value.setText(String.valueOf(seekBar.getProgress() / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * The button that closed the dialog; read and cleared in onDismissed.
     */
    private View v;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_effects_delete:
            case R.id.iv_ok:
                this.v = v;
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (v != null) {
            // The callbacks run before the fields below are cleared, so they still receive the
            // current totalLayer.
            if (v.getId() == R.id.btn_effects_delete) {
                if (onMenuListener != null) {
                    onMenuListener.onLayerDelete(totalLayer);
                }
            } else if (v.getId() == R.id.iv_ok) {
                if (onMenuListener != null) {
                    onMenuListener.onDurationChange(totalLayer, startTime, duration);
                }
            }
        }
        // Per-layer state is cleared here, and setLayerInfo supplies it again for the next layer.
        v = null;
        lsoEffect = null;
        totalLayer = null;
        type = "";
    }

    public void setOnMenuListener(OnMenuListener onMenuListener) {
        this.onMenuListener = onMenuListener;
    }

    public interface OnMenuListener {
        void onLayerDelete(TotalLayer totalLayer);

        void onDurationChange(TotalLayer totalLayer, long startTime, long duration);
    }
}
