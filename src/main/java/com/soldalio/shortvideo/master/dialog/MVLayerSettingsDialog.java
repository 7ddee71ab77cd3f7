/*
 * Shows a bottom sheet where the user edits when an MV layer starts on the composition and how
 * long it shows, or deletes the layer. setLayerInfo must run after the panel is built. It reads
 * the layer's start and display duration, both in microseconds, into startTime and duration, then
 * fills two seek bars from them. Dragging a bar rewrites those fields. The delete and confirm
 * buttons only record the clicked view and dismiss. onDismissed then reports the recorded choice
 * to OnMenuListener, deselects the layer and clears the per-layer state, so the dialog can be
 * reused for another layer.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.manager.TotalLayer;
import com.lansosdk.box.LSOMVLayer;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DLog;

public class MVLayerSettingsDialog extends BaseDialog implements View.OnClickListener {

    private TextView tv_title;
    private SeekBar sb_effects_play_start;
    private TextView tv_effects_play_start_min;
    private TextView tv_effects_play_start_value;
    private TextView tv_effects_play_start_max;
    private SeekBar sb_effects_play_end;
    private TextView tv_effects_play_end_min;
    private TextView tv_effects_play_end_value;
    private TextView tv_effects_play_end_max;
    private OnMenuListener onMenuListener;
    /**
     * Set by onClick and read in onDismissed, so the listener runs after the window is gone. Null
     * there means the dialog closed without a button, which reports nothing.
     */
    private View clickView;
    private String type;
    private TotalLayer totalLayer;
    private LSOMVLayer lsoMvLayer;
    /**
     * Start on the composition in microseconds, first read from the layer and then taken from the
     * start seek bar.
     */
    private long startTime;
    /**
     * Display length in microseconds. The second ("end") seek bar edits this value, not an end
     * time.
     */
    private long duration;
    private CheckBox cb_loop_lock;

    public MVLayerSettingsDialog(Context context, OnMenuListener onMenuListener) {
        super(
                context,
                android.R.style.Theme_Light_NoTitleBar,
                Gravity.BOTTOM,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                false,
                R.color.translucent);
        this.onMenuListener = onMenuListener;
        // On Lollipop and later the window draws under the status bar with a transparent bar
        // colour, and the root layout is told not to fit system windows, so the bottom panel is
        // not padded by insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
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
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_mv_layer_settings, null);
        tv_title = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.btn_effects_delete).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        cb_loop_lock = view.findViewById(R.id.cb_loop_lock);
        initSettingsView(view);
        return view;
    }

    /**
     * Must be called after customPanel has inflated the views, or tv_title and the seek bars are
     * still null. mContext must be a VideoEditActivity, since the timeline length is read through
     * that cast. Marks the layer selected, which onDismissed undoes.
     */
    public void setLayerInfo(String title, String type, TotalLayer totalLayer) {
        this.type = type;
        this.totalLayer = totalLayer;
        tv_title.setText(title);
        lsoMvLayer = totalLayer.getLSOMVLayer();
        lsoMvLayer.setSelected(true);
        long timelineDurationUs = ((VideoEditActivity) mContext).getCompositionView().getDurationUs();
        this.startTime = lsoMvLayer.getStartTimeOfComp();
        this.duration = lsoMvLayer.getDisplayDurationUs();

        DLog.d(TAG, "startTime: " + startTime);
        DLog.d(TAG, "duration: " + duration);

        // Seek bars work in milliseconds, labels show seconds
        sb_effects_play_start.setMax((int) (timelineDurationUs / 1000));
        sb_effects_play_start.setProgress((int) (startTime / 1000));
        tv_effects_play_start_min.setText(String.valueOf(0));
        // Labels truncate to whole seconds: a start of 2,500,000 us gives progress 2500 and a
        // label of 2.
        tv_effects_play_start_value.setText(String.valueOf(sb_effects_play_start.getProgress() / 1000));
        // A timeline of 10,500,000 us gives a bar maximum of 10500 and a max label of 10.
        tv_effects_play_start_max.setText(String.valueOf(timelineDurationUs / 1000 / 1000));

        sb_effects_play_end.setMax((int) (timelineDurationUs / 1000));
        // Progress here is the layer's duration, so a 4,000,000 us layer sits at 4000 whatever its
        // start.
        sb_effects_play_end.setProgress((int) (duration / 1000));
        tv_effects_play_end_min.setText(String.valueOf(0));
        tv_effects_play_end_value.setText(String.valueOf(sb_effects_play_end.getProgress() / 1000));
        tv_effects_play_end_max.setText(String.valueOf(timelineDurationUs / 1000 / 1000));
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
                // Only user drags update the field. The setProgress calls in setLayerInfo arrive
                // with fromUser false, so the values read from the layer stay exact rather than
                // being rounded to milliseconds.
                if (fromUser) {
                    // Multiplying by a long avoids int overflow: a progress of 3,000,000 ms
                    // becomes 3,000,000,000 us, which is above the int maximum.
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

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only delete and confirm are handled. The choice is acted on in onDismissed, after the
        // window has closed.
        if (viewId == R.id.btn_effects_delete
                || viewId == R.id.iv_ok
        ) {
            clickView = v;
            dismiss();
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // A dismissal with no recorded click reaches neither branch, so the layer is neither
        // deleted nor retimed.
        if (clickView != null) {
            if (clickView.getId() == R.id.btn_effects_delete) {
                if (onMenuListener != null) {
                    onMenuListener.onLayerDelete(totalLayer);
                }
            } else if (clickView.getId() == R.id.iv_ok) {
                if (onMenuListener != null) {
                    // Sends the microsecond values as last edited, which are unchanged from the
                    // layer if the bars were never dragged, together with the loop checkbox state.
                    onMenuListener.onDurationChange(totalLayer, startTime, duration, cb_loop_lock.isChecked());
                }
            }
        }
        // Resetting the click means a later dismissal cannot repeat the last callback.
        clickView = null;
        // Clears the selection set in setLayerInfo. After this the dialog holds no layer until
        // setLayerInfo runs again.
        if (lsoMvLayer != null && lsoMvLayer.isSelected()) {
            lsoMvLayer.setSelected(false);
        }
        lsoMvLayer = null;
        totalLayer = null;
        type = "";
    }

    public void setOnMenuListener(OnMenuListener onMenuListener) {
        this.onMenuListener = onMenuListener;
    }

    /**
     * Receives the outcome when the dialog closes. The start and duration are in microseconds.
     */
    public interface OnMenuListener {
        void onDurationChange(TotalLayer totalLayer, long startTime, long duration, boolean isLoop);

        void onLayerDelete(TotalLayer totalLayer);
    }
}
