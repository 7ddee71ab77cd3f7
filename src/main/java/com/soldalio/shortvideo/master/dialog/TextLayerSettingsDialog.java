/*
 * Bottom-sheet dialog for one text layer of the video composition, with two tabs. One tab
 * positions the layer with a 3x3 grid of anchor points, arrow nudges and a reset; the other picks
 * a start time and a display duration with two seek bars. setLayerInfo binds a TotalLayer, marks
 * its LSOLayer selected and loads the current timing. Position changes go straight to the layer,
 * while timing edits are only kept in startTime and duration. The delete or OK button records
 * itself and dismisses, and onDismissed then reports deletion or the new timing to OnMenuListener,
 * deselects the layer and clears the bound state.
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
import android.widget.ImageView;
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
 * 性质: 文字图层设置对话框
 */
public class TextLayerSettingsDialog extends BaseDialog implements View.OnClickListener {

    private OnMenuListener onMenuListener;
    /**
     * Layer being edited; every position handler checks it for null because it is cleared on
     * dismissal.
     */
    private LSOLayer lsoLayer;
    private TotalLayer totalLayer;
    private String type;
    private TextView tv_title;
    /**
     * Delete or OK button that caused the pending dismissal; it stays null when the dialog is
     * closed another way, so no callback fires.
     */
    private View clickView;
    private TextView tv_text_location;
    private TextView tv_text_duration;
    private View ll_text_location;
    private View ll_text_duration;
    private TextOnClickListener textOnClickListener;
    private NinePositionView ninePositionView;

    private SeekBar sb_text_play_start;
    private SeekBar sb_text_play_end;
    private TextView tv_text_play_start_min;
    private TextView tv_text_play_start_value;
    private TextView tv_text_play_start_max;
    private TextView tv_text_play_end_min;
    private TextView tv_text_play_end_value;
    private TextView tv_text_play_end_max;

    /**
     * Edited timing in the layer's own units, with the seek bars holding these values divided by
     * 1000; it is reported to the listener only on OK.
     */
    private long startTime;
    private long duration;

    public TextLayerSettingsDialog(Context context, OnMenuListener onMenuListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar,
                Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                0, false, R.color.translucent);
        this.onMenuListener = onMenuListener;

        // From Lollipop on, the status bar turns transparent and the window draws beneath it.
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets setStatusBarColor take effect, and the root no
        // longer pads itself for system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));

            View view = findViewById(R.id.dialog_root_layout);
            if (view != null) {
                view.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_text_layer_settings, null);
        this.tv_title = view.findViewById(R.id.tv_title);
        view.findViewById(R.id.btn_delete).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        initSettingsView(view);
        return view;
    }

    /**
     * Must run after customPanel has found the views, and mContext must be a VideoEditActivity or
     * the cast below throws. Both seek bars share one range, the composition length divided by
     * 1000, while the labels divide once more. For a length of 12,500,000 the bars run 0 to 12500
     * and the max labels read 12; a start of 3,400,000 sets progress 3400 and shows 3.
     */
    public void setLayerInfo(String title, String type, TotalLayer totalLayer) {
        this.type = type;
        this.totalLayer = totalLayer;
        this.tv_title.setText(title);
        this.lsoLayer = totalLayer.getLsoLayer();
        this.lsoLayer.setSelected(true);

        long totalDuration = ((VideoEditActivity) mContext).getCompositionView().getDurationUs();
        this.startTime = this.lsoLayer.getStartTimeOfComp();
        this.duration = this.lsoLayer.getDisplayDurationUs();

        this.sb_text_play_start.setMax((int)(totalDuration / 1000));
        this.sb_text_play_start.setProgress((int)(this.startTime / 1000));
        this.tv_text_play_start_min.setText(String.valueOf(0));
        // The label is read back from the bar after setProgress, so it shows the value as clamped
        // to the bar's range, in whole units after integer division.
        this.tv_text_play_start_value.setText(String.valueOf(this.sb_text_play_start.getProgress() / 1000));
        this.tv_text_play_start_max.setText(String.valueOf(totalDuration / 1000 / 1000));
        this.sb_text_play_end.setMax((int)(totalDuration / 1000));
        // The second bar holds the display duration rather than an end time, and its value later
        // comes back as duration.
        this.sb_text_play_end.setProgress((int)(this.duration / 1000));
        this.tv_text_play_end_min.setText(String.valueOf(0));
        this.tv_text_play_end_value.setText(String.valueOf(this.sb_text_play_end.getProgress() / 1000));
        this.tv_text_play_end_max.setText(String.valueOf(totalDuration / 1000 / 1000));
    }

    private void initSettingsView(View view) {
        this.tv_text_location = view.findViewById(R.id.tv_text_location);
        this.tv_text_duration = view.findViewById(R.id.tv_text_duration);
        // One shared listener serves the tab headers, the four arrows and the reset button,
        // dispatching on view id.
        this.textOnClickListener = new TextOnClickListener();
        this.tv_text_location.setOnClickListener(textOnClickListener);
        this.tv_text_duration.setOnClickListener(textOnClickListener);

        this.ll_text_location = view.findViewById(R.id.ll_text_location);
        this.ll_text_duration = view.findViewById(R.id.ll_text_duration);
        // Starts with the location header selected; the panels' first visibility comes from the
        // layout, since TextOnClickListener only changes it on a tab click.
        this.tv_text_location.setSelected(true);

        this.ninePositionView = view.findViewById(R.id.ninePositionView);
        this.ninePositionView.setOnClickPosition(new NinePositionView.onClickPosition() {
            @Override
            public void onClickPos(int position) {
                // Grid clicks before setLayerInfo or after dismissal are ignored.
                if (lsoLayer == null)
                    return;
                // Positions run row by row across the 3x3 grid: 0 is top-left, 4 the center and 8
                // bottom-right. Any other value changes nothing.
                switch (position) {
                    case 0:
                        lsoLayer.setPosition(LSOLayerPosition.LEFT_TOP);
                        break;
                    case 1:
                        lsoLayer.setPosition(LSOLayerPosition.TOP);
                        break;
                    case 2:
                        lsoLayer.setPosition(LSOLayerPosition.RIGHT_TOP);
                        break;
                    case 3:
                        lsoLayer.setPosition(LSOLayerPosition.LEFT);
                        break;
                    case 4:
                        lsoLayer.setPosition(LSOLayerPosition.CENTER);
                        break;
                    case 5:
                        lsoLayer.setPosition(LSOLayerPosition.RIGHT);
                        break;
                    case 6:
                        lsoLayer.setPosition(LSOLayerPosition.LEFT_BOTTOM);
                        break;
                    case 7:
                        lsoLayer.setPosition(LSOLayerPosition.BOTTOM);
                        break;
                    case 8:
                        lsoLayer.setPosition(LSOLayerPosition.RIGHT_BOTTOM);
                        break;
                }
            }
        });
        ImageView iv_up = view.findViewById(R.id.iv_text_up_direction);
        ImageView iv_right = view.findViewById(R.id.iv_text_right_direction);
        ImageView iv_down = view.findViewById(R.id.iv_text_down_direction);
        ImageView iv_left = view.findViewById(R.id.iv_text_left_direction);
        TextView btn_reset = view.findViewById(R.id.btn_text_reset);

        iv_up.setOnClickListener(textOnClickListener);
        iv_right.setOnClickListener(textOnClickListener);
        iv_down.setOnClickListener(textOnClickListener);
        iv_left.setOnClickListener(textOnClickListener);
        btn_reset.setOnClickListener(textOnClickListener);

        this.sb_text_play_start = view.findViewById(R.id.sb_text_play_start);
        this.sb_text_play_end = view.findViewById(R.id.sb_text_play_end);
        this.tv_text_play_start_min = view.findViewById(R.id.tv_text_play_start_min);
        this.tv_text_play_start_value = view.findViewById(R.id.tv_text_play_start_value);
        this.tv_text_play_start_max = view.findViewById(R.id.tv_text_play_start_max);
        this.tv_text_play_end_min = view.findViewById(R.id.tv_text_play_end_min);
        this.tv_text_play_end_value = view.findViewById(R.id.tv_text_play_end_value);
        this.tv_text_play_end_max = view.findViewById(R.id.tv_text_play_end_max);

        this.sb_text_play_start.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are recorded, so the programmatic setProgress in setLayerInfo
                // does not overwrite startTime. Progress 3400 stores 3,400,000 and shows 3; the
                // multiply uses a long literal so it cannot overflow int.
                if (fromUser) {
                    startTime = seekBar.getProgress() * 1000L;
                    tv_text_play_start_value.setText(String.valueOf(seekBar.getProgress() / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        this.sb_text_play_end.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same scaling as the start bar, but the result is kept as the display duration;
                // progress 5000 stores 5,000,000.
                if (fromUser) {
                    duration = seekBar.getProgress() * 1000L;
                    tv_text_play_end_value.setText(String.valueOf(seekBar.getProgress() / 1000));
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
        // Only delete and OK dismiss; the reason is read back in onDismissed.
        switch (v.getId()) {
            case R.id.btn_delete:
            case R.id.iv_ok:
                this.clickView = v;
                dismiss();
                break;
        }
    }

    /**
     * Handles the tab headers and the position controls. Each arrow tap moves the layer 3 units,
     * with up lowering Y. Reset returns the layer to the center and clears its rotation.
     */
    private class TextOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Switching tabs only toggles which panel is visible and does not touch the layer.
                case R.id.tv_text_location:
                    tv_text_location.setSelected(true);
                    tv_text_duration.setSelected(false);

                    ll_text_location.setVisibility(View.VISIBLE);
                    ll_text_duration.setVisibility(View.GONE);
                    break;
                case R.id.tv_text_duration:
                    tv_text_location.setSelected(false);
                    tv_text_duration.setSelected(true);

                    ll_text_location.setVisibility(View.GONE);
                    ll_text_duration.setVisibility(View.VISIBLE);
                    break;
                case R.id.iv_text_up_direction:
                    if (lsoLayer != null)
                        lsoLayer.setPosition(lsoLayer.getPositionX(), lsoLayer.getPositionY() - 3);
                    break;
                case R.id.iv_text_right_direction:
                    if (lsoLayer != null)
                        lsoLayer.setPosition(lsoLayer.getPositionX() + 3, lsoLayer.getPositionY());
                    break;
                case R.id.iv_text_down_direction:
                    if (lsoLayer != null)
                        lsoLayer.setPosition(lsoLayer.getPositionX(), lsoLayer.getPositionY() + 3);
                    break;
                case R.id.iv_text_left_direction:
                    if (lsoLayer != null)
                        lsoLayer.setPosition(lsoLayer.getPositionX() - 3, lsoLayer.getPositionY());
                    break;
                case R.id.btn_text_reset:
                    if (lsoLayer != null) {
                        lsoLayer.setPosition(LSOLayerPosition.CENTER);
                        lsoLayer.setRotation(0f);
                    }
                    break;
            }
        }
    }

    /**
     * The listener is called before the bound fields are cleared, since it needs totalLayer,
     * startTime and duration. Deselection and grid clearing run however the dialog closed, so
     * setLayerInfo must be called again before the next show.
     */
    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (this.clickView != null) {
            if (this.clickView.getId() == R.id.btn_delete) {
                if (this.onMenuListener != null) this.onMenuListener.onLayerDelete(totalLayer);
            } else if (this.clickView.getId() == R.id.iv_ok) {
                // isRepeat is always false from this dialog.
                if (this.onMenuListener != null) this.onMenuListener.onDurationChange(totalLayer, startTime, duration, false);
            }
        }

        if (this.lsoLayer != null && lsoLayer.isSelected()) {
            this.lsoLayer.setSelected(false);
        }
        if (this.ninePositionView != null) {
            this.ninePositionView.clearCheck();
        }
        this.clickView = null;
        this.lsoLayer = null;
        this.totalLayer = null;
        this.type = "";
    }

    /**
     * Replaces the listener given to the constructor; a null listener is tolerated because
     * onDismissed checks it before calling.
     */
    public void setOnMenuListener(OnMenuListener onMenuListener) {
        this.onMenuListener = onMenuListener;
    }

    /**
     * Receives the result of the dialog: a delete request, or the edited start time and duration
     * from OK.
     */
    public interface OnMenuListener {

        void onDurationChange(TotalLayer totalLayer, long startTime, long duration, boolean isRepeat);

        void onLayerDelete(TotalLayer totalLayer);
    }
}
