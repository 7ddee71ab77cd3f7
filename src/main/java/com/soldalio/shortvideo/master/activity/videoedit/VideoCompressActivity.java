/*
 * Labels each of three compression levels with its output resolution and, when the duration is
 * known, an estimated size, then re-encodes the chosen level through FFmpeg into a temporary file.
 * initViewAndEvent reads the path and probes the displayed width and height, file size and
 * duration. It fills the radio buttons from SCALES, BITRATES and FALLBACK_KBPS, and compressVideo
 * draws on the same tables through videoKbps, so label and command agree. On completion an output
 * no smaller than the source is deleted; otherwise the screen closes and the preview opens.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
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
import com.zz.utils.FormatUtils;

import java.io.File;

/**
 * 视频压缩 - shows the source's file size and resolution, offers three levels and re-encodes the
 * video smaller with FFmpeg, then opens the preview.
 */
public class VideoCompressActivity extends BaseFragmentActivity {
    /**
     * The array index is the level and must match the order of rg_level's first three radio
     * buttons.
     */
    private static final String[] LEVEL_NAMES = {"高清", "标清", "流畅"};
    /** Per level: share of the displayed width and height. */
    private static final float[] SCALES = {1f, 0.75f, 0.5f};
    /** Per level: share of the source's bitrate given to the video. */
    private static final float[] BITRATES = {0.6f, 0.4f, 0.25f};
    /** Per level: video kbps when the source's bitrate cannot be worked out. */
    private static final int[] FALLBACK_KBPS = {2000, 1200, 600};
    /** Audio kbps of the compress command, counted in the size estimate. */
    private static final int AUDIO_KBPS = 64;

    private String mVideoPath;
    private int width, height;
    private long mVideoSize;
    private long mDurationMs;
    private RadioGroup rg_level;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_compress);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "视频压缩");
    }

    @Override
    public void initViewAndEvent() {
        TextView btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        btn_export.setOnClickListener(v -> compressVideo());

        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            // Without a path there is nothing to compress, so the screen closes before the views
            // are filled.
            finish();
            return;
        }
        // Displayed size (rotation applied), with the siblings' fallback.
        width = 720;
        height = 1280;
        try {
            LSOVideoAsset videoAsset = new LSOVideoAsset(mVideoPath);
            // A zero side from the asset leaves the fallback size in place.
            if (videoAsset.getWidth() != 0 && videoAsset.getHeight() != 0) {
                width = videoAsset.getWidth();
                height = videoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Bytes on disk; a missing file gives 0, which makes videoKbps use the fixed rates.
        mVideoSize = new File(mVideoPath).length();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mVideoPath);
            // A null or unparsable duration throws and lands in the catch below.
            mDurationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            retriever.release();
        } catch (Exception e) {
            // Unknown duration: the fixed bitrates apply and no size is estimated.
            mDurationMs = 0;
        }

        Glide.with(mActivity).load(mVideoPath).into((ImageView) findViewById(R.id.iv_frame));
        ((TextView) findViewById(R.id.tv_video_info)).setText("大小：" + FormatUtils.formatBytesInByte(mVideoSize)
                + "    分辨率：" + width + "x" + height);

        rg_level = findViewById(R.id.rg_level);
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            // Example: a 1080x1920 source at level 1 shows 810x1440.
            String text = LEVEL_NAMES[i] + "  " + even(width * SCALES[i]) + "x" + even(height * SCALES[i]);
            if (mDurationMs > 0) {
                // kbps are bits per ms, so (kbps * ms) / 8 is bytes.
                text += "  约" + FormatUtils.formatBytesInByte((videoKbps(i) + AUDIO_KBPS) * mDurationMs / 8);
            }
            ((RadioButton) rg_level.getChildAt(i)).setText(text);
        }
    }

    private static int even(float side) {
        // The cast applies to side before the division, so the value is truncated and then rounded
        // down to even, e.g. 959.25 becomes 959, then 958.
        return (int) side / 2 * 2;
    }

    /**
     * Video kbps of a level: a share of the source's overall bitrate (no fixed floor, which would
     * exceed a lean source's own bitrate and make the file bigger).
     */
    private int videoKbps(int level) {
        if (mDurationMs <= 0 || mVideoSize <= 0) {
            return FALLBACK_KBPS[level];
        }
        // Bytes times 8 over milliseconds gives kilobits per second; e.g. 30,000,000 bytes over
        // 60,000 ms is 4000 kbps, level 1 asks for 1600, and the label estimates (1600 + 64) ×
        // 60,000 / 8 = 12,480,000 bytes.
        long sourceKbps = mVideoSize * 8 / mDurationMs;
        // The floor of 1 keeps a tiny source from yielding 0 kbps, e.g. 2 kbps at level 2 gives
        // 0.5, which is raised to 1.
        return (int) Math.max(1, sourceKbps * BITRATES[level]);
    }

    private void compressVideo() {
        // The level is the checked button's position among rg_level's children, matching the label
        // index; with nothing checked the lookup yields -1.
        int level = rg_level.indexOfChild(findViewById(rg_level.getCheckedRadioButtonId()));
        if (level < 0) {
            ToastUtils.show(mContext, "请选择压缩档位");
            return;
        }
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("压缩中：0%");
        // Not cancelable, so it stays until onComplete, onError or onCancel dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String tempPath = Constants.getVideoTempPath();
        // Scale and kbps come from the same tables as the labels.
        String[] cmd = FFmpegUtils.compressVideo(mVideoPath, SCALES[level], videoKbps(level), tempPath);
        // The stand-in runner reports on the main thread.
        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "compressVideo onStart");
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setMessage("压缩中：" + progress + "%");
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                File out = new File(tempPath);
                // A source that is already leaner than the level gives no gain: keep nothing.
                if (out.length() >= mVideoSize) {
                    // The temporary output is removed and the screen stays open so another level
                    // can be tried.
                    out.delete();
                    ToastUtils.show(mContext, "压缩后文件没有变小，请选择更低的档位");
                    return;
                }
                // This screen closes first; the preview gets the temporary file and the camera
                // target path.
                finish();
                VideoPreviewActivity.start(mContext, tempPath, Constants.getCameraTargetPath());
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "compressVideo onError: " + throwable.getMessage());
                progressDialog.dismiss();
                ToastUtils.show(mContext, "压缩失败，请重试");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }
        });
    }
}
