/*
 * Lets the user choose where the fixed-length segment of an AE image slot starts inside its
 * replacement video. The video plays on a texture view once its surface exists. A horizontal strip
 * of thumbnails spans the whole clip, and scrolling it sets startDur, seeks the player and pauses
 * playback until the scroll settles. A handler tick every 100 ms sends playback back to startDur
 * whenever it passes startDur plus the slot length, while an animated marker sweeps the visible
 * window in that same time. Pressing done writes the start into the image's options and closes the
 * screen.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.aex.LSOAexOption;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;
import com.lansosdk.videoeditor.TextureRenderView;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.DPUtils;
import com.zz.utils.DeviceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AeVideoCutTimeActivity extends BaseFragmentActivity {
    /**
     * Start of the chosen segment in milliseconds of the source video, derived from the strip's
     * scroll offset; it stays 0 until the strip is scrolled.
     */
    private float startDur;
    private TextureRenderView videoRenderView;
    private RecyclerView rvVideoPic;
    private TextView tvCropDur;
    private View vTrans;
    /**
     * Moves the marker across the window once per slot length and repeats; initTrans creates it
     * before any listener can start or pause it.
     */
    private ObjectAnimator objectAnimator;
    private HorizontalScrollView scrollAE;
    private LSOAexImage aexImage;
    /**
     * Last scrollX seen by the scroll listener; when a callback brings the same value, the scroll
     * has stopped.
     */
    private int currentX;
    private boolean isScrolling;
    /** A finger is on the thumbnail strip. */
    private boolean touching;
    private MediaPlayer mediaPlayer;
    /**
     * Length of the whole source video in ms, read from the prepared player; it is 0 until
     * initVideo has run.
     */
    private long videoCountDur;
    private TextView btn_done;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_video_cuttime);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "裁剪时长");
    }

    @Override
    public void initViewAndEvent() {
        // The image to edit is handed over through the application object; without it or its new
        // video path there is nothing to trim, so the screen closes.
        aexImage = MyApplication.getInstance().aexImage;
        if (aexImage == null || aexImage.getUpdatePath() == null) {
            ToastUtils.show(mContext, "素材异常，请重试");
            finish();
            return;
        }

        btn_done = findViewById(R.id.btn_done);
        btn_done.setVisibility(View.VISIBLE);
        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LSOAexOption option = new LSOAexOption();
                // startDur is in ms and the option takes microseconds, so 5000 ms becomes
                // 5,000,000 us.
                option.startTimeUs = (long) (startDur * 1000);
                aexImage.updatePath(aexImage.getUpdatePath(), option);
                finish();
            }
        });
        videoRenderView = findViewById(R.id.video_render_view);
        rvVideoPic = findViewById(R.id.rv_video_pic);
        tvCropDur = findViewById(R.id.tv_crop_dur);
        vTrans = findViewById(R.id.v_trans);
        scrollAE = findViewById(R.id.scroll_ae);

        tvCropDur.setText(aexImage.durationS + "s");
        // The marker sweep lasts exactly the slot length, so a 5 s slot gives a 5000 ms pass.
        initTrans((long) (aexImage.durationS * 1000));

        videoRenderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The player can only render once this surface exists, so all playback set-up
                // waits for this callback.
                initVideo(new Surface(surface));

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        scrollAE.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            /** Repeats the last callback, which finds scrollX unchanged once the scroll has settled. */
            private final Runnable settle = () -> {
                if (!touching) {
                    onScrollChange(scrollAE, scrollAE.getScrollX(), scrollAE.getScrollY(), currentX, 0);
                }
            };

            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The thumbnail strip (imageCount cells of 60dp) spans the whole clip, and the
                // window's left edge sits on the strip's start at scrollX 0. For example, with 8
                // images, 60dp = 180px and a 20000 ms clip, the strip is 1440px, so scrollX 360
                // gives 0.25 * 20000 = 5000 ms.
                startDur = scrollX * 1.0f / (Math.max(1, imageCount) * DPUtils.dip2px(mContext, 60)) * videoCountDur;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mediaPlayer.seekTo((int) startDur, MediaPlayer.SEEK_CLOSEST);
                } else {
                    mediaPlayer.seekTo((int) startDur);
                }

                if (currentX == scrollX) {
                    isScrolling = false;
                } else {
                    currentX = scrollX;
                    isScrolling = true;
                }
                mHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
                if (isScrolling) {
                    mediaPlayer.pause();
                    objectAnimator.pause();
                    // Callbacks come only for a changed position, so a scroll the finger has left
                    // (a fling) is checked again 100 ms after its last one.
                    mHandler.removeCallbacks(settle);
                    if (!touching) {
                        mHandler.postDelayed(settle, 100);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_TIME);

                    mediaPlayer.start();
                    objectAnimator.start();
                }
            }
        });

        // Returning false lets the scroll view still receive every event and keep scrolling; this
        // listener only adds pausing, seeking and resuming around the gesture.
        scrollAE.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Holding the strip stops playback, the marker and the tick, so nothing loops
                    // the player back while the user picks a start.
                    case MotionEvent.ACTION_DOWN:
                        touching = true;
                        objectAnimator.pause();
                        mediaPlayer.pause();
                        mHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // Lifting the finger restarts the tick and resumes from the start derived from
                    // the latest scroll; if a fling keeps the strip moving, the scroll listener
                    // pauses again.
                    case MotionEvent.ACTION_UP:
                        touching = false;
                        mHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
                        mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_TIME);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo((int) startDur, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo((int) startDur);
                        }
                        mediaPlayer.start();
                        objectAnimator.start();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Seeks to the last computed start so the shown frame follows the finger.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo((int) startDur, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo((int) startDur);
                        }
                        break;
                }
                return false;
            }
        });
    }

    private void initVideo(Surface surface) {
        // Sizes the view from the file's metadata before the player is set up.
        initVideoSize();
        // A surface that comes back (after the app was in the background) gets a new player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.reset();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

            }
        });
        try {
            mediaPlayer.setDataSource(aexImage.getUpdatePath());
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepare();
            // Looping keeps the video running past its own end; the tick loop handles the end of
            // the selected segment.
            mediaPlayer.setLooping(true);
            videoRenderView.requestLayout();
            mediaPlayer.start();
            // Read after prepare; both the strip width and every startDur calculation depend on
            // it.
            videoCountDur = mediaPlayer.getDuration();

            mHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
            mHandler.sendEmptyMessage(MSG_UPDATE_PLAY_TIME);
            // Strip cells are sized so the window (screen width minus 160dp) covers exactly the
            // slot length. For example a 600px window, 60dp = 180px, a 20000 ms clip and a 5 s
            // slot give 600 * 20 / 5 / 180 = 13.3, rounded to 13 cells.
            imageCount = Math.round((DeviceUtils.getDeviceWidth(mContext) - DPUtils.dip2px(mContext, 160))
                            * videoCountDur / 1000.0f / aexImage.durationS / DPUtils.dip2px(mContext, 60));
            initVideoImage(imageCount);
            // The marker starts together with playback so the two stay in step.
            objectAnimator.start();
        } catch (IOException e) {
            e.printStackTrace();
            ToastUtils.show(mContext, "素材异常，请重试");
            finish();
        }
    }

    /**
     * Metadata of the source video, filled by initVideoSize.
     */
    private long width;
    private long height;
    private long duration;
    private long rotation;

    /**
     * Fits the texture view to the video's aspect ratio inside the view's current bounds. For 0 or
     * 180 degrees, the width is the view width when the video is smaller in both dimensions, and
     * otherwise the smaller of the two widths. Height then follows the ratio and is capped at the
     * view height, so 1920x1080 in a 1080x1500 view gets 1080x607. For other rotations the picture
     * stands on its side, so the full view height is used and width is height divided by the
     * ratio: the same video at 90 degrees in a 1500px-tall view gets 843x1500.
     */
    private void initVideoSize() {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(aexImage.getUpdatePath());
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

        DLog.d(TAG, "width: " + width + "|height: " + height + "|rotation: " + rotation + "|duration:" + duration);

        ViewGroup.LayoutParams params = videoRenderView.getLayoutParams();
        float aspectRatio = 1.0f * width / height;
        int pHeight = videoRenderView.getHeight();
        int pWidth = videoRenderView.getWidth();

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

        videoRenderView.setLayoutParams(params);
        DLog.d(TAG, "播放器大小: " + params.width + "x" + params.height);
    }


    private int imageCount;
    /**
     * Runs the 100 ms tick that keeps playback inside the selected segment. Each message schedules
     * the next one, and removing pending MSG_UPDATE_PLAY_TIME messages before each send keeps only
     * one chain alive.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_PLAY_TIME) {
                long currentPlayDur = mediaPlayer.getCurrentPosition();
                DLog.d(TAG, "currentPlayDur: " + currentPlayDur);
                DLog.d(TAG, "startDur: " + startDur);
                DLog.d(TAG, "endDur: " + (startDur + aexImage.durationS * 1000));
                // For example, startDur 5000 and a 3 s slot give an end of 8000 ms, and at 8000 or
                // later a playing player jumps back to 5000. A paused player is left alone, so a
                // held or scrolling strip is not overridden.
                if (currentPlayDur >= startDur + aexImage.durationS * 1000) {
                    if (mediaPlayer.isPlaying()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            mediaPlayer.seekTo((int) startDur, MediaPlayer.SEEK_CLOSEST);
                        } else {
                            mediaPlayer.seekTo((int) startDur);
                        }
                        mediaPlayer.start();
                    }
                }
                mHandler.removeMessages(MSG_UPDATE_PLAY_TIME);
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_TIME, 100);
            }
        }
    };

    private final int MSG_UPDATE_PLAY_TIME = 1;

    /**
     * Builds the thumbnail strip; the adapter shares bitmapList, which the SDK fills
     * asynchronously.
     */
    private void initVideoImage(int imageCount) {
        DLog.e(TAG, "imageCount:" + imageCount);
        List<Bitmap> bitmapList = new ArrayList<>();
        // A wrap_content list in the scroll view would only be as wide as the screen, so the strip
        // gets its full width up front.
        rvVideoPic.getLayoutParams().width = imageCount * DPUtils.dip2px(mContext, 60);
        AECropVideoAdapter adapter = new AECropVideoAdapter(R.layout.item_ae_crop_video_pic, bitmapList);
        rvVideoPic.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvVideoPic.setLayoutManager(layoutManager);

        // Thumbnails arrive one by one and are appended in arrival order, each one refreshing the
        // whole list.
        aexImage.getVideoThumbnailAsync(imageCount, new OnLanSongSDKThumbnailBitmapListener() {
            @Override
            public void onCompleted(boolean b) {

            }

            @Override
            public void onThumbnailBitmap(Bitmap bitmap) {
                bitmapList.add(bitmap);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, AeVideoCutTimeActivity.class));
    }

    private void initTrans(long duration) {
        // The marker travels the same screen width minus 160dp that the strip calculation treats
        // as the visible window.
        objectAnimator = ObjectAnimator.ofFloat(vTrans, "translationX",
                0, DeviceUtils.getDeviceWidth(mContext) - DPUtils.dip2px(mContext, 160));
        objectAnimator.setDuration(duration);
        objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        objectAnimator.setRepeatMode(ObjectAnimator.RESTART);
        objectAnimator.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the tick loop and a pending scroll check before releasing the player, because
        // each queries the player.
        mHandler.removeCallbacksAndMessages(null);
        if (objectAnimator != null) {
            objectAnimator.cancel();
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private class AECropVideoAdapter extends BaseQuickAdapter<Bitmap, BaseViewHolder> {
        public AECropVideoAdapter(int layoutResId, List<Bitmap> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Bitmap item) {
            helper.setImageBitmap(R.id.iv_ae_video_pic, item);
        }
    }
}
