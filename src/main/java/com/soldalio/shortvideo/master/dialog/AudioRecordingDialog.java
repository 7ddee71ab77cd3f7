/*
 * Records a voice-over while the user holds a button, with the composition preview playing
 * underneath. A long press starts LSOAudioRecorder, enlarges the button, starts a once-per-second
 * Handler tick for the elapsed-time label, and notes the preview's current time as the clip's
 * start. Lifting the finger stops recording, keeps the returned file path and pauses the preview.
 * On dismissal, OK hands the path and start time to OnAudioAddListener. Every dismissal then
 * releases the recorder and resets the state, and onShow creates a fresh recorder for the next
 * use.
 */
package com.soldalio.shortvideo.master.dialog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.lansosdk.box.LSOAudioRecorder;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DateUtils;

/**
 * 录音弹窗
 */
public class AudioRecordingDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Gates both the timer's self-rescheduling and the touch-up handler, so a release without an
     * active recording does nothing.
     */
    private boolean recording = false;
    private LSOAudioRecorder lsoAudioRecorder;
    private String audioPath;
    /**
     * Composition time in microseconds at which recording began.
     */
    private long startTime;
    private OnAudioAddListener onAudioAddListener;
    /**
     * The button that closed the dialog, read in onDismissed to decide whether to deliver the
     * recording.
     */
    private View view;
    private TextView tv_audio_recording;
    private ImageView iv_audio_recording;

    /**
     * Elapsed recording time in milliseconds, advanced by 1000 per tick.
     */
    private int time = 0;

    public AudioRecordingDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.transparent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null)
                rootView.setFitsSystemWindows(false);
        }
    }

    /**
     * Message 1 is the timer tick. Each tick adds one second and, while recording, reschedules
     * itself; for example, after three ticks time is 3000. Removing pending messages before
     * sending keeps exactly one tick chain alive.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1){
                time += 1000;
                if (tv_audio_recording != null){
                    tv_audio_recording.setText(DateUtils.parseCountDown(time));
                    if (recording){
                        mHandler.removeMessages(1);
                        mHandler.sendEmptyMessageDelayed(1,1000);
                    }
                }
            }
        }
    };

    public void setOnAudioAddListener(OnAudioAddListener onAudioAddListener) {
        this.onAudioAddListener = onAudioAddListener;
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_audio_recording, null);
        View iv_close = view.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        View iv_ok = view.findViewById(R.id.iv_ok);
        iv_ok.setOnClickListener(this);
        tv_audio_recording = view.findViewById(R.id.tv_audio_recording);
        iv_audio_recording = view.findViewById(R.id.iv_audio_recording);

        lsoAudioRecorder = new LSOAudioRecorder();

        // Enlarges the button to 1.3x over 300 ms when recording starts, and reverse() shrinks it
        // back on release.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 1.3f).setDuration(300);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                iv_audio_recording.setScaleX((Float) animation.getAnimatedValue());
                iv_audio_recording.setScaleY((Float) animation.getAnimatedValue());
            }
        });

        iv_audio_recording.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only one recording is allowed per session: once a path exists, further long
                // presses are ignored until onDismissed clears it.
                if (!TextUtils.isEmpty(audioPath)) {
                    // a recording already exists; ignore
                } else if (lsoAudioRecorder == null) {
                    ToastUtils.show(mContext, "开启录音失败");
                } else {
                    try {
                        lsoAudioRecorder.start();
                    } catch (Exception e) {
                        ToastUtils.show(mContext, "开启录音失败");
                        // Returns without setting recording, so the touch-up handler will not try
                        // to stop a recorder that never started.
                        return true;
                    }
                    recording = true;
                    valueAnimator.start();
                    mHandler.removeMessages(1);
                    mHandler.sendEmptyMessageDelayed(1,1000);
                    // Captured before playback resumes, so the clip is placed where the preview
                    // was when recording began.
                    startTime = ((VideoEditActivity) mContext).getCompositionView().getCurrentTimeUs();
                    ((VideoEditActivity) mContext).getCompositionViewController().play();
                }
                return true;
            }
        });

        iv_audio_recording.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the view keep its own touch handling, which is what detects
                // the long press.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP && recording) {
                    recording = false;
                    mHandler.removeMessages(1);
                    valueAnimator.reverse();
                    // The recording ends when the finger lifts. The path returned by stop is what
                    // OK later delivers.
                    audioPath = lsoAudioRecorder.stop();
                    ((VideoEditActivity) mContext).getCompositionViewController().pause();
                }
                return false;
            }
        });
        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();
        ((VideoEditActivity) mContext).getCompositionViewController().pause();
        // The previous recorder was released in onDismissed, so each showing needs a new one.
        lsoAudioRecorder = new LSOAudioRecorder();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_close:
            case R.id.iv_ok:
                this.view = view;
                dismiss();
                break;
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // The recording is delivered only when OK closed the dialog and a path exists; close drops
        // it.
        if (view != null) {
            if (view.getId() == R.id.iv_ok) {
                //添加录音
                if (!TextUtils.isEmpty(audioPath))
                    onAudioAddListener.onAudioAdd(audioPath, startTime);
            }
        }
        // Stops a recording still in progress, such as when the dialog closes while the button is
        // held, before the recorder is released.
        if (lsoAudioRecorder.isRecording()){
            lsoAudioRecorder.stop();
        }
        lsoAudioRecorder.release();
        tv_audio_recording.setText("长按录音");
        recording = false;
        audioPath = null;
        startTime = 0;
        time = 0;
        mHandler.removeMessages(1);
        view = null;
    }

    public interface OnAudioAddListener {
        /**
         * startTime is the composition time in microseconds at which recording started.
         */
        void onAudioAdd(String audioPath, long startTime);
    }
}
