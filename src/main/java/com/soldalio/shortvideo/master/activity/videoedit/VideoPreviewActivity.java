/*
 * Shows one video file through a player with no on-screen controls and lets the user keep or
 * discard it. The file arrives through one of two start helpers: a plain path, which is saved in
 * place, or a temporary path plus a target, which is copied to the target on a background thread
 * and then deleted. The back arrow and the system back button both open the same dialog. Its left
 * button deletes the file, and its right button runs the same save path as the done button. The
 * lifecycle callbacks pause, resume and release the player according to its current state.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.gsyvideo.NoControllerViewPlayer;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.dialog.TipsDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 *  视频编辑中的预览界面
 */

public class VideoPreviewActivity extends BaseFragmentActivity {
    /**
     * Path being played. It is taken from the "videoPath" extra, or from "tempPath" when that
     * extra is empty or missing.
     */
    private String videoPath;
    /**
     * Copy destination. When it is empty or null, saving registers and scans the file at videoPath
     * where it already is.
     */
    private String targetPath;
    private NoControllerViewPlayer noControllerViewPlayer;
    private TextView btn_done;
    /**
     * A new dialog is created for each saving copy, and it is dismissed on the UI thread when the
     * copy ends.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);
        //沉浸式状态栏
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频预览");
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow does not close the screen directly, so the user is always asked
                // whether to save.
                showTipsDialog();
            }
        });
        //初始化播放器
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
    }

    /**
     * 实现View和事件
     */
    @Override
    public void initViewAndEvent() {
        // The first start helper sets only "videoPath" and the second sets "tempPath", so exactly
        // one of the two is normally filled.
        videoPath = getIntent().getStringExtra("videoPath");
        if (TextUtils.isEmpty(videoPath)) {
            videoPath = getIntent().getStringExtra("tempPath");
        }
        targetPath = getIntent().getStringExtra("targetPath");
        DLog.d(TAG, "videoPath: " + videoPath);
        DLog.d(TAG, "targetPath: " + targetPath);
        btn_done = findViewById(R.id.btn_done);
        btn_done.setText("保存");
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVideo();
            }
        });
        noControllerViewPlayer = findViewById(R.id.gsyVideoController);
        //设置播放URL
        noControllerViewPlayer.setUp(videoPath, true, "");
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Glide draws a frame of the local video file into the thumbnail that the player shows
        // before playback starts.
        Glide.with(mContext).load(new File(videoPath)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(imageView);
        noControllerViewPlayer.setThumbImageView(imageView);

        //开始播放
        noControllerViewPlayer.startPlayLogic();
    }

    private void saveVideo() {
        // With no target there is nothing to copy, so the file is registered, scanned and the
        // screen closes at once, all on the UI thread.
        if (TextUtils.isEmpty(targetPath)) {
            VideoCacheUtils.addVideoPath(mContext, videoPath);
            // The media scanner broadcast makes the file visible to gallery apps.
            mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(videoPath))));
            ToastUtils.show(mContext, "视频已保存到相册");
            finish();
        } else {
            // The dialog cannot be cancelled, so the user cannot interact with the screen while
            // the copy runs.
            progressDialog = new ProgressDialog(mContext);
            progressDialog.setMessage("视频保存中");
            progressDialog.setCancelable(false);
            progressDialog.show();
            //复制
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    try {
                        FileUtils.copyFile(new File(videoPath), new File(targetPath));
                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(targetPath))));
                        VideoCacheUtils.addVideoPath(mContext, targetPath);
                        // success is set before the temporary file is deleted, so the message
                        // shown depends on the copy and registration, not on the deletion.
                        success = true;
                        //删除临时文件
                        FileUtils.deleteFileByPath(videoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final boolean finalSuccess = success;
                    // The dialog and the toasts touch views, so they are posted back to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            if (finalSuccess) {
                                ToastUtils.show(mContext, "视频已保存到相册");
                                finish();
                            } else {
                                // On failure the screen stays open, so the user can press save
                                // again.
                                ToastUtils.show(mContext, "视频保存失败");
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void showTipsDialog() {
        TipsDialog dialog = new TipsDialog(mContext, new OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                // Discarding deletes whatever file videoPath names. With the plain-path helper,
                // that is the file that was passed in.
                FileUtils.deleteFileByPath(videoPath);
                finish();
            }

            @Override
            public void onRightButtonClick() {
                saveVideo();
            }
        });
        dialog.setLeftButtonName("不保存");
        dialog.setRightButtonName("保存");
        dialog.setMessage("视频还未保存，是否保存视频再退出？");
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (noControllerViewPlayer != null) {
            int currentState = noControllerViewPlayer.getCurrentState();
            // The player is resumed only if it is paused, so a player that never started or has
            // finished is left alone.
            if (currentState == GSYVideoPlayer.CURRENT_STATE_PAUSE) {
                noControllerViewPlayer.onVideoResume();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (noControllerViewPlayer != null) {
            int currentState = noControllerViewPlayer.getCurrentState();
            if (currentState == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
                noControllerViewPlayer.onVideoPause();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (noControllerViewPlayer != null) {
            noControllerViewPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        showTipsDialog();
    }

    /**
     * Used after an edit: tempVideoPath is the file to play, and targetPath is where saving copies
     * it.
     */
    public static void start(Context context, String tempVideoPath, String targetPath) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("tempPath", tempVideoPath);
        intent.putExtra("targetPath", targetPath);
        context.startActivity(intent);
    }

    /**
     * Used when no copy is needed. Saving keeps videoPath where it is.
     */
    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("videoPath", videoPath);
        context.startActivity(intent);
    }

}
