/*
 * Edits one audio layer of the video composition from a bottom sheet with two tabs: a volume panel
 * and a timing panel with start and duration seek bars. customPanel inflates the views first, and
 * setLayerInfo then loads the layer's volume, start time and display duration into them. Volume
 * changes are written to the layer as soon as a drag ends. Start time and duration are only held
 * in fields until the sheet closes. Delete and OK both dismiss the sheet, and onDismissed then
 * reports the choice through OnMenuListener and clears the layer references.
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
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.manager.TotalLayer;
import com.lansosdk.box.LSOAudioLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.FormatUtils;

/**
 * 音频图层设置弹窗
 */
public class AudioLayerSettingsDialog extends BaseDialog implements View.OnClickListener {

    private TotalLayer totalLayer;
    private String type;
    private AudioOnClickListener audioOnClickListener;
    private LSOAudioLayer lsoAudioLayer;
    private long duration;
    private long startTime;
    private float originalVolume;

    private TextView tv_title;
    private TextView tv_audio_base;
    private TextView tv_audio_duration;
    private View ll_audio_base;
    private View ll_audio_duration;
    private TextView tv_audio_volume_value;
    private TextView tv_audio_volume_max;
    private SeekBar sb_audio_volume;
    private SeekBar sb_audio_play_start;
    private SeekBar sb_audio_play_end;
    private TextView tv_audio_play_start_min;
    private TextView tv_audio_play_start_value;
    private TextView tv_audio_play_start_max;
    private TextView tv_audio_play_end_min;
    private TextView tv_audio_play_end_value;
    private TextView tv_audio_play_end_max;
    private CheckBox cb_loop_lock;
    private View clickView;


    /**
     * Builds a full-width, wrap-height sheet pinned to the bottom of the screen. On Lollipop and
     * later it lets the window draw under a transparent status bar, and it stops the root layout
     * from padding itself for system windows.
     */
    public AudioLayerSettingsDialog(Context context, OnMenuListener onMenuListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.onMenuListener = onMenuListener;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View view = findViewById(R.id.dialog_root_layout);
            if (view != null) view.setFitsSystemWindows(false);
        }
    }

    @Override
    protected View customPanel() {
        // Only the delete and OK buttons are wired here. The title is filled in later by
        // setLayerInfo.
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_audio_layer_settings, null);
        tv_title = view.findViewById(R.id.tv_title);
        View btn_audio_delete = view.findViewById(R.id.btn_audio_delete);
        btn_audio_delete.setOnClickListener(this);
        View iv_audio_ok = view.findViewById(R.id.iv_ok);
        iv_audio_ok.setOnClickListener(this);
        initAudioSettingsView(view);
        return view;
    }

    /**
     * Must run after customPanel, because it writes into tv_title and the seek bars that
     * customPanel binds; it also casts mContext to VideoEditActivity. Seek bars count in
     * milliseconds and labels in whole seconds, while the layer and the fields use microseconds.
     * For example, a 15,000,000 µs composition gives a bar max of 15000 and a max label of 15, and
     * a start of 2,500,000 µs gives progress 2500 and a label of 2, because integer division
     * truncates.
     */
    public void setLayerInfo(String title, String type, TotalLayer totalLayer) {
        this.type = type;
        this.totalLayer = totalLayer;
        tv_title.setText(title);
        lsoAudioLayer = totalLayer.getLsoAudioLayer();

        //音量大小
        originalVolume = lsoAudioLayer.getAudioVolume();
        // Volume maps to progress at 1000 steps per unit: 1.0 becomes 1000, and the bar's max of
        // 5000 caps the volume at 5.0.
        int progress = (int) (originalVolume * 1000f);
        sb_audio_volume.setProgress(progress);
        tv_audio_volume_value.setText(String.valueOf(FormatUtils.formatFloatRound(originalVolume)));

        long compDuration = ((VideoEditActivity) mContext).getCompositionView().getDurationUs();

        //开始时间范围
        startTime = lsoAudioLayer.getStartTimeOfComp();
        // The start and duration fields are assigned directly rather than through the listeners,
        // because the listeners ignore changes that do not come from the user.
        sb_audio_play_start.setMax((int) (compDuration / 1000));
        sb_audio_play_start.setProgress((int) (startTime / 1000));
        tv_audio_play_start_min.setText(String.valueOf(0));
        tv_audio_play_start_value.setText(String.valueOf(sb_audio_play_start.getProgress() / 1000));
        tv_audio_play_start_max.setText(String.valueOf(compDuration / 1000 / 1000));

        //结束时间范围
        duration = lsoAudioLayer.getDisplayDurationUs();
        // Duration shares the composition-length range with the start bar, so start plus duration
        // can exceed the composition.
        sb_audio_play_end.setMax((int) (compDuration / 1000));
        sb_audio_play_end.setProgress((int) (duration / 1000));
        tv_audio_play_end_min.setText(String.valueOf(0));
        tv_audio_play_end_value.setText(String.valueOf(sb_audio_play_end.getProgress() / 1000));
        tv_audio_play_end_max.setText(String.valueOf(compDuration / 1000 / 1000));
    }

    private void initAudioSettingsView(View view) {
        tv_audio_base = view.findViewById(R.id.tv_audio_base);
        tv_audio_duration = view.findViewById(R.id.tv_audio_duration);
        audioOnClickListener = new AudioOnClickListener();
        tv_audio_base.setOnClickListener(audioOnClickListener);
        tv_audio_duration.setOnClickListener(audioOnClickListener);
        ll_audio_base = view.findViewById(R.id.ll_audio_base);
        ll_audio_duration = view.findViewById(R.id.ll_audio_duration);
        tv_audio_volume_value = view.findViewById(R.id.tv_audio_volume_value);
        tv_audio_volume_max = view.findViewById(R.id.tv_audio_volume_max);
        sb_audio_volume = view.findViewById(R.id.sb_audio_volume);
        // A max of 5000 with 1000 steps per unit gives a volume range of 0 to 5.0.
        sb_audio_volume.setMax(5000);
        sb_audio_volume.setProgress(0);

        sb_audio_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // During a drag only the label changes; the layer itself is not touched until
                    // the finger lifts.
                    tv_audio_volume_value.setText(String.valueOf(FormatUtils.formatFloatRound(seekBar.getProgress() * 1f / 1000f)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Applies the rounded volume to the layer at once, so it takes effect even if the
                // sheet is later closed with delete.
                lsoAudioLayer.setAudioVolume(FormatUtils.formatFloatRound(seekBar.getProgress() * 1f / 1000f));
            }
        });

        sb_audio_play_start = view.findViewById(R.id.sb_audio_play_start);
        sb_audio_play_end = view.findViewById(R.id.sb_audio_play_end);
        tv_audio_play_start_min = view.findViewById(R.id.tv_audio_play_start_min);
        tv_audio_play_start_value = view.findViewById(R.id.tv_audio_play_start_value);
        tv_audio_play_start_max = view.findViewById(R.id.tv_audio_play_start_max);

        tv_audio_play_end_min = view.findViewById(R.id.tv_audio_play_end_min);
        tv_audio_play_end_value = view.findViewById(R.id.tv_audio_play_end_value);
        tv_audio_play_end_max = view.findViewById(R.id.tv_audio_play_end_max);

        cb_loop_lock = view.findViewById(R.id.cb_loop_lock);

        sb_audio_play_start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Converts milliseconds of progress back to microseconds. The 1000L keeps the
                    // multiplication in long arithmetic so it cannot overflow an int.
                    startTime = seekBar.getProgress() * 1000L;
                    tv_audio_play_start_value.setText(String.valueOf(seekBar.getProgress() / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_audio_play_end.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Stored in microseconds like startTime and passed unchanged to
                    // onDurationChange when OK is pressed.
                    duration = seekBar.getProgress() * 1000L;
                    tv_audio_play_end_value.setText(String.valueOf(seekBar.getProgress() / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Opens on the base tab. AudioOnClickListener keeps exactly one of the two panels
        // visible.
        tv_audio_base.setSelected(true);
        ll_audio_base.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Both buttons only record which one was pressed and close the sheet. The action itself
        // runs from onDismissed, after the dialog is gone.
        switch (view.getId()) {
            case R.id.btn_audio_delete:
            case R.id.iv_ok:
                clickView = view;
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // A dismissal not started by delete or OK leaves clickView null, so no callback fires and
        // the edited times are dropped.
        if (clickView != null) {
            if (clickView.getId() == R.id.btn_audio_delete) {
                if (onMenuListener != null) onMenuListener.onLayerDelete(totalLayer);
            } else if (clickView.getId() == R.id.iv_ok) {
                // Sends the times in microseconds plus the loop-lock state; the layer's timing is
                // not changed here.
                if (onMenuListener != null)
                    onMenuListener.onDurationChange(totalLayer, startTime, duration, cb_loop_lock.isChecked());
            }
        }
        // Drops the pressed button and the layer so the dialog holds none between uses.
        // setLayerInfo must be called again before reuse.
        clickView = null;
        lsoAudioLayer = null;
        totalLayer = null;
        type = "";
    }

    /**
     * Switches between the base and duration tabs by flipping each tab's selected state and
     * swapping which panel is shown.
     */
    private class AudioOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.tv_audio_base:
                    tv_audio_base.setSelected(true);
                    tv_audio_duration.setSelected(false);
                    ll_audio_base.setVisibility(View.VISIBLE);
                    ll_audio_duration.setVisibility(View.GONE);
                    break;
                case R.id.tv_audio_duration:
                    tv_audio_base.setSelected(false);
                    tv_audio_duration.setSelected(true);
                    ll_audio_base.setVisibility(View.GONE);
                    ll_audio_duration.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }


    /**
     * Set by the constructor or replaced by the setter. It may be null, which onDismissed checks
     * before calling it.
     */
    private OnMenuListener onMenuListener;

    public void setOnMenuListener(OnMenuListener onMenuListener) {
        this.onMenuListener = onMenuListener;
    }

    public interface OnMenuListener {
        void onLayerDelete(TotalLayer totalLayer);

        /**
         * startTime and duration are in microseconds of composition time.
         */
        void onDurationChange(TotalLayer totalLayer, long startTime, long duration, boolean loopLocked);
    }
}
