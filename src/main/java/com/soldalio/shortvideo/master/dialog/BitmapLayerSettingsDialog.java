/*
 * Bottom-sheet settings dialog for a sticker or watermark layer. setLayerInfo binds a TotalLayer,
 * selects its LSOLayer and fills two time bars from the layer and the composition length. Position
 * changes from the nine-position grid, the arrows and reset go straight to the layer. The start
 * and duration values are only held until OK, and delete likewise waits for the dialog to close.
 * The button that closed the dialog is stored in clickView, and onDismissed calls OnMenuListener
 * from it, then deselects and lets go of the layer.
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
import com.soldalio.shortvideo.master.view.NinePositionView;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOLayerPosition;
import com.zz.ui.dialog.BaseDialog;

/**
 * 性质: 贴纸/水印图层设置对话框。位置即时生效；删除与时长（含循环）在关闭时交给 OnMenuListener。
 */
public class BitmapLayerSettingsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * NinePositionView indices 0–8, row by row from the top-left.
     */
    private static final LSOLayerPosition[] POSITIONS = {
            LSOLayerPosition.LEFT_TOP, LSOLayerPosition.TOP, LSOLayerPosition.RIGHT_TOP,
            LSOLayerPosition.LEFT, LSOLayerPosition.CENTER, LSOLayerPosition.RIGHT,
            LSOLayerPosition.LEFT_BOTTOM, LSOLayerPosition.BOTTOM, LSOLayerPosition.RIGHT_BOTTOM};

    private OnMenuListener onMenuListener;
    /**
     * Non-null only from setLayerInfo until onDismissed. Position controls do nothing outside that
     * window.
     */
    private LSOLayer lsoLayer;
    private TotalLayer totalLayer;
    private TextView tv_title;
    /**
     * The button that closed the dialog. It stays null when the dialog is closed any other way,
     * and then no listener call is made.
     */
    private View clickView;
    private TextView tv_text_location;
    private TextView tv_text_duration;
    private View ll_text_location;
    private View ll_text_duration;
    private NinePositionView ninePositionView;
    /**
     * Its checked state is passed to onDurationChange as isRepeat.
     */
    private CheckBox cb_loop_lock;

    private SeekBar sb_text_play_start;
    private SeekBar sb_text_play_end;
    private TextView tv_text_play_start_value;
    private TextView tv_text_play_start_max;
    private TextView tv_text_play_end_value;
    private TextView tv_text_play_end_max;

    /**
     * Microseconds.
     */
    private long startTime;
    /**
     * Length in microseconds, counted from startTime. It is passed to onDurationChange as durUs.
     */
    private long duration;

    public BitmapLayerSettingsDialog(Context context, OnMenuListener onMenuListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar,
                Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, false, R.color.translucent);
        this.onMenuListener = onMenuListener;
        // The dialog window is made edge-to-edge with a transparent status bar on API 21 and up.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // The root layout may not be found, so the call is skipped when it is null.
            View view = findViewById(R.id.dialog_root_layout);
            if (view != null) {
                view.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_bitmap_layer_settings, null);
        tv_title = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        cb_loop_lock = view.findViewById(R.id.cb_loop_lock);

        tv_text_location = view.findViewById(R.id.tv_text_location);
        tv_text_duration = view.findViewById(R.id.tv_text_duration);
        ll_text_location = view.findViewById(R.id.ll_text_location);
        ll_text_duration = view.findViewById(R.id.ll_text_duration);
        // The location tab opens first; onClick switches between the two panels.
        tv_text_location.setSelected(true);
        int[] ids = {R.id.tv_text_location, R.id.tv_text_duration, R.id.iv_text_up_direction, R.id.iv_text_right_direction,
                R.id.iv_text_down_direction, R.id.iv_text_left_direction, R.id.btn_text_reset};
        for (int id : ids) {
            view.findViewById(id).setOnClickListener(this);
        }
        ninePositionView = view.findViewById(R.id.ninePositionView);
        ninePositionView.setOnClickPosition(new NinePositionView.onClickPosition() {
            @Override
            public void onClickPos(int position) {
                // Grid indices outside 0–8 are ignored, so they never index past POSITIONS.
                if (lsoLayer != null && position >= 0 && position < POSITIONS.length) {
                    lsoLayer.setPosition(POSITIONS[position]);
                }
            }
        });

        sb_text_play_start = view.findViewById(R.id.sb_text_play_start);
        sb_text_play_end = view.findViewById(R.id.sb_text_play_end);
        tv_text_play_start_value = view.findViewById(R.id.tv_text_play_start_value);
        tv_text_play_start_max = view.findViewById(R.id.tv_text_play_start_max);
        tv_text_play_end_value = view.findViewById(R.id.tv_text_play_end_value);
        tv_text_play_end_max = view.findViewById(R.id.tv_text_play_end_max);
        // Bars work in milliseconds and labels in whole seconds. Only user drags change the
        // values, so an untouched bar passes the layer's own microseconds through.
        SeekBar.OnSeekBarChangeListener timeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from setLayerInfo also reach this method, but they are dropped
                // here, so startTime and duration keep their exact microsecond values.
                if (!fromUser) {
                    return;
                }
                if (seekBar == sb_text_play_start) {
                    // Progress is in milliseconds. For example, 2500 gives startTime 2,500,000 µs
                    // and the label 2.
                    startTime = progress * 1000L;
                    tv_text_play_start_value.setText(String.valueOf(progress / 1000));
                } else {
                    duration = progress * 1000L;
                    tv_text_play_end_value.setText(String.valueOf(progress / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sb_text_play_start.setOnSeekBarChangeListener(timeListener);
        sb_text_play_end.setOnSeekBarChangeListener(timeListener);
        return view;
    }

    /**
     * mContext must be a VideoEditActivity. The layer stays selected until onDismissed.
     *
     * @param type "sticker" or "water_mark"
     */
    public void setLayerInfo(String title, String type, TotalLayer totalLayer) {
        // The views from customPanel must already exist, and totalLayer must wrap a non-null
        // LSOLayer.
        this.totalLayer = totalLayer;
        tv_title.setText(title);
        lsoLayer = totalLayer.getLsoLayer();
        lsoLayer.setSelected(true);

        // The composition length in µs sets both bar maximums.
        long totalDuration = ((VideoEditActivity) mContext).getCompositionView().getDurationUs();
        startTime = lsoLayer.getStartTimeOfComp();
        duration = lsoLayer.getDisplayDurationUs();
        // For example, 15,300,000 µs gives a bar maximum of 15300 ms and a max label of 15 s.
        sb_text_play_start.setMax((int) (totalDuration / 1000));
        sb_text_play_start.setProgress((int) (startTime / 1000));
        // The label shows the bar progress in whole seconds, rounded down.
        tv_text_play_start_value.setText(String.valueOf(sb_text_play_start.getProgress() / 1000));
        tv_text_play_start_max.setText(String.valueOf(totalDuration / 1000 / 1000));
        sb_text_play_end.setMax((int) (totalDuration / 1000));
        // The duration bar uses the same maximum as the start bar, the full composition length.
        sb_text_play_end.setProgress((int) (duration / 1000));
        tv_text_play_end_value.setText(String.valueOf(sb_text_play_end.getProgress() / 1000));
        tv_text_play_end_max.setText(String.valueOf(totalDuration / 1000 / 1000));
    }

    /**
     * Delete and OK only dismiss; the action runs in onDismissed. Tabs switch the panels and each
     * arrow nudges the layer 3 units ("up" subtracts from y).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
            case R.id.iv_ok:
                clickView = v;
                // Dismissing triggers onDismissed, which reads clickView.
                dismiss();
                break;
            case R.id.tv_text_location:
            case R.id.tv_text_duration:
                // One branch handles both tabs: the tapped tab is selected and its panel shown,
                // and the other tab and panel are hidden.
                boolean location = v.getId() == R.id.tv_text_location;
                tv_text_location.setSelected(location);
                tv_text_duration.setSelected(!location);
                ll_text_location.setVisibility(location ? View.VISIBLE : View.GONE);
                ll_text_duration.setVisibility(location ? View.GONE : View.VISIBLE);
                break;
            case R.id.iv_text_up_direction:
                nudge(0, -3);
                break;
            case R.id.iv_text_right_direction:
                nudge(3, 0);
                break;
            case R.id.iv_text_down_direction:
                nudge(0, 3);
                break;
            case R.id.iv_text_left_direction:
                nudge(-3, 0);
                break;
            case R.id.btn_text_reset:
                if (lsoLayer != null) {
                    // Reset moves the layer back to the center and clears its rotation. The grid's
                    // checked cell is left as it is.
                    lsoLayer.setPosition(LSOLayerPosition.CENTER);
                    lsoLayer.setRotation(0f);
                }
                break;
        }
    }

    private void nudge(float dx, float dy) {
        if (lsoLayer != null) {
            // Each nudge is relative to the current position, so repeated taps add up: two right
            // taps move x by 6.
            lsoLayer.setPosition(lsoLayer.getPositionX() + dx, lsoLayer.getPositionY() + dy);
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // No listener call is made when the dialog was closed without delete or OK.
        if (clickView != null && onMenuListener != null) {
            if (clickView.getId() == R.id.btn_delete) {
                onMenuListener.onLayerDelete(totalLayer);
            } else if (clickView.getId() == R.id.iv_ok) {
                // startTime and duration are passed in microseconds.
                onMenuListener.onDurationChange(totalLayer, startTime, duration, cb_loop_lock.isChecked());
            }
        }
        clickView = null;
        // The selection set in setLayerInfo is cleared on every close path.
        if (lsoLayer != null && lsoLayer.isSelected()) {
            lsoLayer.setSelected(false);
        }
        ninePositionView.clearCheck();
        // The references are dropped so that the next setLayerInfo starts clean and the grid and
        // arrows do nothing until then.
        lsoLayer = null;
        totalLayer = null;
    }

    public interface OnMenuListener {

        void onDurationChange(TotalLayer totalLayer, long startUs, long durUs, boolean isRepeat);

        void onLayerDelete(TotalLayer totalLayer);
    }
}
