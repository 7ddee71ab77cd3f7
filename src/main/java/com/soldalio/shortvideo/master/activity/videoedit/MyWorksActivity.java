/*
 * Lists the videos stored in VideoCacheUtils as this app's saved works and lets the user play,
 * share, rename, inspect or delete each one. loadWorks builds MediaData entries on a background
 * thread and skips paths whose file is gone. It hands the whole list to mHandler, which swaps it
 * into works and refreshes WorksAdapter and the empty label. Tapping a row plays it in the inline
 * player, and the more button opens the toolbar dialog, whose menu ids route to share, rename,
 * detail and delete. playingData ties the player to one entry, so recordProgress writes its
 * progress before every switch, stop or pause. Renaming or deleting that entry stops playback
 * first.
 */
package com.soldalio.shortvideo.master.activity.videoedit;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.dialog.FileDeleteDialog;
import com.soldalio.shortvideo.master.dialog.FileDetailDialog;
import com.soldalio.shortvideo.master.dialog.FileRenameDialog;
import com.soldalio.shortvideo.master.dialog.FileToolbarDialog;
import com.soldalio.shortvideo.master.gsyvideo.SimpleControllerViewPlayer;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.shuyu.gsyvideoplayer.player.IjkPlayerManager;
import com.shuyu.gsyvideoplayer.player.PlayerFactory;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DateUtils;
import com.zz.utils.FormatUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的作品：保存过的视频（video.db），可播放、分享、重命名、查看详情、删除
 */
public class MyWorksActivity extends BaseFragmentActivity {

    /**
     * What of the single message loadWorks posts; its obj is the complete List<MediaData> built
     * off the main thread.
     */
    private static final int MSG_LIST = 1;

    private RecyclerView rv_works;
    private TextView tv_empty;
    private View fl_player;
    private SimpleControllerViewPlayer videoPlayer;
    private WorksAdapter worksAdapter;
    /**
     * Backing list of WorksAdapter, changed only on the main thread; rename and delete find an
     * entry with indexOf and compare it with playingData by reference, so the same MediaData
     * objects must stay in the list while they are edited.
     */
    private final List<MediaData> works = new ArrayList<>();
    /**
     * 正在播放的作品
     */
    private MediaData playingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_works);
        BannerUtils.setTitle(mActivity, "我的作品");
        BannerUtils.showBannerDivider(this);
        // 分享时直接给出 file:// 地址
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        }
        // Selects the IJK engine through the static PlayerFactory, so the choice applies to every
        // GSY player created afterwards, not only this screen's.
        PlayerFactory.setPlayManager(IjkPlayerManager.class);
    }

    @Override
    public void initViewAndEvent() {
        tv_empty = findViewById(R.id.tv_empty);
        fl_player = findViewById(R.id.fl_player);
        videoPlayer = findViewById(R.id.video_player);
        rv_works = findViewById(R.id.rv_works);
        rv_works.setLayoutManager(new LinearLayoutManager(mContext));
        worksAdapter = new WorksAdapter();
        rv_works.setAdapter(worksAdapter);
        // Loading starts only after the adapter is attached, because the handler calls
        // notifyDataSetChanged on worksAdapter when the list arrives.
        loadWorks();
    }

    private void loadWorks() {
        // The file checks and one media-store query per path run here rather than on the main
        // thread; works itself does not change until the message is handled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<MediaData> list = new ArrayList<>();
                // 新保存的在前；已不存在的文件跳过
                for (String path : VideoCacheUtils.getVideoPathList(mContext)) {
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    MediaData data = new MediaData();
                    data.path = path;
                    data.name = file.getName();
                    data.size = file.length();
                    // File gives milliseconds and integer division keeps whole seconds, e.g. 5,250
                    // ms becomes 5, the same unit SelectAlbumActivity reads from DATE_MODIFIED.
                    data.lastModified = file.lastModified() / 1000;
                    data.isVideo = true;
                    // 0 when the media store has no row for the path, and the row then shows a
                    // zero duration.
                    data.duration = queryDuration(path);
                    list.add(data);
                }
                // One message carries the whole list, so the screen goes from the old list to the
                // new one in a single step.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_LIST, list));
            }
        }).start();
    }

    /**
     * 时长取自媒体库（保存时已发出扫描广播），查不到为 0
     */
    private long queryDuration(String path) {
        // Rows are matched on the DATA column equal to the full path; try-with-resources closes
        // the cursor on every exit, and any query failure is logged and falls through to 0.
        try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DURATION}, MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first matching row counts; the value is in milliseconds, which the
                // adapter divides by 1000 for display.
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Bound to the main looper, so the list swap and adapter calls run on the UI thread whichever
     * thread sent the message.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_LIST) {
                works.clear();
                // Unchecked cast: MSG_LIST messages only ever carry the list built in loadWorks.
                works.addAll((List<MediaData>) msg.obj);
                worksAdapter.notifyDataSetChanged();
                updateEmpty();
            }
        }
    };

    private void updateEmpty() {
        // Shown exactly when works is empty, both after loading and after a delete removes the
        // last entry.
        tv_empty.setVisibility(works.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void play(MediaData data) {
        // Saves the previous video's progress under its own path before playingData is
        // overwritten; on the first play playingData is null and nothing is saved.
        recordProgress();
        playingData = data;
        fl_player.setVisibility(View.VISIBLE);
        videoPlayer.setUp(data.path, true, "");
        // A new ImageView is made for each play and used as the player's cover; Glide decodes a
        // frame of the video file into it.
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(mContext).load(new File(data.path)).diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().into(imageView);
        videoPlayer.setThumbImageView(imageView);
        videoPlayer.startPlayLogic();
    }

    /**
     * 保存播放进度，详细信息里显示为浏览记录；播完时进度等于时长
     */
    private void recordProgress() {
        if (playingData == null) {
            return;
        }
        // A non-positive duration means the player has no length to report, so nothing is written.
        long duration = videoPlayer.getDuration();
        if (duration > 0) {
            // Example: a 60,000 ms video left at 12,000 ms records 12,000 of 60,000, while one
            // that ran to its end records 60,000 of 60,000 whatever position the player reports.
            long current = videoPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_AUTO_COMPLETE ? duration : videoPlayer.getCurrentPositionWhenPlaying();
            VideoCacheUtils.addVideoRecord(mContext, playingData.path, current, duration);
        }
    }

    private void stopPlaying() {
        // Must run before release, since the position and duration are read from the live player.
        recordProgress();
        videoPlayer.release();
        playingData = null;
        fl_player.setVisibility(View.GONE);
    }

    private void showToolbarDialog(final MediaData data) {
        FileToolbarDialog dialog = new FileToolbarDialog(mContext, new FileToolbarDialog.OnMenuClickListener() {
            @Override
            public void onMenuClick(int menuId) {
                // Menu ids other than these four are ignored.
                switch (menuId) {
                    case FileToolbarDialog.menu_share:
                        share(data);
                        break;
                    case FileToolbarDialog.menu_rename:
                        showRenameDialog(data);
                        break;
                    case FileToolbarDialog.menu_detail:
                        FileDetailDialog detailDialog = new FileDetailDialog(mContext);
                        detailDialog.setFileInfo(data);
                        detailDialog.show();
                        break;
                    case FileToolbarDialog.menu_delete:
                        showDeleteDialog(data);
                        break;
                }
            }
        });
        dialog.setName(data.name);
        dialog.show();
    }

    private void share(MediaData data) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(data.path)));
        // The chooser asks for the receiving app each time instead of using a remembered default.
        startActivity(Intent.createChooser(intent, "分享"));
    }

    private void showRenameDialog(final MediaData data) {
        // Only the right button acts; the left-button callback is empty, so the file stays
        // untouched.
        FileRenameDialog dialog = new FileRenameDialog(mContext, new FileRenameDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
            }

            @Override
            public void onRightButtonClick(String name) {
                rename(data, name);
            }
        });
        dialog.setName(data);
        dialog.show();
    }

    private void rename(MediaData data, String name) {
        File oldFile = new File(data.path);
        // The target stays in the same folder as the old file, with name taken as a bare file
        // name.
        File newFile = new File(oldFile.getParentFile(), name);
        // Keeping the same name is a silent no-op; this check must come before the exists test,
        // which would otherwise report the file itself as taken.
        if (name.equals(data.name)) {
            return;
        }
        // A slash would place the file in another folder and an existing name would clash, so both
        // are refused before playback or files are touched.
        if (name.contains("/") || newFile.exists()) {
            ToastUtils.show(mContext, "文件名不可用");
            return;
        }
        // Playback of this entry stops and its progress is saved under the old path before the
        // file moves.
        if (data == playingData) {
            stopPlaying();
        }
        if (!oldFile.renameTo(newFile)) {
            ToastUtils.show(mContext, "重命名失败");
            return;
        }
        // The cache is keyed by the old path, so this must happen before data.path is replaced
        // below.
        VideoCacheUtils.renameVideoPath(mContext, data.path, newFile.getAbsolutePath());
        // Scanning both paths lets the media store drop the old entry and index the new one.
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(oldFile)));
        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(newFile)));
        data.path = newFile.getAbsolutePath();
        data.name = newFile.getName();
        // Same object, so its position is unchanged and only that row is rebound.
        worksAdapter.notifyItemChanged(works.indexOf(data));
        ToastUtils.show(mContext, "重命名成功");
    }

    private void showDeleteDialog(final MediaData data) {
        FileDeleteDialog dialog = new FileDeleteDialog(mContext, new OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {
            }

            @Override
            public void onRightButtonClick() {
                // The entry being deleted is stopped first so the player is not left on a removed
                // file.
                if (data == playingData) {
                    stopPlaying();
                }
                File file = new File(data.path);
                // A file that is already gone counts as deleted; only an existing file that cannot
                // be removed aborts, leaving the list and cache unchanged.
                if (file.exists() && !file.delete()) {
                    ToastUtils.show(mContext, "删除失败");
                    return;
                }
                VideoCacheUtils.deleteVideoPath(mContext, data.path);
                // Scanning the now-missing path makes the media store drop its entry.
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                // The index is taken before removal so notifyItemRemoved targets the right row.
                int index = works.indexOf(data);
                works.remove(index);
                worksAdapter.notifyItemRemoved(index);
                updateEmpty();
            }
        });
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Progress is saved on every pause, so the record survives even if the screen is never
        // resumed.
        recordProgress();
        // Only a playing video is paused, and onResume only resumes one in the pause state, so an
        // unstarted or finished video is not started by returning to the screen.
        if (videoPlayer != null && videoPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING) {
            videoPlayer.onVideoPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoPlayer != null && videoPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PAUSE) {
            videoPlayer.onVideoResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoPlayer != null) {
            videoPlayer.release();
        }
        // Drops a list message still queued so it is not handled after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private class WorksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_works, parent, false);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            // Binding reads works directly, so every change to works is followed by a notify call.
            MediaData data = works.get(position);
            Glide.with(mContext).load(new File(data.path))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .into(itemHolder.iv_image);
            itemHolder.tv_name.setText(data.name);
            // Size is formatted from bytes, and the duration goes from milliseconds to whole
            // seconds, e.g. 95,400 ms is passed as 95.
            itemHolder.tv_info.setText(FormatUtils.formatBytesInByte(data.size) + "  " + DateUtils.parseSecond(data.duration / 1000));
            // Listeners are set on every bind because holders are recycled; each lambda captures
            // this row's MediaData.
            itemHolder.content_view.setOnClickListener(v -> play(data));
            itemHolder.tv_more.setOnClickListener(v -> showToolbarDialog(data));
        }

        @Override
        public int getItemCount() {
            return works.size();
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public View content_view;
            public ImageView iv_image;
            public TextView tv_name;
            public TextView tv_info;
            public View tv_more;

            public ItemHolder(View v) {
                super(v);
                content_view = v.findViewById(R.id.content_view);
                iv_image = v.findViewById(R.id.iv_image);
                tv_name = v.findViewById(R.id.tv_name);
                tv_info = v.findViewById(R.id.tv_info);
                tv_more = v.findViewById(R.id.tv_more);
            }
        }
    }
}
