/*
 * Lets the user lay picture marks, text marks and a finger doodle over a still frame of the video,
 * then burns them into every frame. initViewAndEvent reads the video size, sizes the preview to
 * the same aspect ratio and puts the doodle view in fl_marks as child 0. Every mark is an
 * ImageView appended after it, so child 0 is never removed and a child count of 1 means there are
 * no marks. onActivityResult turns album or text results into bitmaps for addMark, and the doodle
 * toggle decides whether touches draw or drag marks. exportVideo renders the layer at video size
 * into a PNG for FFmpeg, whose callbacks close the dialog, delete the PNG and open the preview.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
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
import com.zz.utils.SelectPicUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 添加水印 - picture marks (from the album), text marks (rendered by EditTextActivity) and a finger
 * doodle are placed on the preview. On export they are drawn together at the video's size into one
 * transparent PNG, which FFmpeg overlays on the whole video.
 */
public class AddMarkActivity extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Request code for EditTextActivity. onActivityResult consults SelectPicUtil first, so a
     * non-null bitmap from it is used before this code is checked.
     */
    private static final int REQUEST_TEXT = 1003;

    private String mVideoPath;
    /**
     * Video size in px. It is 720x1280 unless the asset reports both sides non-zero. The preview
     * size, the overlay bitmap and the export scale all derive from it.
     */
    private int width, height;
    /** Holds the doodle view (child 0) and the marks above it, in preview px. */
    private FrameLayout fl_marks;
    /**
     * Always child 0 of fl_marks. Clearing therefore removes views from index 1, and exportVideo
     * reads a child count of 1 as no marks.
     */
    private DoodleView doodleView;
    private TextView tv_mark_doodle;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_mark);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "添加水印");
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
        // replaced together, so a half-read size never mixes with the fallback.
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
        final View fl_preview = findViewById(R.id.fl_preview);
        // Glide shows a still frame of the video as the backdrop the marks are placed on.
        Glide.with(mActivity).load(mVideoPath).into((ImageView) findViewById(R.id.iv_frame));
        fl_marks = findViewById(R.id.fl_marks);
        doodleView = new DoodleView(mContext);
        // Matching the parent makes the doodle's coordinates the same as fl_marks' coordinates, so
        // strokes scale with the marks on export.
        fl_marks.addView(doodleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The preview keeps the video's aspect ratio, so the marks' layout scales to the video by
        // one factor.
        fl_preview_box.post(() -> {
            // post runs after layout, so the box has its size. The scale fits the video inside the
            // box, e.g. a 1080x720 box and a 720x1280 video give min(1.5, 0.5625) = 0.5625, a
            // 405x720 preview.
            float scale = Math.min(fl_preview_box.getWidth() / (float) width, fl_preview_box.getHeight() / (float) height);
            ViewGroup.LayoutParams lp = fl_preview.getLayoutParams();
            lp.width = (int) (width * scale);
            lp.height = (int) (height * scale);
            fl_preview.setLayoutParams(lp);
        });

        tv_mark_doodle = findViewById(R.id.tv_mark_doodle);
        tv_mark_doodle.setOnClickListener(this);
        findViewById(R.id.tv_mark_image).setOnClickListener(this);
        findViewById(R.id.tv_mark_text).setOnClickListener(this);
        findViewById(R.id.tv_mark_clear).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mark_doodle:
                // Toggles doodle mode. The view's enabled flag is the only state for it.
                setDoodle(!doodleView.isEnabled());
                break;
            case R.id.tv_mark_image:
                // Doodle mode is switched off first, so the new mark can be dragged at once.
                setDoodle(false);
                SelectPicUtil.getByAlbum(mActivity);
                break;
            case R.id.tv_mark_text:
                setDoodle(false);
                startActivityForResult(new Intent(mContext, EditTextActivity.class), REQUEST_TEXT);
                break;
            case R.id.tv_mark_clear:
                setDoodle(false);
                // Removes every mark but keeps the doodle view at index 0. With no marks this
                // removes zero views.
                fl_marks.removeViews(1, fl_marks.getChildCount() - 1);
                doodleView.clear();
                break;
        }
    }

    /** Doodle mode: the finger draws, and the marks let touches through instead of moving. */
    private void setDoodle(boolean doodle) {
        // While enabled, DoodleView takes touches and each mark's listener declines them. Declined
        // touches fall through to the doodle view beneath the marks.
        doodleView.setEnabled(doodle);
        tv_mark_doodle.setBackgroundResource(doodle ? R.drawable.shape_cut_size_bg_2 : R.color.transparent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SelectPicUtil is asked for every result, and a bitmap from it wins. Only when it returns
        // null is a successful text result read instead.
        Bitmap bitmap = SelectPicUtil.onActivityResult(mActivity, requestCode, resultCode, data);
        if (bitmap == null && requestCode == REQUEST_TEXT && resultCode == RESULT_OK && data != null) {
            // EditTextActivity returns the rendered text as the "image" extra.
            bitmap = data.getParcelableExtra("image");
        }
        if (bitmap != null) {
            addMark(bitmap);
        }
    }

    /** Adds a mark at the top-left corner, at most a third of the preview wide; it is then dragged. */
    private void addMark(Bitmap bitmap) {
        ImageView mark = new ImageView(mContext);
        mark.setScaleType(ImageView.ScaleType.FIT_XY);
        mark.setImageBitmap(bitmap);
        // Width is the bitmap's own width capped at a third of the layer, and at least 1. Before
        // layout (width 0) the cap is the bitmap's width. E.g. a 900 px wide bitmap on a 405 px
        // layer gives min(900, 135) = 135.
        int w = Math.max(1, Math.min(bitmap.getWidth(), fl_marks.getWidth() > 0 ? fl_marks.getWidth() / 3 : bitmap.getWidth()));
        // Height keeps the bitmap's aspect, e.g. 900x300 at width 135 gives 135 * 300 / 900 = 45.
        // The max(1, …) guards keep the division and the size from being zero.
        int h = Math.max(1, w * bitmap.getHeight() / Math.max(1, bitmap.getWidth()));
        // Added after the doodle view, so it draws above it and gets touches first.
        fl_marks.addView(mark, new FrameLayout.LayoutParams(w, h));
        mark.setOnTouchListener(new View.OnTouchListener() {
            // Distance from the finger's screen point to the view's position, taken at touch-down.
            private float offsetX, offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (doodleView.isEnabled()) {
                    return false;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are used because the view moves under the finger.
                    // View-local coordinates would shift with every move.
                    offsetX = v.getX() - event.getRawX();
                    offsetY = v.getY() - event.getRawY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    // Kept inside the preview.
                    v.setX(Math.max(0, Math.min(fl_marks.getWidth() - v.getWidth(), event.getRawX() + offsetX)));
                    v.setY(Math.max(0, Math.min(fl_marks.getHeight() - v.getHeight(), event.getRawY() + offsetY)));
                }
                // Consuming ACTION_DOWN is what lets this listener receive the MOVE events that
                // follow.
                return true;
            }
        });
    }

    private void exportVideo() {
        // Child count 1 means only the doodle view is present. With no stroke drawn either, there
        // is nothing to burn in.
        if (fl_marks.getChildCount() == 1 && !doodleView.hasPath) {
            ToastUtils.show(mContext, "请先添加水印");
            return;
        }
        // A zero size before layout would make the scale factors below infinite.
        if (fl_marks.getWidth() == 0 || fl_marks.getHeight() == 0) {
            return;
        }
        // The marks layer drawn at the video's size: transparent except for the marks and doodle.
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // The layer is laid out in preview px and scaled up to video px. Both factors are nearly
        // equal because the preview keeps the aspect ratio, e.g. 720 / 405 ≈ 1.78.
        canvas.scale(width / (float) fl_marks.getWidth(), height / (float) fl_marks.getHeight());
        // Draws the doodle and every mark at its dragged position, so the PNG matches what is on
        // screen.
        fl_marks.draw(canvas);
        // A time-stamped name in the image cache. Every FFmpeg callback except onStart and
        // onProgress deletes it.
        final File markFile = new File(Constants.IMAGECACHE_PATH, "mark_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream fos = new FileOutputStream(markFile)) {
            overlay.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "水印保存失败");
            return;
        } finally {
            // Recycled on every path, because the PNG on disk is all FFmpeg needs.
            overlay.recycle();
        }

        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage("添加水印中：0%");
        // Not cancelable, so the dialog stays up until a callback dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        final String tempPath = Constants.getVideoTempPath();
        // Offset 0,0 because the PNG already covers the whole frame at the video's size.
        String[] cmd = FFmpegUtils.addWaterMark(mVideoPath, markFile.getAbsolutePath(), 0, 0, tempPath);
        // The stand-in runner reports on the main thread.
        FFmpegCommand.runAsync(cmd, new IFFmpegCallBack() {
            @Override
            public void onStart() {
                DLog.d(TAG, "exportVideo onStart");
            }

            @Override
            public void onProgress(int progress) {
                progressDialog.setMessage("添加水印中：" + progress + "%");
            }

            @Override
            public void onComplete() {
                progressDialog.dismiss();
                // The PNG is deleted on every outcome. On success the output goes to the preview
                // screen along with the final save path.
                markFile.delete();
                finish();
                VideoPreviewActivity.start(mContext, tempPath, Constants.getCameraTargetPath());
            }

            @Override
            public void onError(Throwable throwable) {
                DLog.d(TAG, "exportVideo onError: " + throwable.getMessage());
                progressDialog.dismiss();
                markFile.delete();
                // The screen stays open with its marks and doodle intact, so export can be tried
                // again.
                ToastUtils.show(mContext, "添加水印失败，请重试");
            }

            @Override
            public void onCancel() {
                progressDialog.dismiss();
                markFile.delete();
            }
        });
    }

    /** Finger drawing over the preview while enabled. */
    private static class DoodleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * Set only when the finger moves after touching down, so a lone tap counts as no drawing.
         * exportVideo reads it directly.
         */
        private boolean hasPath;

        DoodleView(Context context) {
            super(context);
            paint.setColor(0xFFFF4F6E);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(8);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // Starts disabled, so touches reach the marks until doodle mode is switched on.
            setEnabled(false);
        }

        void clear() {
            path.reset();
            hasPath = false;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                // Returning false while disabled hands the event on to whatever lies beneath.
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Each ACTION_DOWN starts a new subpath in the same Path, so earlier strokes stay.
                // Every other action, including UP, extends the line.
                path.moveTo(event.getX(), event.getY());
            } else {
                path.lineTo(event.getX(), event.getY());
                hasPath = true;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The path is in preview px. On export the scaled canvas enlarges it along with the
            // marks.
            canvas.drawPath(path, paint);
        }
    }
}
