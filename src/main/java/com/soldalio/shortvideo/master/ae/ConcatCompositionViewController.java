/*
 * Provides a play button, seek bar and time labels for an LSOConcatCompositionView, driven by its
 * owner rather than by player callbacks. The owner passes the view in through setVideoView and
 * pushes total time, current time and progress through the setters. The seek bar is disabled, so
 * it only displays progress. Control methods return early until a view is set.
 */
package com.soldalio.shortvideo.master.ae;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

public class ConcatCompositionViewController extends FrameLayout implements View.OnClickListener {
    private String TAG = AeVideoPlayerController.class.getSimpleName();

    private ImageView iv_play;
    private SeekBar seekBar;
    private TextView tv_time_left;
    private TextView tv_time_right;
    private PlayClickListener playClickListener;

    private LSOConcatCompositionView compositionView;
    private Context mContext;

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        switch (vId) {
            case R.id.iv_play:
                if (compositionView == null) return;
                if (compositionView.isPlaying()) {
                    pause();
                } else {
                    // The listener is told before playback starts. resume runs first, and play
                    // then calls startPreview only if the view still reports that it is not
                    // playing.
                    if(playClickListener!=null){
                        playClickListener.onPlayClick();
                    }
                    resume();
                    play();
                }
                break;
        }
    }

    public ConcatCompositionViewController(Context context) {
        super(context);
        init(context);
    }

    public ConcatCompositionViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConcatCompositionViewController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        mContext = context;
        View.inflate(context, getLayoutId(), this);
        iv_play = findViewById(R.id.iv_play);
        seekBar = findViewById(R.id.seekBar);
        seekBar.setMax(100);
        // Disabled because no change listener is attached; progress arrives only through
        // seekTo(int).
        seekBar.setEnabled(false);
        tv_time_left = findViewById(R.id.tv_time_left);
        tv_time_right = findViewById(R.id.tv_time_right);
        iv_play.setOnClickListener(this);
        // No view is set yet, so this returns without changing the icon.
        changeUI();
    }

    public void setVideoView(LSOConcatCompositionView compositionView) {
        this.compositionView = compositionView;
    }

    public void setTotalDurationMs(long totalDuration) {
        // The argument is divided by 1000 before formatting, so 8,000,000 becomes 8000, the same
        // scaling the AE controller applies to microsecond durations.
        tv_time_right.setText(DateUtils.parseVideoTime(totalDuration / 1000));
    }

    public void setCurrentDurationMs(long currentDuration) {
        tv_time_left.setText(DateUtils.parseVideoTime(currentDuration / 1000));
    }

    /**
     * The int overload only moves the bar to a percent of max 100. A long argument picks
     * seekTo(long), which seeks the view, so a literal call like seekTo(50) never seeks playback.
     */
    public void seekTo(int percent) {
        seekBar.setProgress(percent);
    }

    public void changeUI() {
        if (compositionView == null) return;
        if (compositionView.isPlaying()) {
            iv_play.setImageResource(R.drawable.ic_pause_white_small);
        } else {
            iv_play.setImageResource(R.drawable.ic_play_white_small);
        }
    }

    public void play() {
        if (compositionView == null) return;
        if (!compositionView.isPlaying()) {
            compositionView.startPreview();
        }
        changeUI();
    }

    public void resume() {
        DLog.d(TAG, "resume");
        if (compositionView == null) return;
        if (!compositionView.isPlaying()) {
            compositionView.resume();
        }
        changeUI();
    }

    public void pause() {
        DLog.d(TAG, "pause");
        if (compositionView == null) return;
        if (compositionView.isPlaying()) {
            compositionView.pause();
        }
        changeUI();
    }

    public void release() {
        DLog.d(TAG, "release");
        if (compositionView == null) return;
        // Calls release and then cancel on the view, in that order; the field stays set
        // afterwards.
        compositionView.release();
        compositionView.cancel();
    }

    public void seekTo(long position) {
        if (compositionView == null) return;
        compositionView.seekToTimeUs(position);
    }

    public int getLayoutId() {
        return R.layout.layout_composition_view_controller;
    }

    public void setPlayClickListener(PlayClickListener playClickListener) {
        this.playClickListener = playClickListener;
    }
    public interface PlayClickListener{
        void onPlayClick();
    }
}
