/*
 * Lets the user drag a rectangle over a logo on a still frame, then has FFmpeg's delogo filter
 * cover that area throughout the video. initViewAndEvent reads the video size (720x1280 if
 * unreadable), sizes the preview to that aspect ratio and lays a RectSelectView over it. The view
 * keeps the rectangle in its own px. exportVideo converts it to video px with one factor, clamps
 * it a pixel inside the frame and passes x, y, width and height to FFmpeg. The callbacks drive a
 * progress dialog and, on success, close this screen and open the preview with the output.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
 * 擦除水印 - the user drags a rectangle over the logo on the preview; FFmpeg's delogo filter then
 * fills that area from its border, and the preview screen opens.
 */
public class ClearMarkActivity extends BaseFragmentActivity {
    private String mVideoPath;
    /**
     * Video size in px. exportVideo's clamps and scale depend on it.
     */
    private int width, height;
    private RectSelectView rectSelectView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clear_mark);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "擦除水印");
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
        // Fallback size, used when the asset throws or reports a zero side. Both sides are
        // replaced together.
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

        final View fl_preview_box = findViewById(R.id.fl_preview_box);
        final FrameLayout fl_preview = findViewById(R.id.fl_preview);
        Glide.with(mActivity).load(mVideoPath).into((ImageView) findViewById(R.id.iv_frame));
        rectSelectView = new RectSelectView(mContext);
        // Filling the preview makes this view's size the displayed video size, so its px map to
        // video px by one factor.
        fl_preview.addView(rectSelectView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The preview keeps the video's aspect ratio, so view and video coordinates differ by one
        // scale factor.
        fl_preview_box.post(() -> {
            // post runs after layout. E.g. a 1080x1500 box and a 1280x720 video give min(0.84375,
            // 2.083) = 0.84375, a 1080x607 preview.
            float scale = Math.min(fl_preview_box.getWidth() / (float) width, fl_preview_box.getHeight() / (float) height);
            ViewGroup.LayoutParams lp = fl_preview.getLayoutParams();
            lp.width = (int) (width * scale);
            lp.height = (int) (height * scale);
            fl_preview.setLayoutParams(lp);
        });
    }

    private void exportVideo() {
        // Still all zeros if the user never dragged.
        RectF rect = rectSelectView.rect;
        // Video px per view px. Before layout this is 0, which collapses every edge and trips the
        // empty check below.
        float scale = rectSelectView.getWidth() > 0 ? width / (float) rectSelectView.getWidth() : 0;
        // In video px; delogo needs one pixel of frame left on every side of the area.
        int left = Math.max(1, Math.round(rect.left * scale));
        int top = Math.max(1, Math.round(rect.top * scale));
        int right = Math.min(width - 1, Math.round(rect.right * scale));
        // E.g. a 1280 px video in a 640 px view gives scale 2. A drag from x = 0 to 100 becomes
        // left max(1, 0) = 1 and right 200.
        int bottom = Math.min(height - 1, Math.round(rect.bottom * scale));
        // Catches a tap without a drag, a rectangle that clamping squeezes to nothing, and an
        // unlaid-out view.
        if (right <= left || bottom <= top) {
            ToastUtils.show(mContext, "请先在画面上框选要擦除的水印");
            return;
        }
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("擦除中：0%");
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String tempPath = Constants.getVideoTempPath();
        // delogo takes a position and a size, hence the differences of the clamped edges.
        String[] cmd = FFmpegUtils.delogo(mVideoPath, left, top, right - left, bottom - top, tempPath);
        // The stand-in runner reports on the main thread.
        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "exportVideo onStart");
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setMessage("擦除中：" + progress + "%");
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
                // The screen stays open with the rectangle kept, so export can be tried again.
                ToastUtils.show(mContext, "擦除失败，请重试");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
            }
        });
    }

    /** Preview overlay: a drag draws the rectangle to erase, in view px. */
    private static class RectSelectView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Read directly by exportVideo. It starts empty, so exporting before any drag is rejected.
         */
        private final RectF rect = new RectF();
        /**
         * Anchor corner where the current drag began.
         */
        private float downX, downY;

        RectSelectView(Context context) {
            super(context);
            paint.setStrokeWidth(4);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Clamped to the view's bounds, so the rectangle never leaves the preview and maps
            // inside the video frame.
            float x = Math.max(0, Math.min(getWidth(), event.getX()));
            float y = Math.max(0, Math.min(getHeight(), event.getY()));
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
            }
            // min and max normalise the corners, so a drag in any direction gives left ≤ right and
            // top ≤ bottom. Each new DOWN replaces the previous rectangle.
            rect.set(Math.min(downX, x), Math.min(downY, y), Math.max(downX, x), Math.max(downY, y));
            invalidate();
            // Consuming every event, DOWN included, is what keeps the MOVE events coming.
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // One Paint serves a fill pass and then an outline pass. Each pass sets its own style
            // and colour first.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x55FF4F6E);
            canvas.drawRect(rect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFFFF4F6E);
            canvas.drawRect(rect, paint);
        }
    }
}
