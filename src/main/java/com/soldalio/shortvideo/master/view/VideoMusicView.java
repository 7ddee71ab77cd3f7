/*
 * A scrollable five-column grid for picking background music from one group, with tap-to-download
 * and VIP gating. setData fills the adapter with the group's own items and marks those whose file
 * already exists under Constants.MUSIC_PATH. Scrolling to the bottom triggers getMusicList, whose
 * result is posted through mHandler and appended to the adapter. A tap either starts a download
 * saved under the MD5 of the track URL, or, for a track that is already downloaded, highlights it
 * and reports it through OnMusicSelectListener. setData must run before load-more or
 * setSelectPosition, because both use the group and adapter it creates.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.MusicGroup;
import com.soldalio.shortvideo.master.model.MusicInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MusicListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MusicListResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.List;

/**
 * 选择背景音乐
 */
public class VideoMusicView extends FrameLayout {
    private String TAG = "VideoMusicView";
    private Context mContext;
    private RecyclerView rv_music;
    private MusicGroup musicGroup;
    private MusicAdapter musicAdapter;
    private SmartRefreshLayout refresh_layout;
    /**
     * Next page number that getMusicList requests. setData resets it to 2, and each successful
     * response advances it by one.
     */
    private int page = 1;
    private boolean isLock;
    /**
     * Receives only tracks whose status is 2, so their path field points to a local file.
     */
    private OnMusicSelectListener onMusicSelectListener;

    public VideoMusicView(Context context) {
        super(context);
        init(context);
    }

    public VideoMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        this.mContext = context;
        // Passing this as the root attaches the layout's views directly to this FrameLayout, so
        // the findViewById calls below find them.
        inflate(mContext, getLayoutId(), this);
        rv_music = findViewById(R.id.rv_music);
        refresh_layout = findViewById(R.id.refresh_layout);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 5);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        rv_music.setLayoutManager(gridLayoutManager);
        rv_music.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide requests for this context are paused while the list is settling after a
                // fling, and resumed when it is dragged or stops, so images are not loaded for
                // rows that scroll past.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(mContext).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(mContext).pauseRequests();
                        break;
                }
            }
        });

        // Only load-more is enabled, because the first page comes from setData rather than from a
        // pull-to-refresh request.
        refresh_layout.setEnableRefresh(false);
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onLoadMore");
                getMusicList();
            }
        });
    }

    public void setOnMusicSelectListener(OnMusicSelectListener onMusicSelectListener) {
        this.onMusicSelectListener = onMusicSelectListener;
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the view,
     * so request callbacks reach refresh_layout and the adapter on that thread. what 0 means the
     * request failed; what 1 carries the page list in obj.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    refresh_layout.finishLoadMore(false);
                    break;
                case 1:
                    List<MusicInfo> musicInfos = (List<MusicInfo>) msg.obj;
                    // A null or empty page is taken as the end of the list and switches the footer
                    // to its no-more-data state instead of appending.
                    if (musicInfos != null && musicInfos.size() > 0) {
                        refresh_layout.finishLoadMore(true);
                        musicAdapter.addList(musicInfos);
                    } else {
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    break;
            }
        }
    };

    /**
     * Requests page `page` of the current group, so setData must have set musicGroup first.
     */
    private void getMusicList() {
        new MusicListRequest.Builder(mContext)
                .setGroup_id(musicGroup.group_id)
                .setPage(page)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        List<MusicInfo> musicInfos = ((MusicListResponse) response).getListData();
                        //检查是否已下载
                        for (MusicInfo musicInfo : musicInfos) {
                            if (FileUtils.exists(new File(Constants.MUSIC_PATH, HASH.md5(musicInfo.url) + ".mp3").getAbsolutePath())) {
                                musicInfo.status = 2;
                                musicInfo.path = new File(Constants.MUSIC_PATH, HASH.md5(musicInfo.url) + ".mp3").getAbsolutePath();
                            }
                        }
                        Message message = new Message();
                        message.what = 1;
                        message.obj = musicInfos;
                        mHandler.sendMessage(message);

                        // The page advances only on success, so after an error the next load-more
                        // retries the same page. Example: after setData, page is 2, so the first
                        // load asks for page 2 and then page becomes 3.
                        page++;
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failure closes the load-more footer as unsuccessful and leaves page
                        // unchanged.
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    /**
     * 设置数据
     *
     * @param musicGroup
     */
    public void setData(MusicGroup musicGroup) {
        this.musicGroup = musicGroup;
        // The group's own items are shown as the first page, so the next request starts at page 2.
        page = 2;
        List<MusicInfo> musicInfos = musicGroup.items;

        //检查是否已下载
        for (MusicInfo musicInfo : musicInfos) {
            if (FileUtils.exists(new File(Constants.MUSIC_PATH, HASH.md5(musicInfo.url) + ".mp3").getAbsolutePath())) {
                musicInfo.status = 2;
                musicInfo.path = new File(Constants.MUSIC_PATH, HASH.md5(musicInfo.url) + ".mp3").getAbsolutePath();
            }
        }
        // A new adapter on every call clears the selection back to -1 and drops pages appended for
        // an earlier group.
        musicAdapter = new MusicAdapter(musicInfos);
        rv_music.setAdapter(musicAdapter);

        // Ends any refresh or load-more animation still running from the previous group.
        refresh_layout.finishRefresh();
        refresh_layout.finishLoadMore();

    }

    /**
     * Highlights a row without checking its download status or calling the listener. It requires
     * setData to have created musicAdapter.
     */
    public void setSelectPosition(int position) {
        musicAdapter.setCurrentPosition(position);
    }

    public int getLayoutId() {
        return R.layout.layout_music_picker;
    }

    /**
     * 音乐列表Adapter
     */
    private class MusicAdapter extends RecyclerView.Adapter {
        /**
         * Keeps the list object it was given, so addList also extends musicGroup.items.
         */
        private List<MusicInfo> musicInfos;
        /**
         * -1 means no row is highlighted.
         */
        private int currentPosition = -1;

        public MusicAdapter(List<MusicInfo> musicInfos) {
            this.musicInfos = musicInfos;
        }

        public void addList(List<MusicInfo> musicInfos) {
            this.musicInfos.addAll(musicInfos);
            notifyDataSetChanged();
        }

        public void setCurrentPosition(int position) {
            currentPosition = position;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(mContext).inflate(R.layout.item_video_music, parent, false);
            return new ViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            MusicInfo musicInfo = musicInfos.get(position);
            holder.tv_title.setText(musicInfo.name);

            if (position == currentPosition) {
                holder.contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                holder.contentView.setBackgroundResource(R.color.transparent);
            }
            // status 2 means downloaded, 1 means downloading, and any other value means not
            // downloaded. While downloading, the title shows the percentage instead of the name;
            // for example, progress 42 shows "42%".
            if (musicInfo.status == 2) {//已经下载好
                holder.iv_download.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                holder.tv_title.setText(musicInfo.name);
                holder.pb_progress.setProgress(0);
            } else if (musicInfo.status == 1) {//正在下载
                holder.iv_download.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                holder.tv_title.setText(musicInfo.progress + "%");
                holder.pb_progress.setProgress(musicInfo.progress);
            } else {//没有下载
                holder.iv_download.setVisibility(View.VISIBLE);
                holder.iv_image.setVisibility(View.GONE);
                holder.tv_title.setText(musicInfo.name);
                holder.pb_progress.setProgress(0);
            }

            holder.iv_vip.setVisibility(musicInfo.isVip ? VISIBLE : GONE);

            // position is captured at bind time, and the download callbacks use it to refresh this
            // row.
            holder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VIP tracks need a logged-in user and then membership. If either is missing,
                    // the matching screen opens and the tap ends there.
                    if (musicInfo.isVip) {
                        if (!MyApplication.getInstance().getUserInfo().isLogin) {
                            LoginActivity.start(mContext);
                            return;
                        }
                        if (!MyApplication.getInstance().getUserInfo().isVip) {
                            VipActivity.start(mContext);
                            return;
                        }
                    }
                    // Tapping the row that is already highlighted does nothing.
                    if (currentPosition != position) {
                        // Only a downloaded track can become the selection and be reported to the
                        // listener.
                        if (musicInfo.status == 2) {//已下载
                            currentPosition = position;
                            notifyDataSetChanged();
                            if (onMusicSelectListener != null) {
                                onMusicSelectListener.onMusicSelect(musicInfo);
                            }
                        } else if (musicInfo.status == 1) {//正在下载

                        } else {//未下载
                            // The row is marked as downloading before the download starts, so it
                            // redraws with progress and further taps fall into the status 1 branch
                            // and are ignored.
                            musicInfo.status = 1;
                            musicInfo.progress = 0;
                            notifyItemChanged(position);
                            DownloadUtils downloadUtils = new DownloadUtils(mContext);
                            downloadUtils.setSavePath(Constants.MUSIC_PATH);
                            // This name matches the existence check in setData and getMusicList,
                            // so the file is recognised after the view is reloaded.
                            downloadUtils.setFileName(HASH.md5(musicInfo.url) + ".mp3");
                            downloadUtils.setDownloadurl(musicInfo.url);
                            downloadUtils.setDownloadListener(new DownloadUtils.DownloadListener() {
                                @Override
                                public void onError() {
                                    // Error and cancel both return the row to not downloaded, so a
                                    // later tap starts the download again.
                                    musicInfo.status = 0;
                                    musicInfo.progress = 0;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onCancel() {
                                    musicInfo.status = 0;
                                    musicInfo.progress = 0;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void progress(int progress) {
                                    musicInfo.progress = progress;
                                    notifyItemChanged(position);
                                }

                                @Override
                                public void onDownloaded(String output) {
                                    musicInfo.status = 2;
                                    musicInfo.progress = 0;
                                    musicInfo.path = output;
                                    notifyItemChanged(position);
                                }
                            });
                            try {
                                downloadUtils.startDownload();
                            } catch (Exception e) {
                                e.printStackTrace();
                                musicInfo.status = 0;
                                musicInfo.progress = 0;
                                notifyItemChanged(position);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count grows as addList appends pages.
            return musicInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private TextView tv_title;
            private ImageView iv_image, iv_vip;
            private View contentView;
            private ProgressBar pb_progress;
            private ImageView iv_download;

            private ViewHolder(@NonNull View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_title = itemView.findViewById(R.id.tv_title);
                pb_progress = itemView.findViewById(R.id.pb_progress);
                iv_image = itemView.findViewById(R.id.iv_image);
                iv_vip = itemView.findViewById(R.id.iv_vip);
                iv_download = itemView.findViewById(R.id.iv_download);
            }
        }
    }

    /**
     * Called with a downloaded track whose path holds the local file.
     */
    public interface OnMusicSelectListener {
        void onMusicSelect(MusicInfo musicInfo);
    }
}
