/*
 * Shows one video template with a preview player, its description and a button that either opens
 * media selection for the template or fetches the template's files first. For a VIP template, a
 * user who is not logged in goes to login and a logged-in non-VIP user goes to the VIP page before
 * anything else. When the template's config cannot be loaded, the button downloads a zip named
 * from the MD5 of the source URL. It unpacks the zip on a worker thread into a folder with the
 * same hash, then re-checks the config to update the button. The player is sized after the first
 * layout pass.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.ae.AeConfigUtils;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.gsyvideo.SimpleControllerViewPlayer;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;
import com.zz.utils.ZipUtils;

import java.io.File;
import java.io.IOException;

public class TemplateVideoDetailActivity extends BaseFragmentActivity {
    private VideoTemplateInfo videoTemplateInfo;
    private TextView tv_desc;
    private TextView btn_make;
    private SimpleControllerViewPlayer videoPlayer;
    private ViewGroup rl_bg;
    /**
     * Result of the last config check; it decides whether the button starts making or downloading.
     */
    private boolean configInit;
    private DownloadUtils downloadUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_video_detail);
    }

    @Override
    public void initViewAndEvent() {
        // The template comes from the intent extra written by start().
        videoTemplateInfo = (VideoTemplateInfo) getIntent().getSerializableExtra("info");
        BannerUtils.setTitle(mActivity, videoTemplateInfo.title, true);
        tv_desc = findViewById(R.id.tv_desc);
        if (!TextUtils.isEmpty(videoTemplateInfo.description)) {
            tv_desc.setText(videoTemplateInfo.description);
        }
        btn_make = findViewById(R.id.btn_make);
        btn_make.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks login first, then VIP status; templates without the vip flag skip both
                // checks.
                if (videoTemplateInfo.vip) {
                    if (MyApplication.getInstance().getUserInfo().isLogin) {
                        if (!MyApplication.getInstance().getUserInfo().isVip) {
                            startActivity(new Intent(mContext, VipActivity.class));
                            return;
                        }
                    } else {
                        startActivity(new Intent(mContext, LoginActivity.class));
                        return;
                    }
                }
                if (configInit) {
                    AEVideoSelectActivity.start(mContext, videoTemplateInfo);
                } else {
                    downloadSource();
                }
            }
        });
        initTemplateConfig();

        videoPlayer = findViewById(R.id.video_player);
        rl_bg = findViewById(R.id.rl_bg);
        // Sizing needs the container's measured size, so it waits for the first layout pass and
        // removes the listener at once so that it runs only once.
        rl_bg.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rl_bg.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initVideo();
            }
        });
    }

    /**
     * Runs on first display, after a download failure and after an unpack, and each time
     * re-enables the button that downloadSource disabled.
     */
    private void initTemplateConfig() {
        configInit = AeConfigUtils.initAeConfig(mContext, videoTemplateInfo);
        if (configInit) {
            btn_make.setText("制作同款");
        } else {
            btn_make.setText("下载模版");
        }
        btn_make.setEnabled(true);
    }

    private void initVideo() {
        initVideoSize();
        videoPlayer.setUp(videoTemplateInfo.video_url, true, "");
        //增加封面
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The cover image is shown in the player before playback starts.
        Glide.with(mContext).load(videoTemplateInfo.thumb).into(imageView);
        videoPlayer.setThumbImageView(imageView);
        videoPlayer.setLooping(false);

        //是否可以滑动调整
        videoPlayer.setIsTouchWiget(true);
        videoPlayer.setIsTouchWigetFull(true);

    }

    private void initVideoSize() {
        long width;
        long height;
        long duration;
        long rotation;
        // Only local files are probed for metadata; an empty or http URL falls back to a 720x1280
        // portrait size with no rotation.
        if (!TextUtils.isEmpty(videoTemplateInfo.video_url) && !videoTemplateInfo.video_url.startsWith("http")) {
            MediaMetadataRetriever retr = new MediaMetadataRetriever();
            try {
                retr.setDataSource(videoTemplateInfo.video_url);
                height = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                width = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                rotation = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                duration = Long.parseLong(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } finally {
                try {
                    retr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            height = 1280;
            width = 720;
            rotation = 0;
            duration = 0;
        }

        DLog.d(TAG, "width: " + width + "|height: " + height + "|rotation: " + rotation + "|duration:" + duration);

        // Same fitting rule as the trim screen. For example, the 720x1280 default in a 1080x1600
        // view is smaller in both dimensions, so the width becomes 1080 and the height 1920. That
        // is over 1600, so the height is capped at 1600 and the width becomes 1600 * 0.5625 = 900.
        ViewGroup.LayoutParams params = videoPlayer.getLayoutParams();
        float aspectRatio = 1.0f * width / height;
        int pHeight = videoPlayer.getHeight();
        int pWidth = videoPlayer.getWidth();

        // 不旋转
        if (rotation == 0 || rotation == 180) {
            if (width < pWidth && height < pHeight) {
                params.width = (int) Math.max(pWidth, width);
            } else {
                params.width = (int) Math.min(pWidth, width);
            }
            params.height = (int) (params.width / aspectRatio);
            // 最大高度限制：当视频的高度大于预览view 的高度
            if (params.height > pHeight) {
                params.height = pHeight;
                params.width = (int) (params.height * aspectRatio);
            }
        }
        // 旋转
        else if (rotation != 180.0) {
            params.height = pHeight;
            params.width = (int) (params.height / aspectRatio);
        }

        videoPlayer.setLayoutParams(params);
        DLog.d(TAG, "播放器大小: " + params.width + "x" + params.height);
    }

    private void downloadSource() {
        // The button stays disabled during the download so a second tap cannot start another.
        btn_make.setEnabled(false);
        btn_make.setText("下载中：0%");
        downloadUtils = new DownloadUtils(mContext);
        downloadUtils.setSavePath(Constants.AE_PATH);
        // The zip name and the later folder name both use the MD5 of the source URL, so one
        // template maps to one file and one folder.
        downloadUtils.setFileName(HASH.md5(videoTemplateInfo.source_url) + ".zip");
        downloadUtils.setDownloadListener(new DownloadUtils.DownloadListener() {
            @Override
            public void onError() {
                ToastUtils.show(mContext, "下载失败");
                // Restores the label for the current config state and re-enables the button.
                initTemplateConfig();
            }

            @Override
            public void progress(int progress) {
                btn_make.setText("下载中：" + progress + "%");
            }

            @Override
            public void onDownloaded(String url) {
                btn_make.setText("模版解析中");
                // The value passed to this callback is used as the path of the saved zip.
                unzipSource(url);
            }

            @Override
            public void onCancel() {

            }
        });
        downloadUtils.setDownloadurl(videoTemplateInfo.source_url);
        try {
            downloadUtils.startDownload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unzipSource(final String zipPath) {
        // Unpacking runs off the UI thread, and the config check then runs on the UI thread
        // whether or not the unpack threw.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String unzipPath = new File(Constants.AE_PATH, HASH.md5(videoTemplateInfo.source_url)).getAbsolutePath();
                    FileUtils.createMediaFolder(unzipPath);
                    ZipUtils.upZipFile(new File(zipPath), unzipPath);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initTemplateConfig();
                    }
                });
            }
        }).start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pauses and releases the player, then cancels a download that may still be running.
        if (videoPlayer != null) {
            videoPlayer.onVideoPause();
            videoPlayer.release();
        }
        if (downloadUtils != null) {
            downloadUtils.cancel();
        }
    }

    public static void start(Context context, VideoTemplateInfo videoTemplateInfo) {
        Intent intent = new Intent(context, TemplateVideoDetailActivity.class);
        intent.putExtra("info", videoTemplateInfo);
        context.startActivity(intent);
    }
}
