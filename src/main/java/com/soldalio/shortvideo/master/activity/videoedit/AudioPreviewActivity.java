/*
 * Plays an extracted audio file from its temporary path and lets the user keep it at a target path
 * or discard it. start passes both paths as extras. The player uses tempPath only, while
 * targetPath supplies the shown name and the copy destination. Back, from the title-bar icon or
 * the system key, always opens the tips dialog. Its buttons either delete the temporary file and
 * close, or run the same saveAudio as the Save button. Lifecycle callbacks pause and resume the
 * player and release it on destroy.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.gsyvideo.CustomAudioPlayer;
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
 * 提取音频后的试听界面：保存时把临时文件复制到目标路径，返回时询问是否保存
 */
public class AudioPreviewActivity extends BaseFragmentActivity {
    private String tempPath;
    private String targetPath;
    private CustomAudioPlayer audioPlayer;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_preview);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "音频预览");
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipsDialog();
            }
        });
        // Chooses the Ijk engine through a static factory setting, so it applies to every player
        // created afterwards, not only this screen's.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
    }

    @Override
    public void initViewAndEvent() {
        tempPath = getIntent().getStringExtra("tempPath");
        targetPath = getIntent().getStringExtra("targetPath");
        DLog.d(TAG, "tempPath: " + tempPath + ", targetPath: " + targetPath);
        TextView btn_done = findViewById(R.id.btn_done);
        btn_done.setText("保存");
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAudio();
            }
        });
        ((TextView) findViewById(R.id.tv_audio_name)).setText(new File(targetPath).getName());
        audioPlayer = findViewById(R.id.audio_player);
        audioPlayer.setUp(tempPath, true, "");
        // Playback of the temporary file starts as soon as the screen is set up.
        audioPlayer.startPlayLogic();
    }

    /**
     * 先复制再扫描，成功后才删除临时文件；复制失败时临时文件保留，可以重试
     */
    private void saveAudio() {
        // Playback is paused for the save. On success the file it was playing is deleted.
        audioPlayer.onVideoPause();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("音频保存中");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The copy runs on a worker thread. The outcome returns through runOnUiThread, because the
        // dialog and toasts are touched there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    FileUtils.copyFile(new File(tempPath), new File(targetPath));
                    // The media-scan broadcast for the new file makes it show up in media
                    // listings.
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(targetPath))));
                    // success is set only after the copy and the broadcast returned without an
                    // IOException. Deleting the temporary file happens after that.
                    success = true;
                    FileUtils.deleteFileByPath(tempPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An effectively final copy is needed for the inner Runnable to read the result.
                final boolean finalSuccess = success;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (finalSuccess) {
                            ToastUtils.show(mContext, "音频已保存到" + targetPath);
                            finish();
                        } else {
                            // The screen stays open, so Save can be tapped again.
                            ToastUtils.show(mContext, "音频保存失败");
                        }
                    }
                });
            }
        }).start();
    }

    private void showTipsDialog() {
        TipsDialog dialog = new TipsDialog(mContext, new OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
                // Discarding deletes the extracted file before closing, so nothing is left behind
                // at tempPath.
                FileUtils.deleteFileByPath(tempPath);
                finish();
            }

            @Override
            public void onRightButtonClick() {
                // The screen closes only if the copy succeeds. On failure the dialog is gone and
                // the screen remains.
                saveAudio();
            }
        });
        dialog.setLeftButtonName("不保存");
        dialog.setRightButtonName("保存");
        dialog.setMessage("音频还未保存，是否保存音频再退出？");
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only a paused player is resumed. One that never started or has completed is left alone.
        if (audioPlayer != null && audioPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PAUSE) {
            audioPlayer.onVideoResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while playing, so other states are not disturbed.
        if (audioPlayer != null && audioPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
            audioPlayer.onVideoPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null) {
            // The null check covers a destroy that happens before the player view was found.
            audioPlayer.release();
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system back never closes the screen by itself. Leaving needs a
        // choice in the dialog.
        showTipsDialog();
    }

    /**
     * @param tempPath   提取出的临时音频
     * @param targetPath 保存位置
     */
    public static void start(Context context, String tempPath, String targetPath) {
        Intent intent = new Intent(context, AudioPreviewActivity.class);
        intent.putExtra("tempPath", tempPath);
        intent.putExtra("targetPath", targetPath);
        context.startActivity(intent);
    }
}
