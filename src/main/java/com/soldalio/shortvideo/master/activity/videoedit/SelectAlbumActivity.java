/*
 * Lets the user pick items from the device media store and returns them in the order picked.
 * initViewAndEvent reads the extras, sets up two four-column grids and starts loading. Video and
 * image lists come from FileManager's cache when it holds rows; otherwise queryMedia streams
 * MediaStore rows, one message per row, to mHandler, which appends each row to the matching
 * adapter. Taps go through toggleSelect, which keeps selectList and refreshes both grids so the
 * order badges stay right. The OK button writes the loaded lists back into FileManager before
 * building the result.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.FileManager;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 相册选择：media 0 图片和视频（分两个标签），1 仅视频，3 本地音频。最多选择 max 个，
 * 以 RESULT_OK 返回 "list"（ArrayList&lt;MediaData&gt;），并原样带回 "media"、"max"、"model"，
 * 选中了视频时 "video" 为 true。
 */
public class SelectAlbumActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Each message carries one MediaData row; the row's isVideo and isAudio flags decide which
     * adapter receives it.
     */
    private static final int MSG_ITEM = 1;

    /**
     * Any value other than 0 and 3 is handled as video only.
     */
    private int media;
    private int max;
    /**
     * Not used on this screen except to be sent back with the result.
     */
    private int model;
    /**
     * 1 显示视频（media 3 时为音频），2 显示图片；只有 media 0 可切换
     */
    private int showIndex = 1;

    private RecyclerView rv_video;
    private RecyclerView rv_image;
    private TextView tv_video;
    private TextView tv_image;
    private TextView tv_select_number;
    private AlbumAdapter videoAdapter;
    private AlbumAdapter imageAdapter;
    /**
     * 按选择顺序保存
     */
    private final ArrayList<MediaData> selectList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_album);
        BannerUtils.setBannerStyle(mActivity, true);
    }

    @Override
    public void initViewAndEvent() {
        // Missing extras default to video only, with one item.
        media = getIntent().getIntExtra("media", 1);
        // Clamped to at least 1, e.g. 0 or -2 becomes 1, so a selection is always possible and the
        // counter never shows a zero limit.
        max = Math.max(1, getIntent().getIntExtra("max", 1));
        model = getIntent().getIntExtra("model", 0);
        if (media == 0) {
            BannerUtils.setTitle(mActivity, "选择素材");
        } else if (media == 3) {
            BannerUtils.setTitle(mActivity, "选择音频");
        } else {
            BannerUtils.setTitle(mActivity, "选择视频");
        }

        tv_video = findViewById(R.id.tv_video);
        tv_image = findViewById(R.id.tv_image);
        tv_video.setOnClickListener(this);
        tv_image.setOnClickListener(this);
        tv_select_number = findViewById(R.id.tv_select_number);
        findViewById(R.id.btn_ok).setOnClickListener(this);

        rv_video = findViewById(R.id.rv_video);
        // Four columns; fixed size because item changes do not resize the grid itself.
        rv_video.setLayoutManager(new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false));
        rv_video.setHasFixedSize(true);
        // When media is 3 this adapter holds the audio rows, and rv_video shows them.
        videoAdapter = new AlbumAdapter(mContext);
        rv_video.setAdapter(videoAdapter);

        rv_image = findViewById(R.id.rv_image);
        rv_image.setLayoutManager(new GridLayoutManager(mContext, 4, RecyclerView.VERTICAL, false));
        rv_image.setHasFixedSize(true);
        imageAdapter = new AlbumAdapter(mContext);
        rv_image.setAdapter(imageAdapter);

        // Both updates run before loading, so the tab state and the 0/max counter are right while
        // rows stream in.
        updateTabUI();
        updateSelectNumber();

        if (media == 0) {
            loadVideoData();
            loadImageData();
        } else if (media == 3) {
            loadAudioData();
        } else {
            loadVideoData();
        }
    }

    private void updateTabUI() {
        if (media == 0) {
            tv_video.setSelected(showIndex == 1);
            tv_image.setSelected(showIndex == 2);
        } else {
            // 单一类型没有可切换的标签
            findViewById(R.id.ll_tab).setVisibility(View.GONE);
        }
        // showIndex stays 1 unless media is 0, so only rv_video is ever visible in the single-type
        // modes.
        rv_video.setVisibility(showIndex == 1 ? View.VISIBLE : View.GONE);
        rv_image.setVisibility(showIndex == 2 ? View.VISIBLE : View.GONE);
    }

    private void updateSelectNumber() {
        // Example: two picks with max 9 show 2/9.
        tv_select_number.setText("已选择 " + selectList.size() + "/" + max);
    }

    private void loadVideoData() {
        // 与 AEVideoSelectActivity 共用 FileManager 中缓存的列表
        if (FileManager.getInstance().getVideoList() != null && FileManager.getInstance().getVideoList().size() > 0) {
            videoAdapter.setList(FileManager.getInstance().getVideoList());
            return;
        }
        queryMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, false);
    }

    private void loadImageData() {
        if (FileManager.getInstance().getImageList() != null && FileManager.getInstance().getImageList().size() > 0) {
            imageAdapter.setList(FileManager.getInstance().getImageList());
            return;
        }
        queryMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, false);
    }

    private void loadAudioData() {
        // Audio is never cached in FileManager, so it is always read fresh.
        queryMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, true);
    }

    /**
     * 按 DATE_MODIFIED 倒序读取 MediaStore，每行作为一条消息交给主线程，列表逐行填充
     */
    private void queryMedia(final Uri uri, final boolean video, final boolean audio) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // All columns are requested, newest first by DATE_MODIFIED.
                Cursor cursor = mContext.getContentResolver().query(uri, null, null, null, MediaStore.MediaColumns.DATE_MODIFIED + " DESC ");
                // Without a cursor the thread ends and the grid stays empty, with no message to
                // the user.
                if (cursor == null) {
                    return;
                }
                DLog.d(TAG, uri + " 共有: " + cursor.getCount());
                // Rows are posted in cursor order and the handler appends them in that order, so
                // the grid keeps newest-first order while it fills.
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                    // 与 AEVideoSelectActivity 一致，跳过 GIF
                    if (path == null || (!video && !audio && path.toLowerCase().endsWith("gif"))) {
                        continue;
                    }
                    MediaData info = new MediaData();
                    info.id = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    info.path = path;
                    info.name = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                    // Falls back to the last path segment when the display name is empty.
                    if (TextUtils.isEmpty(info.name)) {
                        info.name = new File(path).getName();
                    }
                    // DATE_MODIFIED is in seconds, the same unit MyWorksActivity stores in
                    // lastModified.
                    info.lastModified = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED));
                    info.size = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));
                    info.isVideo = video;
                    info.isAudio = audio;
                    // Images keep the default duration; only video and audio rows read DURATION,
                    // in milliseconds.
                    if (video || audio) {
                        info.duration = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION));
                    }
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_ITEM, info));
                }
                cursor.close();
            }
        }).start();
    }

    /**
     * Runs on the main looper, so the adapters are changed only on the UI thread while the query
     * threads keep producing rows.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_ITEM) {
                MediaData data = (MediaData) msg.obj;
                // 视频和音频进第一个列表，图片进第二个
                if (data.isVideo || data.isAudio) {
                    videoAdapter.addItem(data);
                } else {
                    imageAdapter.addItem(data);
                }
            }
        }
    };

    private void toggleSelect(MediaData data) {
        // A second tap on a picked item removes it; at the limit new picks are refused with a
        // toast, but removal still works. For example, with max 3 and three picked, a fourth tap
        // is refused, while tapping a picked item frees a slot.
        if (selectList.contains(data)) {
            selectList.remove(data);
        } else if (selectList.size() >= max) {
            ToastUtils.show(mContext, "最多只能选择" + max + "个");
            return;
        } else {
            selectList.add(data);
        }
        // Both grids are refreshed because removing a pick renumbers every later badge, and those
        // items may sit in either tab; e.g. dropping pick 1 of three turns 2 and 3 into 1 and 2.
        videoAdapter.notifyDataSetChanged();
        imageAdapter.notifyDataSetChanged();
        updateSelectNumber();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_video:
                if (showIndex != 1) {
                    showIndex = 1;
                    updateTabUI();
                }
                break;
            case R.id.tv_image:
                if (showIndex != 2) {
                    showIndex = 2;
                    updateTabUI();
                }
                break;
            case R.id.btn_ok:
                // An empty selection keeps the screen open.
                if (selectList.isEmpty()) {
                    ToastUtils.show(mContext, "请先选择素材");
                    return;
                }
                // 读完的列表留在 FileManager 里，下次进入不再查询 MediaStore
                if (media != 3) {
                    // Audio runs are left out because their rows sit in videoAdapter and would be
                    // cached as the video list; a list that stayed empty leaves the cache as it
                    // was.
                    if (videoAdapter.photoDataList.size() > 0) {
                        FileManager.getInstance().setVideoList(videoAdapter.photoDataList);
                    }
                    if (imageAdapter.photoDataList.size() > 0) {
                        FileManager.getInstance().setImageList(imageAdapter.photoDataList);
                    }
                }
                boolean video = false;
                for (MediaData data : selectList) {
                    // video becomes true if any pick is a video, e.g. two images and one video
                    // give true.
                    video |= data.isVideo;
                    // AEVideoSelectActivity 缓存的条目没有名字
                    if (TextUtils.isEmpty(data.name)) {
                        data.name = new File(data.path).getName();
                    }
                }
                Intent intent = new Intent();
                // A new ArrayList holds the picks in selection order, separate from selectList.
                intent.putExtra("list", new ArrayList<>(selectList));
                intent.putExtra("media", media);
                intent.putExtra("max", max);
                intent.putExtra("model", model);
                intent.putExtra("video", video);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    private class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Starts as its own empty list; after setList it is the FileManager list itself, and the
         * OK handler writes this same reference back into the cache.
         */
        private List<MediaData> photoDataList = new ArrayList<>();
        private Context mContext;

        public AlbumAdapter(Context context) {
            this.mContext = context;
        }

        public void setList(List<MediaData> list) {
            photoDataList = list;
            notifyDataSetChanged();
        }

        public void addItem(MediaData mediaData) {
            photoDataList.add(mediaData);
            // Appending with notifyItemInserted adds one row without rebinding the rows already
            // shown as items stream in.
            notifyItemInserted(photoDataList.size() - 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_album, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            MediaData photoData = photoDataList.get(position);
            if (photoData.isAudio) {
                // Cancels any image Glide is still loading into this recycled view, so it cannot
                // replace the music icon later.
                Glide.with(mContext).clear(itemHolder.iv_image);
                itemHolder.iv_image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                itemHolder.iv_image.setImageResource(R.drawable.icon_m_music);
                itemHolder.tv_name.setVisibility(View.VISIBLE);
                itemHolder.tv_name.setText(photoData.name);
            } else {
                // The scale type is set again here because a recycled holder may have been set to
                // CENTER_INSIDE for audio.
                itemHolder.iv_image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(mContext).load(new File(photoData.path))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .centerCrop().thumbnail(0.1f)
                        .into(itemHolder.iv_image);
                itemHolder.tv_name.setVisibility(View.GONE);
            }
            if (photoData.isVideo || photoData.isAudio) {
                itemHolder.tv_duration.setVisibility(View.VISIBLE);
                // Milliseconds converted to whole seconds for the duration label.
                itemHolder.tv_duration.setText(DateUtils.parseSecond(photoData.duration / 1000));
            } else {
                itemHolder.tv_duration.setVisibility(View.GONE);
            }
            // 选中时显示选择顺序
            int index = selectList.indexOf(photoData);
            // indexOf gives the 0-based place in selectList, shown 1-based, so the first pick
            // shows 1.
            if (index >= 0) {
                itemHolder.tv_index.setVisibility(View.VISIBLE);
                itemHolder.tv_index.setText(String.valueOf(index + 1));
                itemHolder.content_view.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                itemHolder.tv_index.setVisibility(View.GONE);
                itemHolder.content_view.setBackgroundResource(R.color.transparent);
            }
            // The listener is set again on each bind so it toggles this row's current item.
            itemHolder.content_view.setOnClickListener(v -> toggleSelect(photoData));
        }

        @Override
        public int getItemCount() {
            return photoDataList.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public View content_view;
            public ImageView iv_image;
            public TextView tv_duration;
            public TextView tv_name;
            public TextView tv_index;

            public ItemHolder(View v) {
                super(v);
                content_view = v.findViewById(R.id.content_view);
                iv_image = v.findViewById(R.id.iv_image);
                tv_duration = v.findViewById(R.id.tv_duration);
                tv_name = v.findViewById(R.id.tv_name);
                tv_index = v.findViewById(R.id.tv_index);
            }
        }
    }
}
