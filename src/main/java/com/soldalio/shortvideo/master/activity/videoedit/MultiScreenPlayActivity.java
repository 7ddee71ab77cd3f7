/*
 * Plays two videos from the pathList extra side by side and exports them as one side-by-side
 * video. initViewAndEvent requires at least two paths and starts both players looping, with the
 * right one muted. Lifecycle callbacks pause, resume and stop both players together. exportVideo
 * pauses playback and takes the lower of the two heights, rounded down to even. It hands both
 * paths and that height to FFmpeg, whose callbacks drive a progress dialog and open the preview on
 * success.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.coder.ffmpeg.call.IFFmpegCallBack;
import com.coder.ffmpeg.jni.FFmpegCommand;
import com.coder.ffmpeg.utils.FFmpegUtils;
import com.lansosdk.box.LSOVideoAsset;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;

import java.util.ArrayList;

/**
 * 多屏播放 - the two picked videos play side by side, and are exported side by side at the lower
 * of their heights, with the first video's sound.
 */
public class MultiScreenPlayActivity extends BaseFragmentActivity {
    /**
     * Only the first two paths are used. Any further ones are ignored.
     */
    private ArrayList<String> mPathList;
    private VideoView video_left, video_right;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_screen_play);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "多屏播放");
    }

    @Override
    public void initViewAndEvent() {
        TextView btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        btn_export.setOnClickListener(v -> exportVideo());

        mPathList = getIntent().getStringArrayListExtra("pathList");
        // With fewer than two paths the screen closes and the players are never assigned. The null
        // checks in the lifecycle methods rely on this.
        if (mPathList == null || mPathList.size() < 2) {
            ToastUtils.show(mContext, "请选择两个视频");
            finish();
            return;
        }
        video_left = findViewById(R.id.video_left);
        video_right = findViewById(R.id.video_right);
        play(video_left, mPathList.get(0), false);
        play(video_right, mPathList.get(1), true);
    }

    /** Loops the video; the right one is silent, as in the export. */
    private void play(VideoView videoView, String path, boolean mute) {
        videoView.setVideoPath(path);
        // The listener runs once the media is ready, the point at which looping and volume can be
        // set on the MediaPlayer.
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            if (mute) {
                mp.setVolume(0f, 0f);
            }
        });
        // Asking VideoView to start before it is prepared is allowed. Playback begins once
        // preparation finishes.
        videoView.start();
    }

    /** Displayed height of the video, 1280 when it cannot be read. */
    private static int videoHeight(String path) {
        try {
            LSOVideoAsset videoAsset = new LSOVideoAsset(path);
            // A zero height is treated as unreadable, like an exception.
            if (videoAsset.getHeight() != 0) {
                return videoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback height used for the comparison in exportVideo.
        return 1280;
    }

    private void exportVideo() {
        video_left.pause();
        video_right.pause();
        // E.g. heights of 1080 and 719 give min 719, which is rounded down to 718.
        int height = Math.min(videoHeight(mPathList.get(0)), videoHeight(mPathList.get(1))) / 2 * 2;
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("合成中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String tempPath = Constants.getVideoTempPath();
        String[] cmd = FFmpegUtils.hstackVideo(mPathList.get(0), mPathList.get(1), height, tempPath);
        // The stand-in runner reports on the main thread.
        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "exportVideo onStart");
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setMessage("合成中：" + progress + "%");
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                // The output goes to the preview screen together with the final save path.
                finish();
                VideoPreviewActivity.start(mContext, tempPath, Constants.getCameraTargetPath());
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "exportVideo onError: " + throwable.getMessage());
                progressDialog.dismiss();
                // Both players stay paused after a failure until the screen is resumed again.
                ToastUtils.show(mContext, "合成失败，请重试");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both players are assigned together, so checking the left one covers the right one too.
        if (video_left != null) {
            video_left.start();
            video_right.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (video_left != null) {
            video_left.pause();
            video_right.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (video_left != null) {
            // Stops both players when the screen is destroyed.
            video_left.stopPlayback();
            video_right.stopPlayback();
        }
    }
}
