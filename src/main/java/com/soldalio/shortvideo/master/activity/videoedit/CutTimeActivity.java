/*
 * Lets the user trim the video named by the "path" extra to a time range and export the trimmed
 * copy. initViewAndEvent reads the path and sizes the composition view from the video's
 * dimensions. Once that size is ready it builds a CompositionManager and connects the video as a
 * layer; when that finishes, the preview starts looping and the thumbnail strip is filled.
 * Dragging the ThumbnailView borders recomputes startTime and endTime through changeTime. The play
 * progress listener uses that range to loop, and exportVideo uses it to cut the layer before
 * writing the file.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.view.ThumbnailView;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOVideoAsset;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKPlayCompletedListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.lansosdk.videoeditor.MediaInfo;
import com.lansosdk.videoeditor.OnCompositionSizeReadyListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.utils.ZZProgressDialog;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CutTimeActivity extends BaseFragmentActivity {

    private TextView btn_export;
    //侦个图
    private GridView gv_thumb;
    private ThumbAdapter thumbAdapter;
    //拖动裁剪
    private ThumbnailView mThumbnailView;
    //当前的开始时间，结束时间
    private int startTime;
    private int endTime;
    private TextView tv_start_time;
    private TextView tv_end_time;
    private TextView tv_total_time;
    //原视频路径
    private String mVideoPath;

    /**
     * Stays null until initThumbs runs after the layer is connected, so the export button does
     * nothing before then.
     */
    private LSOLayer currentLayer;
    private LSOConcatCompositionView compositionView;
    private CompositionManager compositionManager;
    /**
     * Output size for both the composition view and the export; starts at 720x1280 and is replaced
     * by the asset's own size when it reports a nonzero width and height.
     */
    private int width, height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cut_time);
        BannerUtils.setBannerStyle(mActivity, true);
        BannerUtils.setTitle(mActivity, "裁剪时长");
    }

    @Override
    public void initViewAndEvent() {
        btn_export = findViewById(R.id.btn_export);
        btn_export.setVisibility(View.VISIBLE);
        btn_export.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentLayer != null) {
                    // The selection must be strictly longer than one second; for example startTime
                    // 2000 with endTime 3000 is rejected, while endTime 3001 is accepted.
                    if (startTime >= 0 && endTime > 0 && endTime > startTime + 1000) {
                        exportVideo();
                    } else {
                        ToastUtils.show(mContext, "请指定截取区域");
                    }
                }
            }
        });

        mVideoPath = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(mVideoPath)) {
            finish();
        }

        compositionView = findViewById(R.id.compositionView);
        tv_start_time = findViewById(R.id.tv_start_time);
        tv_end_time = findViewById(R.id.tv_end_time);
        tv_total_time = findViewById(R.id.tv_total_time);
        gv_thumb = findViewById(R.id.gv_thumb);
        thumbAdapter = new ThumbAdapter();
        gv_thumb.setAdapter(thumbAdapter);
        mThumbnailView = findViewById(R.id.thumbView);
        // Each border drag pauses playback and recomputes the range, which also seeks to the new
        // start; a scroll state change resumes playback.
        mThumbnailView.setOnScrollBorderListener(new ThumbnailView.OnScrollBorderListener() {
            @Override
            public void OnScrollBorder(float leftInterval, float rightInterval) {
                compositionView.pause();
                changeTime();
            }

            @Override
            public void onScrollStateChange() {
                compositionView.resume();
            }
        });

        // Fallback size, kept if opening the asset throws or if it reports a zero width or height.
        width = 720;
        height = 1280;
        try {
            LSOVideoAsset mLsoVideoAsset = new LSOVideoAsset(mVideoPath);
            if (mLsoVideoAsset.getWidth() != 0 && mLsoVideoAsset.getHeight() != 0) {
                width = mLsoVideoAsset.getWidth();
                height = mLsoVideoAsset.getHeight();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The manager is built inside this callback because it is constructed from the view, and
        // the layer is connected only after the view has accepted its size.
        compositionView.setCompositionSizeAsync(width, height, new OnCompositionSizeReadyListener() {
            @Override
            public void onSizeReady() {
                try {
                    compositionManager = new CompositionManager(compositionView);
                    initVideo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Wraps the single path in a MediaData marked as video and connects it. Progress is shown in a
     * dialog; on completion the dialog is dismissed, the preview starts, and then initThumbs sets
     * currentLayer.
     */
    private void initVideo() {
        try {
            MediaData mediaData = new MediaData();
            mediaData.isVideo = true;
            mediaData.path = mVideoPath;
            compositionManager.connectVideoLayer(Arrays.asList(mediaData), new CompositionManager.OnConnectVideoListener() {
                @Override
                public void onProgress(int progress, int current, int count) {
                    ZZProgressDialog.showMessage((Activity) mContext, "正在准备素材: " + progress + "%(" + current + " / " + count + ")");
                }

                @Override
                public void onComplete() {
                    ZZProgressDialog.releaseDialog();
                    previewVideo();
                    initThumbs();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //播放原视频
    private void previewVideo() {
        // Returns early so a second call does not reinstall listeners or restart a preview that is
        // already running.
        if (compositionView.isRunning()) {
            return;
        }

        compositionView.setOnLanSongSDKPlayProgressListener(new OnLanSongSDKPlayProgressListener() {
            @Override
            public void onLanSongSDKPlayProgress(long currentTime, int progress) {
                // currentTime is in microseconds while endTime is in milliseconds; with endTime
                // 5000, reaching 5,000,000 µs jumps back to startTime so only the selection loops.
                if (currentTime >= endTime * 1000L && compositionView.isPlaying()) {
                    compositionView.seekToTimeUs(startTime * 1000L);
                    compositionView.resume();
                }
            }
        });
        // If playback runs to the end of the whole composition, it also restarts from the
        // selection start instead of from zero.
        compositionView.setOnLanSongSDKPlayCompletedListener(new OnLanSongSDKPlayCompletedListener() {
            @Override
            public void onLanSongSDKPlayCompleted() {
                compositionView.seekToTimeUs(startTime * 1000L);
                compositionView.resume();
            }
        });

        // Turns off touch on all layers so the user cannot move the video layer in the preview.
        compositionView.setAllLayerTouchEnable(false);

        compositionView.setLooping(true);  //设置为循环播放.
        compositionView.startPreview(); //开始播放预览.
    }

    private void initThumbs() {
        currentLayer = compositionManager.getCurrentLayer();
        changeTime();
        if (currentLayer != null) {
            // Requests 15 thumbnails, which matches the adapter's cap of 15 items.
            List<Bitmap> displayBitmaps = currentLayer.getThumbnailListWithCount(15);
            thumbAdapter.addList(displayBitmaps);
        }
    }


    /**
     * Reads the duration in milliseconds on every call, then maps each border's position, as a
     * fraction of the ThumbnailView width, to a time. For example, with a 10000 ms video, a 500 px
     * view and borders at 100 and 400, startTime is 2000, endTime is 8000 and the total label
     * shows 6 seconds.
     */
    private void changeTime() {
        MediaMetadataRetriever mMetadataRetriever = new MediaMetadataRetriever();
        mMetadataRetriever.setDataSource(mVideoPath);
        //获取视频长度
        long duration = Long.parseLong(mMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        DLog.d(TAG, "duration: " + duration);

        startTime = (int) (duration * (mThumbnailView.getLeftInterval() / mThumbnailView.getWidth()));
        endTime = (int) (duration * (mThumbnailView.getRightInterval() / mThumbnailView.getWidth()));
        DLog.d(TAG, "changeTime: startTime=" + startTime + ",endTime=" + endTime);
        // The start and end labels always show 0 and the full duration; only the total label
        // reflects the selection.
        tv_start_time.setText(DateUtils.parseSecond(0L));
        tv_end_time.setText(DateUtils.parseSecond(duration / 1000));
        tv_total_time.setText(DateUtils.parseSecond((endTime - startTime) / 1000));
        // Null after onDestroy; otherwise the preview jumps to the new start so the user sees the
        // chosen frame.
        if (compositionView != null) {
            compositionView.seekToTimeUs(startTime * 1000L);
        }
    }

    /**
     * Cuts the layer to the selected range in microseconds and exports at the composition size.
     * When export finishes the activity closes in both outcomes; if the output file exists, the
     * preview screen opens with it, otherwise a failure toast is shown.
     */
    private void exportVideo() {
        currentLayer.setCutDurationUs(startTime * 1000L, endTime * 1000L);
        compositionView.setOnLanSongSDKExportProgressListener(new OnLanSongSDKExportProgressListener() {
            @Override
            public void onLanSongSDKExportProgress(long ptsUs, int completedPercent) {
                ZZProgressDialog.showMessage((Activity) mContext, "视频导出中: " + completedPercent + "%");
            }
        });
        compositionView.setOnLanSongSDKExportCompletedListener(new OnLanSongSDKExportCompletedListener() {
            @Override
            public void onLanSongSDKExportCompleted(String videoPath) {
                ZZProgressDialog.releaseDialog();
                MediaInfo.checkFile(videoPath);
                File videoFile = new File(videoPath);
                if (videoFile.exists()) {
                    finish();
                    VideoPreviewActivity.start(mContext, videoPath, Constants.getCameraTargetPath());
                } else {
                    finish();
                    ToastUtils.show(mContext, "导出失败，请重试");
                }
            }
        });
        compositionView.startExport(width, height);
    }


    /**
     * Pauses and resumes the preview with the activity; the null checks cover the period after
     * onDestroy clears the view.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (compositionView != null) {
            compositionView.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (compositionView != null) {
            compositionView.resume();
        }
    }

    /**
     * Releases the composition view's resources and drops the layer reference, so the lifecycle
     * callbacks above skip their work afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compositionView != null) {
            compositionView.release();
            compositionView = null;
        }

        if (currentLayer != null) {
            currentLayer = null;
        }
    }

    /**
     * Grid adapter for the thumbnail strip; bitmaps are loaded into each cell through Glide.
     */
    private class ThumbAdapter extends BaseAdapter {

        private List<Bitmap> images;
        private LayoutInflater mLayoutInflater;

        public ThumbAdapter() {
            images = new ArrayList<>();
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        public void addItem(Bitmap bitmap) {
            this.images.add(bitmap);
            notifyDataSetChanged();
        }

        /**
         * Replaces the backing list with the given one instead of appending to it.
         */
        public void addList(List<Bitmap> list) {
            this.images = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Shows at most 15 cells, even if the list holds more bitmaps.
            return Math.min(images.size(), 15);
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled cells through the Holder stored as the view tag, so the image view is
         * looked up only when a cell is first inflated.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_video_thumb, null);
                holder = new Holder();
                holder.iv_image = convertView.findViewById(R.id.iv_image);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            Glide.with(mActivity).load(images.get(position)).into(holder.iv_image);
            return convertView;
        }

        private class Holder {
            private ImageView iv_image;
        }
    }
}
