/*
 * Lets the user reverse, rotate or mirror one video picked by path, preview the result, and export
 * it at the source size before opening a preview screen. Setup runs in a fixed chain: the path is
 * read, the size is probed, the composition size is set asynchronously, and only when it is ready
 * are the manager, the video layer and the preview listeners created. When the layer finishes
 * connecting, the thumbnail strip is built and playback starts paused. The fields
 * mTotalDurationMs, mVideoTotalWidth and oldXX tie the strip's scroll offset to the playback time
 * in both directions, so playback scrolls the strip and a user drag seeks the video.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.VideoBitmapAdapter;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.VideoOperateAdapter;
import com.soldalio.shortvideo.master.ae.ConcatCompositionViewController;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.model.VideoOperateInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.LoadingUtil;
import com.soldalio.shortvideo.master.view.ObservableHorizontalScrollView;
import com.lansosdk.box.LSOConcatVideoLayer;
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

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 视频倒序
 */

public class ReverseVideoActivity extends BaseFragmentActivity {

    /* ************************************************************* */
    /* **** View ****/
    /* ************************************************************* */
    /**
     * 视频预览
     */
    private LSOConcatCompositionView compositionView;
    /**
     * 视频控制器
     */
    private ConcatCompositionViewController compositionViewController;

    /**
     * 素材滚动布局
     */
    private ObservableHorizontalScrollView scrollView;

    /**
     * Horizontal strip of thumbnails inside the scroll view; its padding and overlapping items are
     * set in initViewAndEvent.
     */
    private RecyclerView rv_video_pic;
    private VideoBitmapAdapter mVideoBitmapAdapter;
    /**
     * 缩略图集合
     */
    private List<List<Bitmap>> mVideoBitmapList;
    /**
     * Export button; it is made visible and wired before the path is checked, so it exists even if
     * the screen closes at once.
     */
    private TextView btn_export;

    /* ************************************************************* */
    /* **** Data ****/
    /* ************************************************************* */

    /**
     * 旋转角度
     */
    private int angle = 90;
    /**
     * 视频总时长
     */
    private long mTotalDurationMs;

    /**
     * 视频总宽度
     */
    private int mVideoTotalWidth;

    /**
     * Composition and export size. They default to 720x1280 and are replaced only when the asset
     * reports both dimensions as non-zero.
     */
    private int width, height;

    /**
     * Read from the "path" intent extra; an empty or missing value closes the screen before any
     * composition work starts.
     */
    private String mVideoPath;

    /* ************************************************************* */
    /* **** Helper ****/
    /* ************************************************************* */

    private LoadingUtil loadingUtil;
    /**
     * Created only inside onSizeReady, so it stays null until the composition size is ready, or
     * for good if setup fails first.
     */
    private CompositionManager compositionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reverse_video);

        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频倒放");
    }

    @Override
    public void initViewAndEvent() {
        btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportVideo();
            }
        });

        // Returning here leaves compositionViewController and compositionManager null, which is
        // why onPause and onDestroy check them for null.
        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }

        initOperate();

        loadingUtil = new LoadingUtil(mContext);
        compositionView = findViewById(R.id.compositionView);
        compositionViewController = findViewById(R.id.compositionViewController);
        compositionViewController.setVideoView(compositionView);

        // Tapping play clears both the highlighted thumbnail and the selected layer, so edits no
        // longer target a picked segment.
        compositionViewController.setPlayClickListener(new ConcatCompositionViewController.PlayClickListener() {
            @Override
            public void onPlayClick() {
                // 取消选中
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
        // The left padding is half the screen width minus 10dp, so the first thumbnail begins near
        // the screen centre. On a 1080px screen at density 3 this gives 540 - 30 = 510px on the
        // left and 540px on the right, since the right side adds the 10dp back.
        int leftPadding = DeviceUtils.getDeviceWidth(mContext) / 2- MeasureUtil.dip2px(this,10);
        ViewCalculateUtils.setRelativePadding(rv_video_pic, leftPadding, 0, leftPadding + MeasureUtil.dip2px(this,10), 0);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_video_pic.setLayoutManager(linearLayoutManager);
        // Every item after the first gets a negative 10dp left offset, so neighbouring thumbnails
        // overlap by 10dp.
        rv_video_pic.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                if (parent.getChildPosition(view) != 0) {
                    outRect.left = DPUtils.dip2px(mContext, -10);
                }
            }
        });

        width = 720;
        height = 1280;
        try {
            // 获取视频信息
            LSOVideoAsset asset = new LSOVideoAsset(mVideoPath);
            // A probe that throws or reports a zero side keeps the 720x1280 default instead of
            // building a zero-sized composition.
            if (asset.getWidth() != 0 && asset.getHeight() != 0) {
                width = asset.getWidth();
                height = asset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Everything that needs the composition waits for this callback. Any exception while
        // building the manager, the layer or the listeners shows a toast and closes the screen.
        compositionView.setCompositionSizeAsync(width, height, new OnCompositionSizeReadyListener() {
            @Override
            public void onSizeReady() {
                DLog.d(TAG, "compWidth: " + compositionView.getCompWidth());
                DLog.d(TAG, "compHeight: " + compositionView.getCompHeight());
                try {
                    initCompositionManager();

                    initVideo();
                    // 开启预览
                    startPreview();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载失败");
                    finish();
                }
            }
        });

        // 监听视频改变
        compositionView.setOnLanSongSDKCompDurationChangedListener(new OnLanSongSDKCompDurationChangedListener() {
            @Override
            public void onLanSongSDKDurationChanged(long duration) {
                getVideoThumbnails(false);
            }
        });


        // 实时监听播放时间
        compositionView.setOnLanSongSDKBeforeRenderFrameListener(new OnLanSongSDKBeforeRenderFrameListener() {
            @Override
            public void onBeforeRenderFrame(long positionUs) {
                // 每一帧都会调用
                compositionManager.autoChangeCurrentPosition(positionUs);
            }
        });

        // 监听滑动
        scrollView.setOnScrollListener(new OnViewScrollListener());
    }

    /**
     * Builds the operation grid by index from two resource arrays and a fixed icon array. The icon
     * array holds four entries, so the name array must not be longer than four and the type array
     * must be at least as long as the name array, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private void initOperate() {
        String[] operates = getResources().getStringArray(R.array.video_reverse_operate);
        int[] types = getResources().getIntArray(R.array.video_reverse_operate_type);
        int[] icons = new int[]{R.drawable.icon_t_daoxu, R.drawable.icon_t_xuanzhuan, R.drawable.icon_t_zuoyou, R.drawable.icon_t_shangxia};
        List<VideoOperateInfo> operateInfoList = new ArrayList<>();
        for (int i = 0; i < operates.length; i++) {
            operateInfoList.add(new VideoOperateInfo(operates[i], icons[i], types[i]));
        }
        RecyclerView rv_operate = findViewById(R.id.rv_operate);
        VideoOperateAdapter adapter = new VideoOperateAdapter(mContext, R.layout.item_video_reverse_operate, operateInfoList);
        rv_operate.setAdapter(adapter);
        // Four columns, so the four operations fit in one row.
        rv_operate.setLayoutManager(new GridLayoutManager(mContext, 4, LinearLayoutManager.VERTICAL, false));
        // Dispatches on the item's type code. A type not listed in the switch does nothing.
        adapter.setOnClickListener((position, data) -> {
                switch (data.type) {
                    //倒序
                    case 109:
                        // Only video layers can be reversed; an image layer shows a toast and
                        // nothing changes.
                        if (!(compositionManager.getCurrentLayer() instanceof LSOConcatVideoLayer)) {
                            ToastUtils.show(mContext, "图片无法倒叙");
                            return;
                        }
                        // Toggles the reverse state: reverseVideo is called with the opposite of
                        // the current flag, and the thumbnails it returns replace that layer's
                        // entry in the strip.
                        if (((LSOConcatVideoLayer) compositionManager.getCurrentLayer()).isVideoReverse()) {
                            mVideoBitmapList.set(compositionManager.getCurrentPosition(), compositionManager.reverseVideo(false));
                        } else {
                            mVideoBitmapList.set(compositionManager.getCurrentPosition(), compositionManager.reverseVideo(true));
                        }
                        mVideoBitmapAdapter.notifyItemChanged(compositionManager.getCurrentPosition());
                        // After a reverse, the preview, the strip and the controller all go back
                        // to the start in a paused state, so the new frame order plays from the
                        // beginning.
                        compositionView.seekToTimeUs(0);
                        scrollView.smoothScrollTo(0, 0);
                        compositionViewController.pause();
                        break;
                    //旋转
                    case 111:
                        // The stored angle is applied first and then advanced, so the first tap
                        // rotates to 90.
                        compositionManager.getCurrentLayer().setRotation(angle);
                        if (angle == 360) {
                            angle = 0;
                        }
                        angle += 90;
                        break;
                    //左右镜像
                    case 112:
                        if (compositionManager.getCurrentLayer().isMirrorX()) {
                            // A second tap on the same mirror button clears the mirror. Each
                            // button sets only its own axis and keeps the other.
                            compositionManager.getCurrentLayer().setLayerMirror(false, compositionManager.getCurrentLayer().isMirrorY());
                        } else {
                            compositionManager.getCurrentLayer().setLayerMirror(true, compositionManager.getCurrentLayer().isMirrorY());
                        }
                        break;
                    //上下镜像
                    case 113:
                        // The vertical toggle works like the horizontal one, flipping only
                        // isMirrorY and passing the current isMirrorX through.
                        if (compositionManager.getCurrentLayer().isMirrorY()) {
                            compositionManager.getCurrentLayer().setLayerMirror(compositionManager.getCurrentLayer().isMirrorX(), false);
                        } else {
                            compositionManager.getCurrentLayer().setLayerMirror(compositionManager.getCurrentLayer().isMirrorX(), true);
                        }
                        break;
                }

        });
    }

    private void initCompositionManager() {
        compositionManager = new CompositionManager(compositionView);
    }

    /**
     * Wraps the single path in one MediaData marked as video. Progress messages go to the loading
     * dialog, and on completion the dialog is dismissed and the thumbnails are built with the
     * preview start enabled.
     */
    private void initVideo() {
        try {
            MediaData mMediaData = new MediaData();
            mMediaData.isVideo = true;
            mMediaData.path = mVideoPath;

            compositionManager.connectVideoLayer(Arrays.asList(mMediaData), new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int percent, int completed, int total) {
                    loadingUtil.setMessage("增加素材, 进度: " + percent + "(" + completed + "/" + total + ")");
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

    /**
     * Strip width is the thumbnail count times one sixth of the screen width; for example, 10
     * thumbnails on a 1080px screen give 10 * 180 = 1800px.
     */
    private void updateVideoInfo() {
        // 记录时长,UI滚动条长度
        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsCount() * (MeasureUtil.getScreenWidth(this) / 6);

        compositionViewController.setTotalDurationMs(mTotalDurationMs);
    }

    /**
     * 生成视频缩略图
     *
     */
    private void getVideoThumbnails(boolean needPreview) {
        if (compositionManager.getConnectLayers().size() == 0) {
            return;
        }
        if (mVideoBitmapList != null && mVideoBitmapList.size() != 0) {
            mVideoBitmapList.clear();
        }
        // 获取所有文件的缩略图
        mVideoBitmapList = compositionManager.getThumbnails();

        mVideoBitmapAdapter.setBitmapList(mVideoBitmapList);

        mTotalDurationMs = compositionManager.getmTotalDurationMs();
        mVideoTotalWidth = compositionManager.getmVideoThumbnailsWidth();

        compositionManager.updateKeyFrame();
        compositionViewController.setTotalDurationMs(mTotalDurationMs);

        if (needPreview) {
            compositionView.startPreview(true);
            compositionViewController.pause();
        }
    }

    /**
     * Does not start playback itself; it only registers the error and progress listeners once, and
     * skips registering when the view is already running.
     */
    private void startPreview() {
        if (compositionView.isRunning()) {
            return;
        }
        // 错误监听
        compositionView.setOnLanSongSDKErrorListener(new OnLanSongSDKErrorListener() {
            @Override
            public void onLanSongSDKError(int what) {
                DLog.d(TAG, "视频播放失败：" + what);
            }
        });
        // 播放进度
        compositionView.setOnLanSongSDKPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long presentationTimeUs, int percent) {
                // Each progress tick scrolls the strip and updates the time label and seek bar. At
                // 100 percent the controller is reset to zero straight away.
                scrollToTime(presentationTimeUs, percent);
                compositionViewController.setCurrentDurationMs(presentationTimeUs);
                compositionViewController.seekTo(percent);
                if (percent == 100) {
                    compositionViewController.setCurrentDurationMs(0);
                    compositionViewController.seekTo(0);
                }
            }
        });
    }

    /**
     * At 100 percent the return to the start is delayed by 100ms; the delayed task scrolls to 0,
     * seeks to 0, pauses and clears oldXX. Any other percent stores the new x in oldXX.
     */
    private void scrollToTime(long presentationTimeUs, int percent) {
        int x = getScrollLengthByTime(presentationTimeUs);
        scrollView.smoothScrollTo(x, 0);
        if (percent == 100) {
            // 播放结束后延迟回到起点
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


    /**
     * 根据时间获取对应scrollview移动的距离
     */
    private int getScrollLengthByTime(long presentationTimeMs) {
        return (int) ((presentationTimeMs / (double) mTotalDurationMs) * mVideoTotalWidth);
    }

    /**
     * 导出视频
     */
    private void exportVideo() {
        compositionView.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
            @Override
            public void onLanSongSDKExportProgress(long presentationTimeUs, int percent) {
                ZZProgressDialog.showMessage((Activity) mContext, "视频导出中: " + percent + "%");
            }
        });

        compositionView.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
            @Override
            public void onLanSongSDKExportCompleted(String dstVideo) {
                ZZProgressDialog.releaseDialog();
                // Whether the file exists decides the outcome; the screen closes in both branches,
                // and only a file that exists is passed to the preview screen with the camera
                // target path.
                MediaInfo.checkFile(dstVideo);
                if (new File(dstVideo).exists()) {
                    finish();
                    VideoPreviewActivity.start(mContext, dstVideo, Constants.getCameraTargetPath());
                } else {
                    finish();
                    ToastUtils.show(mContext, "导出失败，请重试");
                }
            }
        });

        compositionView.startExport(width, height);
    }

    /**
     * Each time the preview surface becomes available after resuming, the controller is paused, so
     * the user returns to a paused preview, and a failure to pause is reported with a toast.
     */
    @Override
    protected void onResume() {
        super.onResume();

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

    /**
     * Pauses playback when the screen leaves the foreground; the controller is null if the path
     * check closed the screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (compositionViewController != null) {
            compositionViewController.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller's player before the thumbnail list and the manager are cleared.
        if (compositionViewController != null) {
            compositionViewController.release();
        }
        // The manager is cleaned and then nulled, so nothing can use it after destroy. Both are
        // still null if the screen closes before its path or composition size was ready.
        if (mVideoBitmapList != null) {
            mVideoBitmapList.clear();
        }
        if (compositionManager != null) {
            compositionManager.clean();
            compositionManager = null;
        }
    }

    /**
     * 记录上次的位置
     */
    private int oldXX;
    /**
     * Turns user drags of the strip into seeks. Scroll changes not flagged as user moves are
     * ignored, so the scrolling driven by playback does not seek back into the video.
     */
    private class OnViewScrollListener implements ObservableHorizontalScrollView.OnScrollListener {

        @Override
        public void onScrollChanged(ObservableHorizontalScrollView view, int x, int y, int oldx, int oldy, boolean isUserMove) {
            if (isUserMove) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dragging while playing pauses first, so the seek position is not
                        // overwritten by the next progress tick.
                        if (compositionView.isPlaying()) {
                            compositionViewController.pause();
                        }
                        // x divided by the strip width gives the fraction of the duration, clamped
                        // to 0..1 for overscroll past either end. For example, x = 900 on an
                        // 1800px strip gives 0.5. If the width is 0, any positive x gives
                        // infinity, which the clamp caps at 1.
                        float percentage = x * 1.0f / ((mVideoTotalWidth) * 1.0f);
                        if (percentage > 1) {
                            percentage = 1;
                        } else if (percentage < 0) {
                            percentage = 0;
                        }

                        // The fraction is multiplied by mTotalDurationMs and the product is sent
                        // both as the seek time and as the controller's current time. With 0.5 and
                        // a total of 5000 that is 2500.
                        long targetTimeUs = (long) (percentage * mTotalDurationMs);
                        compositionView.seekToTimeUs(targetTimeUs);
                        compositionViewController.setCurrentDurationMs(targetTimeUs);
                    }
                });
                oldXX = x;
            }
        }
    }
}
