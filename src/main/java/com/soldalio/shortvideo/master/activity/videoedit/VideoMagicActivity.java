/*
 * Lets the user add special effects to one video at the playhead and then export the result. The
 * composition size is read from the source video first. Once the view reports that size as ready,
 * a CompositionManager is built, the video layer is connected and a paused preview starts. Each
 * effect picked in the dialog is held in lsoEffect until it is confirmed or cancelled. Only
 * confirmed effects count toward mEffectCount, and the done button exports only when that count is
 * above zero. The export size is the same width and height that set up the composition.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lansosdk.box.LSOEffect;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.OnCompositionSizeReadyListener;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.ae.ConcatCompositionViewController;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.SpecialEffectsDialog;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.model.SpecialEffectsInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.ZZProgressDialog;

import java.io.File;
import java.util.Arrays;

/**
 * 视频特效 - special effects from SpecialEffectsDialog are added to the clip at the playhead, then
 * the composition is exported.
 */
public class VideoMagicActivity extends BaseFragmentActivity {
    private String mVideoPath;
    private LSOConcatCompositionView compositionView;
    private ConcatCompositionViewController compositionViewController;
    private CompositionManager compositionManager;
    private SpecialEffectsDialog specialEffectsDialog;
    /** The effect picked in the open dialog and not confirmed yet. */
    private LSOEffect lsoEffect;
    /**
     * Number of confirmed effects only. A pick that is still open in the dialog is not counted, so
     * export stays blocked until at least one pick is confirmed.
     */
    private int mEffectCount;
    /**
     * Composition and export size in pixels. It is set once in initViewAndEvent, and exportVideo
     * uses it again so the output keeps the source's size.
     */
    private int width, height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_magic);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频特效");
    }

    @Override
    public void initViewAndEvent() {
        TextView btn_done = findViewById(R.id.btn_done);
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(v -> {
            // compositionManager stays null until onSizeReady runs, so taps that come before the
            // composition is ready are ignored.
            if (compositionManager == null) {
                return;
            }
            if (mEffectCount == 0) {
                ToastUtils.show(mContext, "请先添加特效");
            } else {
                exportVideo();
            }
        });
        // Without a source path there is nothing to edit, so the activity closes before any view
        // is wired.
        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }
        findViewById(R.id.tv_add_effect).setOnClickListener(v -> {
            if (compositionManager != null) {
                showSpecialEffectsDialog();
            }
        });
        compositionView = findViewById(R.id.compositionView);
        compositionViewController = findViewById(R.id.compositionViewController);
        compositionViewController.setVideoView(compositionView);

        // Fallback portrait size, kept when the asset reports a zero dimension or cannot be
        // opened.
        width = 720;
        height = 1280;
        try {
            LSOVideoAsset videoAsset = new LSOVideoAsset(mVideoPath);
            // Both dimensions must be non-zero. A 1920x0 report keeps the whole 720x1280 default,
            // so width and height are never mixed from two sources.
            if (videoAsset.getWidth() != 0 && videoAsset.getHeight() != 0) {
                width = videoAsset.getWidth();
                height = videoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The manager can only be built once the view has taken this size. Any failure while
        // building it or connecting the video shows a toast and closes the screen.
        compositionView.setCompositionSizeAsync(width, height, new OnCompositionSizeReadyListener() {
            @Override
            public void onSizeReady() {
                try {
                    compositionManager = new CompositionManager(compositionView);
                    initVideo();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(mContext, "素材加载失败");
                    finish();
                }
            }
        });
    }

    private void initVideo() throws Exception {
        MediaData mediaData = new MediaData();
        mediaData.isVideo = true;
        mediaData.path = mVideoPath;
        // The composition has a single video-only MediaData. Preview starts only in onComplete,
        // after the layer is connected.
        compositionManager.connectVideoLayer(Arrays.asList(mediaData), new CompositionManager.OnConnectVideoListener() {
            @Override
            public void onProgress(int progress, int current, int count) {
                // Progress text is refreshed on every callback, and the same dialog is released in
                // onComplete.
                ZZProgressDialog.showMessage((Activity) mContext, "正在准备素材: " + progress + "%(" + current + " / " + count + ")");
            }

            @Override
            public void onComplete() {
                ZZProgressDialog.releaseDialog();
                startPreview();
            }
        });
    }

    private void startPreview() {
        compositionView.setOnLanSongSDKPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long currentTimeUs, int percent) {
                compositionViewController.setCurrentDurationMs(currentTimeUs);
                compositionViewController.seekTo(percent);
            }
        });
        compositionViewController.setTotalDurationMs(compositionView.getDurationUs());
        // Layer touch is turned off, so the user cannot drag layers on the preview. Looping keeps
        // the preview replaying for picking the next effect.
        compositionView.setAllLayerTouchEnable(false);
        compositionView.setLooping(true);
        // Shows the first frame and waits for the play button.
        compositionView.startPreview(true);
        compositionViewController.pause();
    }

    private void showSpecialEffectsDialog() {
        // The effect starts at the playhead, so it stays where the user stopped.
        compositionViewController.pause();
        // The dialog and its listener are built once and reused. The listener reads the fields at
        // call time, so it always sees the current lsoEffect and manager.
        if (specialEffectsDialog == null) {
            specialEffectsDialog = new SpecialEffectsDialog(mContext, new SpecialEffectsDialog.OnSpecialEffectsAddListener() {
                @Override
                public void OnSpecialEffectsAdd(SpecialEffectsInfo info) {
                    // Another pick replaces the unconfirmed one.
                    if (lsoEffect != null) {
                        compositionManager.removeLSOEffect(lsoEffect);
                    }
                    // A null result means no effect was added at this playhead. The toast explains
                    // why, and lsoEffect stays null, so a later confirm adds nothing to the count.
                    lsoEffect = compositionManager.setLSOEffect(info.effectsPath);
                    if (lsoEffect == null) {
                        ToastUtils.show(mContext, "特效不能加在视频结尾");
                    }
                }

                @Override
                public void OnConfirm() {
                    // Confirm keeps the effect in the composition and counts it. Clearing
                    // lsoEffect stops a later pick or cancel from removing it.
                    if (lsoEffect != null) {
                        mEffectCount++;
                        lsoEffect = null;
                    }
                }

                @Override
                public void OnCancel() {
                    // Cancel removes only the pending pick. Effects that were confirmed before
                    // stay in place.
                    if (lsoEffect != null) {
                        compositionManager.removeLSOEffect(lsoEffect);
                        lsoEffect = null;
                    }
                }
            });
        }
        specialEffectsDialog.show();
    }

    private void exportVideo() {
        // Preview is paused before export. The listeners are attached before startExport so that
        // no progress or completion is missed.
        compositionViewController.pause();
        compositionView.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
            @Override
            public void onLanSongSDKExportProgress(long timeMs, int percent) {
                ZZProgressDialog.showMessage((Activity) mContext, "视频导出中: " + percent + "%");
            }
        });
        compositionView.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
            @Override
            public void onLanSongSDKExportCompleted(String exportPath) {
                ZZProgressDialog.releaseDialog();
                MediaInfo.checkFile(exportPath);
                // The screen closes whether or not the export produced a file. On success the next
                // screen is opened from mContext; on failure only a toast is shown.
                finish();
                if (new File(exportPath).exists()) {
                    VideoPreviewActivity.start(mContext, exportPath, Constants.getCameraTargetPath());
                } else {
                    ToastUtils.show(mContext, "导出失败，请重试");
                }
            }
        });
        // The export uses the composition size picked in initViewAndEvent.
        compositionView.startExport(width, height);
    }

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
        if (compositionViewController != null) {
            compositionViewController.release();
        }
        // The manager is null if the size callback never ran. Setting it to null after clean()
        // makes the button guards treat the composition as gone.
        if (compositionManager != null) {
            compositionManager.clean();
            compositionManager = null;
        }
    }
}
