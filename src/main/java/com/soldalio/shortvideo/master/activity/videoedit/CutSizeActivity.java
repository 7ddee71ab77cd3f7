/*
 * Crops the video to a ratio picked from a row of text items, keeping the largest centred area of
 * that ratio. initViewAndEvent reads the video size and wires each child of ll_ratio to
 * selectRatio. Once the box is laid out, it computes mPreviewScale, sizes the preview and draws
 * the crop frame for the current choice. cropArea is the single source of the crop: selectRatio
 * sizes v_crop from it and exportVideo sends the same numbers to FFmpeg, so the frame and the
 * output agree. The callbacks drive a progress dialog and open the preview on success.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * 裁剪尺寸 - crops the frame to the chosen ratio (the largest centred area of that ratio) with
 * FFmpeg, then opens the preview. The frame shown in the box marks what is kept.
 */
public class CutSizeActivity extends BaseFragmentActivity {
    private String mVideoPath;
    /**
     * Video size in px, 720x1280 if it cannot be read. cropArea works from it.
     */
    private int width, height;
    private View fl_preview_box;
    private View fl_preview;
    private View v_crop;
    private ViewGroup ll_ratio;
    /** The ratio item chosen; its text is "w:h". */
    private int mRatioIndex;
    /** Preview px per video px, known once the preview box is laid out. */
    private float mPreviewScale;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_size);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "裁剪尺寸");
    }

    @Override
    public void initViewAndEvent() {
        TextView btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        btn_export.setOnClickListener(v -> exportVideo());

        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
            return;
        }
        // Fallback size, used when the asset throws or reports a zero side.
        width = 720;
        height = 1280;
        try {
            LSOVideoAsset videoAsset = new LSOVideoAsset(mVideoPath);
            if (videoAsset.getWidth() != 0 && videoAsset.getHeight() != 0) {
                width = videoAsset.getWidth();
                height = videoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        fl_preview_box = findViewById(R.id.fl_preview_box);
        fl_preview = findViewById(R.id.fl_preview);
        v_crop = findViewById(R.id.v_crop);
        Glide.with(mActivity).load(mVideoPath).into((ImageView) findViewById(R.id.iv_frame));
        ll_ratio = findViewById(R.id.ll_ratio);
        for (int i = 0; i < ll_ratio.getChildCount(); i++) {
            // An effectively final copy, captured by the lambda so each item selects its own
            // index.
            final int index = i;
            ll_ratio.getChildAt(i).setOnClickListener(v -> selectRatio(index));
        }
        // The preview keeps the video's aspect ratio inside the box, so the crop frame can be drawn
        // at the video's proportions.
        fl_preview_box.post(() -> {
            // E.g. a 1080x1500 box and a 720x1280 video give min(1.5, 1.17) ≈ 1.17.
            mPreviewScale = Math.min(fl_preview_box.getWidth() / (float) width, fl_preview_box.getHeight() / (float) height);
            setSize(fl_preview, width, height);
            // The frame is drawn only now, because before this point mPreviewScale is 0 and would
            // size it to nothing.
            selectRatio(mRatioIndex);
        });
    }

    private void selectRatio(int index) {
        mRatioIndex = index;
        for (int i = 0; i < ll_ratio.getChildCount(); i++) {
            // Only the chosen item gets the highlight background. The rest are reset to
            // transparent.
            ll_ratio.getChildAt(i).setBackgroundResource(i == index ? R.drawable.shape_cut_size_bg_2 : R.color.transparent);
        }
        int[] area = cropArea();
        setSize(v_crop, area[0], area[1]);
    }

    /** Gives view the size of w x h video px on the preview. */
    private void setSize(View view, int w, int h) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // The int cast truncates, e.g. 405 video px at scale 1.17 become 473 preview px.
        lp.width = (int) (w * mPreviewScale);
        lp.height = (int) (h * mPreviewScale);
        view.setLayoutParams(lp);
    }

    /**
     * The largest centred area of the chosen ratio, in video px with even sides (the encoder needs
     * them): {width, height, x, y}. E.g. 1:1 of 1280x720 gives {720, 720, 280, 0}.
     */
    private int[] cropArea() {
        // Each item must be a TextView whose text is two integers joined by ':'.
        String[] ratio = ((TextView) ll_ratio.getChildAt(mRatioIndex)).getText().toString().split(":");
        int rw = Integer.parseInt(ratio[0]);
        int rh = Integer.parseInt(ratio[1]);
        int w = width;
        int h = height;
        // Cross-multiplying in long compares the two ratios with no division and no overflow. A
        // relatively wider video keeps its full height and narrows, otherwise it keeps full width.
        // E.g. 1280x720 at 1:1: 1280 > 720, so w = 720.
        if ((long) width * rh > (long) height * rw) {
            w = height * rw / rh;
        } else {
            h = width * rh / rw;
        }
        // Rounds both sides down to even. E.g. 9:16 of 1280x720 gives w = 720 * 9 / 16 = 405,
        // which becomes 404.
        w = w / 2 * 2;
        h = h / 2 * 2;
        // The offsets centre the area, with odd remainders floored. In the 404 px example, x =
        // (1280 - 404) / 2 = 438 and y = 0.
        return new int[]{w, h, (width - w) / 2, (height - h) / 2};
    }

    private void exportVideo() {
        // The same numbers the on-screen frame was sized from.
        int[] area = cropArea();
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("裁剪中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String tempPath = Constants.getVideoTempPath();
        String[] cmd = FFmpegUtils.cropVideo(mVideoPath, area[0], area[1], area[2], area[3], tempPath);
        // The stand-in runner reports on the main thread.
        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "exportVideo onStart");
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setMessage("裁剪中：" + progress + "%");
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                finish();
                // The output goes to the preview screen together with the final save path.
                VideoPreviewActivity.start(mContext, tempPath, Constants.getCameraTargetPath());
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "exportVideo onError: " + throwable.getMessage());
                progressDialog.dismiss();
                // The screen stays open with the ratio kept, so export can be tried again.
                ToastUtils.show(mContext, "裁剪失败，请重试");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }
        });
    }
}
