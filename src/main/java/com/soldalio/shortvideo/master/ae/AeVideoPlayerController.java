/*
 * Wraps a play button, seek bar and two time labels around an LSOAexPlayerView that plays an AE
 * module. The controls do nothing until setVideoView supplies the player and module; each public
 * control method returns early while the player is null. setVideoView shows the total time and
 * sizes the player asynchronously. startAEPreview then registers the SDK callbacks, which keep the
 * left label and seek bar in step with playback, rewind on completion and pass each changed image
 * to the OnAexImageSelectListener. changeUI refreshes the play icon after each play, resume or
 * pause.
 */
package com.soldalio.shortvideo.master.ae;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.box.LSOAexModule;
import com.lansosdk.box.OnLanSongSDKCompressListener;
import com.lansosdk.videoeditor.LSOAexPlayerView;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

public class AeVideoPlayerController extends FrameLayout implements View.OnClickListener {
    private String TAG = AeVideoPlayerController.class.getSimpleName();
    private ImageView iv_play;
    private SeekBar seekBar;
    private TextView tv_time_left;
    private TextView tv_time_right;
    private LSOAexPlayerView aexPlayerView;
    private LSOAexModule aexModule;
    private Context mContext;
    private OnAexImageSelectListener onAexImageSelectListener;

    @Override
    public void onClick(View view) {
        int vId = view.getId();
        switch (vId) {
            case R.id.iv_play:
                if (aexPlayerView == null) return;
                // The button toggles with pause and resume only; starting a preview that never ran
                // is left to play.
                if (aexPlayerView.isPlaying()) {
                    pause();
                } else {
                    resume();
                }
                break;
        }
    }

    public AeVideoPlayerController(Context context) {
        super(context);
        init(context);
    }

    public AeVideoPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AeVideoPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setVideoView(LSOAexPlayerView aexPlayerView, LSOAexModule aexModule) {
        this.aexPlayerView = aexPlayerView;
        this.aexModule = aexModule;

        // Durations come in microseconds. Dividing by 1000 twice logs whole seconds, so 15,500,000
        // becomes 15, and dividing once gives the milliseconds for the label, 15500.
        DLog.d(TAG, "duration=" + aexModule.getDurationUs() / 1000 / 1000 + "秒");
        tv_time_right.setText(DateUtils.parseVideoTime(aexModule.getDurationUs() / 1000));
        tv_time_left.setText(DateUtils.parseVideoTime(0));

        // startAEPreview runs only in the size callback, after the player has taken the module's
        // width and height; any exception from it is printed and swallowed.
        this.aexPlayerView.setAexPlayerViewSizeAsync(aexModule.getWith(), aexModule.getHeight(), () -> {
            try {
                startAEPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void setOnAexImageSelectListener(OnAexImageSelectListener onAexImageSelectListener) {
        this.onAexImageSelectListener = onAexImageSelectListener;
    }

    private void startAEPreview() throws Exception {
        //防止重复初始化 [已经有一个在运行了, 返回]
        if (aexPlayerView.isRunning()) {
            DLog.e(TAG, "------- 已经有一个在运行了, 返回====>: ");
            return;
        }
        //set resource.
        aexPlayerView.addAeModule(aexModule);

        //监听素材位的变化.
        aexPlayerView.setOnAexImageChangedListener((index, aexImage) -> {
            DLog.d(TAG, "素材播放进度: " + index);
            if (onAexImageSelectListener != null) {
                onAexImageSelectListener.onSelect(aexImage);
            }
        });
        aexPlayerView.setOnLanSongSDKTimeChangedListener((ptsUs, percent) -> {
            DLog.d(TAG, "视频播放进度: " + percent + "%");
            // ptsUs is in microseconds; the seek bar takes the callback's percent directly because
            // its max is 100.
            tv_time_left.setText(DateUtils.parseVideoTime(ptsUs / 1000));
            seekBar.setProgress(percent);
        });
        aexPlayerView.setOnLanSongSDKPlayCompletedListener(() -> {
            DLog.d(TAG, "视频播放完成");
            // The icon is refreshed first so it shows play, then the position, label and bar are
            // rewound so the next tap resumes from the start.
            changeUI();
            aexPlayerView.seekToTimeUs(0);
            tv_time_left.setText(DateUtils.parseVideoTime(0));
            seekBar.setProgress(0);
        });
        aexPlayerView.setOnLanSongSDKErrorListener(errorCode -> {
            aexPlayerView.release();
            DLog.d(TAG, "播放错误: " + errorCode);
        });
        aexPlayerView.setOnLanSongSDKCompressListener(new OnLanSongSDKCompressListener() {
            @Override
            public void onCompressProgress(int percent, int index, int total) {
                // This cast requires the context given to the constructor to be an Activity,
                // otherwise it throws ClassCastException.
                ZZProgressDialog.showMessage((Activity) mContext, "正在准备素材: " + percent + "% index:" + index + "/" + total);
            }

            @Override
            public void onCompressCompleted() {
                ZZProgressDialog.releaseDialog();
            }
        });
        // 启用或禁用缩放平移手势.
        aexPlayerView.setDisableTouchAdjust(false);
        // Playback starts here only when the layout is valid; otherwise nothing starts until play
        // is called.
        if (aexPlayerView.isLayoutValid()) {
            play();
        }
    }

    public void init(Context context) {
        mContext = context;
        View.inflate(context, getLayoutId(), this);
        iv_play = findViewById(R.id.iv_play);
        seekBar = findViewById(R.id.seekBar);
        // A max of 100 lets the bar hold a whole percent of the duration, matching the percent
        // from the time-change callback.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && aexPlayerView != null) {
                    // 根据进度百分比 (0-1.0) 计算对应的时间位置
                    float percent = seekBar.getProgress() / 100f;
                    // For example, progress 40 on a 10,000,000 µs video gives percent 0.4 and
                    // position 4,000,000 µs.
                    long position = (long) (aexPlayerView.getDurationUs() * percent);
                    DLog.d(TAG, "percent= " + percent + ",position=" + position);
                    // Seeks only while paused; onStartTrackingTouch pauses first, so a drag seeks
                    // at each step, while progress set from code is filtered out by fromUser.
                    if (!aexPlayerView.isPlaying()) {
                        seekTo(position);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        tv_time_left = findViewById(R.id.tv_time_left);
        tv_time_right = findViewById(R.id.tv_time_right);
        iv_play.setOnClickListener(this);
        // aexPlayerView is still null at this point, so this call returns without setting an icon.
        changeUI();
    }

    private void changeUI() {
        if (aexPlayerView == null) return;
        if (aexPlayerView.isPlaying()) {
            iv_play.setImageResource(R.drawable.ic_pause_white_small);
        } else {
            iv_play.setImageResource(R.drawable.ic_play_white_small);
        }
    }

    public void play() {
        if (aexPlayerView == null) return;
        if (!aexPlayerView.isPlaying()) {
            aexPlayerView.startPreview();
        }
        changeUI();
    }

    public void resume() {
        DLog.d(TAG, "resume");
        if (aexPlayerView == null) return;
        if (!aexPlayerView.isPlaying()) {
            aexPlayerView.resume();
        }
        changeUI();
    }

    public void pause() {
        DLog.d(TAG, "pause");
        if (aexPlayerView == null) return;
        if (aexPlayerView.isPlaying()) {
            aexPlayerView.pause();
        }
        changeUI();
    }

    public void release() {
        DLog.d(TAG, "release");
        if (aexPlayerView == null) return;
        // Only releases the player; the field stays set, so later calls still reach the released
        // view.
        aexPlayerView.release();
    }

    public void seekTo(long position) {
        if (aexPlayerView == null) return;
        aexPlayerView.seekToTimeUs(position);
    }

    public int getLayoutId() {
        return R.layout.layout_ae_video_controller;
    }

    public interface OnAexImageSelectListener {
        void onSelect(LSOAexImage aexImage);
    }
}
