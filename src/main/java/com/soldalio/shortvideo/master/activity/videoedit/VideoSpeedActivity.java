/*
 * Changes the playback speed of one video, previews it, and exports the result. The screen reads
 * the "path" extra and the video's size, then asks the composition view for that size. Only when
 * the size is ready are the CompositionManager, the video layer and the playback listeners
 * created, so compositionManager is null until then. The seek bar turns its progress into a speed
 * and applies it to the current layer when the user lets go. Playback time and the horizontal
 * scroll of the thumbnail strip drive each other through mTotalDurationMs and mVideoTotalWidth.
 * Export uses the same size and hands the output file to VideoPreviewActivity together with a
 * camera target path.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.VideoBitmapAdapter;
import com.soldalio.shortvideo.master.ae.ConcatCompositionViewController;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.LoadingUtil;
import com.soldalio.shortvideo.master.view.ObservableHorizontalScrollView;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKBeforeRenderFrameListener;
import com.lansosdk.box.OnLanSongSDKCompDurationChangedListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.OnCompositionSizeReadyListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.MeasureUtil;
import com.zz.ui.utils.ViewCalculateUtils;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.DPUtils;
import com.zz.utils.DeviceUtils;
import com.zz.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  视频加速界面 - 视频加速
 */

public class VideoSpeedActivity extends BaseFragmentActivity {
    private String mVideoPath;
    //合成预览
    private LSOConcatCompositionView compositionView;
    private ConcatCompositionViewController compositionViewController;
    private RecyclerView rv_video_pic;
    private VideoBitmapAdapter mVideoBitmapAdapter;
    /**
     * Thumbnail data handed to the adapter. On each rebuild its contents are cleared and the
     * reference is replaced by the manager's thumbnails.
     */
    private List<List<Bitmap>> mVideoBitmapList;
    private CompositionManager compositionManager;
    private ObservableHorizontalScrollView scrollView;
    /**
     * Composition and export width. It is 720 unless the asset reports a non-zero size.
     */
    private int width;
    /**
     * Composition and export height. It is 1280 unless the asset reports a non-zero size.
     */
    private int height;
    /**
     * Total composition duration from the manager. Together with mVideoTotalWidth it converts
     * playback time to scroll offset and back.
     */
    private long mTotalDurationMs;
    /**
     * Pixel width of the thumbnail strip, used as the full scroll range when converting offsets to
     * time.
     */
    private int mVideoTotalWidth;
    /**
     * Last strip offset set by playback or by the user. It goes back to 0 when playback reaches
     * the end.
     */
    private int oldXX;
    private SeekBar sb_speed;
    private TextView tv_speed_value;
    private TextView btn_done;
    private LoadingUtil loadingUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_speed);
        //沉浸式状态栏
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频倍速");
    }

    /**
     * 实现View和事件
     */
    @Override
    public void initViewAndEvent() {
        btn_done = findViewById(R.id.btn_done);
        btn_done.setText("完成");
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportVideo();
            }
        });
        // Without a path there is nothing to edit, so the screen closes before any player view is
        // looked up.
        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }
        tv_speed_value = findViewById(R.id.tv_speed_value);
        sb_speed = findViewById(R.id.sb_speed);
        //默认设定最大值为990
        sb_speed.setMax(990);
        //速度 = (进度 + 10) / 100，默认1.0
        sb_speed.setProgress(90);
        // The label follows every progress change, but the speed reaches the layer only when the
        // drag ends.
        sb_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs from 0 to 990, so the speed runs from (0+10)/100 = 0.1 up to
                // (990+10)/100 = 10.0. For example, progress 140 gives 1.5.
                tv_speed_value.setText(FormatUtils.formatFloatRound(((sb_speed.getProgress() + 10) * 1.0f) / 100) + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The speed is applied once per drag rather than on every step. This needs
                // compositionManager, which exists only after the composition size is ready.
                float speed = FormatUtils.formatFloatRound(((sb_speed.getProgress() + 10) * 1.0f) / 100);
                compositionManager.getCurrentLayer().setVideoSpeed(speed);
            }
        });
        loadingUtil = new LoadingUtil(mContext);
        compositionView = findViewById(R.id.compositionView);
        compositionViewController = findViewById(R.id.compositionViewController);
        compositionViewController.setVideoView(compositionView);
        // Pressing play clears the thumbnail selection in both the adapter and the manager.
        compositionViewController.setPlayClickListener(new ConcatCompositionViewController.PlayClickListener() {
            @Override
            public void onPlayClick() {
                mVideoBitmapAdapter.cancelSelect();
                compositionManager.unselectedAllLayer();
            }
        });
        scrollView = findViewById(R.id.scroll_view);
        rv_video_pic = findViewById(R.id.rv_video_pic);
        mVideoBitmapList = new ArrayList<>();
        mVideoBitmapAdapter = new VideoBitmapAdapter(mContext, mVideoBitmapList);
        rv_video_pic.setAdapter(mVideoBitmapAdapter);
        rv_video_pic.setItemAnimator(null);
        // The left padding is half the screen width less 10dp and the right padding is half the
        // screen width. This places the strip's start near the middle of the screen at scroll
        // offset 0.
        ViewCalculateUtils.setRelativePadding(rv_video_pic, DeviceUtils.getDeviceWidth(mContext) / 2 - MeasureUtil.dip2px(this, 10f), 0, DeviceUtils.getDeviceWidth(mContext) / 2, 0);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_video_pic.setLayoutManager(linearLayoutManager);
        rv_video_pic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // Every item except the first gets a -10dp left offset, so neighbouring thumbnails
                // overlap by 10dp.
                int childPosition = parent.getChildPosition(view);
                if (childPosition != 0)
                    outRect.left = DPUtils.dip2px(mContext, -10);
            }
        });
        width = 720;
        height = 1280;
        try {
            LSOVideoAsset videoAsset = new LSOVideoAsset(mVideoPath);
            // A reported size of zero in either dimension keeps both defaults. So does any
            // exception while opening the asset.
            if (videoAsset.getWidth() != 0 && videoAsset.getHeight() != 0) {
                width = videoAsset.getWidth();
                height = videoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The size is set asynchronously, so everything that needs it runs in the callback in
        // order: manager, then video layer, then listeners. Any exception there shows a toast and
        // closes the screen.
        compositionView.setCompositionSizeAsync(width, height, new OnCompositionSizeReadyListener() {
            @Override
            public void onSizeReady() {
                DLog.d(TAG, "compWidth: " + compositionView.getCompWidth());
                DLog.d(TAG, "compHeight: " + compositionView.getCompHeight());
                try {
                    initCompositionManager();
                    initVideo();
                    startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载失败");
                    finish();
                }
            }
        });
        compositionView.setOnLanSongSDKCompDurationChangedListener(new OnLanSongSDKCompDurationChangedListener() {
            @Override
            public void onLanSongSDKDurationChanged(long durationUs) {
                // A duration change rebuilds the strip and the totals. It passes false so the
                // preview is not restarted or paused.
                getVideoThumbnails(false);
            }
        });
        compositionView.setOnLanSongSDKBeforeRenderFrameListener(new OnLanSongSDKBeforeRenderFrameListener() {
            @Override
            public void onBeforeRenderFrame(long currentTimeUs) {
                // Before each frame is drawn, the manager updates its current position from that
                // frame's time.
                compositionManager.autoChangeCurrentPosition(currentTimeUs);
            }
        });
        scrollView.setOnScrollListener(new OnViewScrollListener());
    }

    private void initCompositionManager() {
        compositionManager = new CompositionManager(compositionView);
    }

    /**
     * The single path is wrapped in one MediaData marked as video. Once it is connected, the
     * loading message is dismissed and the first thumbnail build also starts the preview.
     */
    private void initVideo() {
        try {
            MediaData mediaData = new MediaData();
            mediaData.isVideo = true;
            mediaData.path = mVideoPath;
            compositionManager.connectVideoLayer(Arrays.asList(mediaData), new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int progress, int currentIndex, int totalSize) {
                    loadingUtil.setMessage("增加素材, 进度: " + progress + "(" + currentIndex + "/" + totalSize + ")");
                }

                @Override
                public void onComplete() {
                    loadingUtil.dismiss();
                    getVideoThumbnails(true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "添加素材失败");
            loadingUtil.dismiss();
            finish();
        }
    }

    private void updateVideoInfo() {
        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        // The strip width is the thumbnail count times one sixth of the screen width. For example,
        // 10 thumbnails on a 1080 px screen give 10 × 180 = 1800 px.
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsCount() * (MeasureUtil.getScreenWidth(this) / 6);
        compositionViewController.setTotalDurationMs(mTotalDurationMs);
    }

    private void getVideoThumbnails(boolean showPreView) {
        // With no connected layer there are no thumbnails or duration to read, so nothing changes.
        if (compositionManager.getConnectLayers().size() == 0)
            return;
        if (mVideoBitmapList != null && mVideoBitmapList.size() != 0)
            mVideoBitmapList.clear();
        mVideoBitmapList = compositionManager.getThumbnails();
        mVideoBitmapAdapter.setBitmapList(mVideoBitmapList);
        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsWidth();
        // 更新关键帧
        compositionManager.updateKeyFrame();
        compositionViewController.setTotalDurationMs(mTotalDurationMs);
        // Only on the first load is the preview started, and it is paused at once, so the screen
        // opens paused.
        if (showPreView) {
            compositionView.startPreview(true);
            compositionViewController.pause();
        }
    }

    /**
     * Nothing is started here. The method only registers the error listener, which just logs, and
     * the progress listener, and it skips both if the view is already running.
     */
    private void startPreview() {
        if (compositionView.isRunning())
            return;
        compositionView.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(final int what) {
                DLog.d(TAG, "视频播放失败：" + what);
            }
        });
        compositionView.setOnLanSongSDKPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long currentTimeUs, int curProgress) {
                // Each progress tick moves the strip and the controller together. At 100 the
                // controller's time and bar snap back to 0.
                scrollToTime(currentTimeUs, curProgress);
                compositionViewController.setCurrentDurationMs(currentTimeUs);
                compositionViewController.seekTo(curProgress);
                if (curProgress == 100) {
                    compositionViewController.setCurrentDurationMs(0);
                    compositionViewController.seekTo(0);
                }
            }
        });
    }

    private void scrollToTime(long currenttime, int curProgress) {
        // Playback moves the strip with a non-user scroll, which OnViewScrollListener ignores, so
        // no seek loops back.
        int x = getScrollLengthByTime(currenttime);
        scrollView.smoothScrollTo(x, 0);
        if (curProgress == 100) {
            // 播放结束后延迟回到开头
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, 0);
                    compositionView.seekToTimeUs(0);
                    oldXX = 0;
                    compositionViewController.pause();
                }
            }, 100);
        } else {
            oldXX = x;
        }
    }

    private int getScrollLengthByTime(long currenttime) {
        // Example: time 2,500,000 over a total of 5,000,000 gives 0.5, and with a width of 1800
        // the offset is 900. If the total is 0, the division gives NaN or infinity, which the int
        // cast turns into 0 or Integer.MAX_VALUE.
        double lengthInMs = (double) currenttime / (double) mTotalDurationMs;
        return (int) (lengthInMs * (double) mVideoTotalWidth);
    }

    private class OnViewScrollListener implements ObservableHorizontalScrollView.OnScrollListener {

        @Override
        public void onScrollChanged(final ObservableHorizontalScrollView scrollView, final int x, int y, int oldx, int oldy, boolean userscroll) {
            // Only user drags seek. Scrolls made by scrollToTime pass false here and are ignored.
            if (userscroll) {
                VideoSpeedActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (compositionView.isPlaying()) {
                            compositionViewController.pause();
                        }
                        // The offset is clamped to the 0..1 fraction of the strip, so overscroll
                        // past either end seeks to the start or the end. For example, x = 450 with
                        // a width of 1800 gives 0.25 of the total duration.
                        float scrollWidthPer = ((float) x * 1.0f / (mVideoTotalWidth * 1.0f));
                        if (scrollWidthPer > 1) scrollWidthPer = 1;
                        else if (scrollWidthPer < 0) scrollWidthPer = 0;
                        long time = (long) (scrollWidthPer * mTotalDurationMs);
                        compositionView.seekToTimeUs(time);
                        compositionViewController.setCurrentDurationMs(time);
                    }
                });
                oldXX = x;
            }
        }
    }

    /**
     * 倍速
     */
    private void exportVideo() {
        // The progress and completion listeners are set before export starts, so the first
        // callbacks are not missed.
        compositionView.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
            @Override
            public void onLanSongSDKExportProgress(long timeMs, int percent) {
                ZZProgressDialog.showMessage((Activity) (mContext), "视频导出中: " + percent + "%");

            }
        });
        compositionView.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
            @Override
            public void onLanSongSDKExportCompleted(String mExportPath) {
                ZZProgressDialog.releaseDialog();
                MediaInfo.checkFile(mExportPath);
                File file = new File(mExportPath);
                // The output is accepted only if the file exists. It then goes to the preview
                // screen as a temporary file to be copied to the camera target path.
                if (file.exists()) {
                    finish();
                    //视频合成成功
                    VideoPreviewActivity.start(mContext, mExportPath, Constants.getCameraTargetPath());
                } else {
                    //视频合成失败
                    finish();
                    ToastUtils.show(mContext, "导出失败，请重试");
                }
            }
        });
        // Export uses the size chosen from the asset, or the 720×1280 default.
        compositionView.startExport(width, height);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume registers a callback that pauses the controller once the view is available.
        // The catch block tries the pause again after showing a toast.
        compositionView.setOnViewAvailable(new LSOConcatCompositionView.onViewAvailable() {
            @Override
            public void viewAvailable(LSOConcatCompositionView v) {
                try {
                    compositionViewController.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载错误");
                    compositionViewController.pause();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The controller is still null if the screen closed early because the path was missing.
        if (compositionViewController != null)
            compositionViewController.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is released before the thumbnail list and the manager are cleared. Both
        // are still null if the screen closes before its path or composition size was ready.
        if (compositionViewController != null) {
            compositionViewController.release();
        }
        if (mVideoBitmapList != null) {
            mVideoBitmapList.clear();
        }
        if (compositionManager != null) {
            compositionManager.clean();
            compositionManager = null;
        }
    }

}
