/*
 * Shows a five-column grid of sound effects for one SoundGroup and pages further items from the
 * server on load-more. Each sound must be downloaded before it can be selected, to an mp3 under
 * Constants.SOUND_PATH named by the MD5 of its URL. setData must run before load-more or
 * setSelectPosition, because it stores soundGroup and creates the adapter. Server results reach
 * the views through mHandler: what 0 means a failed request, and what 1 carries the new list.
 * Download state lives on each SoundInfo (status and progress). A tap either selects a downloaded
 * sound and notifies the listener, or starts its download; VIP items first require login and VIP.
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
import com.soldalio.shortvideo.master.model.SoundGroup;
import com.soldalio.shortvideo.master.model.SoundInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.SoundListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.SoundListResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.List;

public class SoundEffectsView extends FrameLayout {
    private String             TAG              = SoundEffectsView.class.getSimpleName();
    private RecyclerView       rv_sound;
    private SmartRefreshLayout refresh_layout;
    private Context            mContext;
    private boolean            isLock;
    private SoundGroup         soundGroup;
    private SoundAdapter       soundAdapter;
    /**
     * Next page number to request from the server. setData resets it to 2, and each successful
     * response advances it by one.
     */
    private int                page             = 1;
    private OnSoundSelectListener onSoundSelectListener;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so request callbacks
     * hand their results to that thread, where the views are updated.
     */
    Handler                       mHandler       = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Marks the load as failed. page was not advanced, so the next load-more asks
                    // for the same page again.
                    refresh_layout.finishLoadMore(false);
                    break;
                case 1:
                    List<SoundInfo> soundInfos = (List<SoundInfo>) msg.obj;
                    // A null or empty page is treated as the end of the data, and the layout stops
                    // offering load-more.
                    if (soundInfos != null && soundInfos.size() > 0) {
                        refresh_layout.finishLoadMore(true);
                        soundAdapter.addList(soundInfos);
                    } else {
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    break;
            }
        }
    };

    public SoundEffectsView(Context context) {
        super(context);
        init(context);
    }

    public SoundEffectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SoundEffectsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void init(Context context) {
        this.mContext = context;
        // The layout is attached to this view, so the findViewById calls below only work after
        // this inflate.
        inflate(context, getLayoutId(), this);
        rv_sound = findViewById(R.id.rv_sound);
        refresh_layout = findViewById(R.id.refresh_layout);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.mContext, 5);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_sound.setLayoutManager(gridLayoutManager);
        rv_sound.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Glide image loading pauses during a fling (settling) and resumes once the user
                // drags or the list stops.
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        Glide.with(SoundEffectsView.this.mContext).resumeRequests();
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        Glide.with(SoundEffectsView.this.mContext).pauseRequests();
                        break;
                }
            }
        });
        // Only load-more at the bottom is used; pull-to-refresh stays off.
        refresh_layout.setEnableRefresh(false);
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onLoadMore");
                // Relies on soundGroup, which only setData sets.
                getSoundList();
            }
        });
    }

    /**
     * Requests the current page of soundGroup. On success it marks sounds already on disk as
     * downloaded, posts the list to mHandler as what 1, and then increments page. On error it
     * posts what 0 and leaves page unchanged.
     */
    private void getSoundList() {
        new SoundListRequest.Builder(mContext)
                .setGroup_id(soundGroup.group_id)
                .setPage(page)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        SoundListResponse soundListResponse = (SoundListResponse) response;
                        List<SoundInfo>   listData          = soundListResponse.getListData();
                        for (SoundInfo soundInfo : listData) {
                            // Uses the same file name the adapter's download writes (md5(url) +
                            // ".mp3"), so a sound fetched in an earlier session is recognised as
                            // downloaded without fetching it again.
                            if (FileUtils.exists(new File(Constants.SOUND_PATH, HASH.md5(soundInfo.url) + ".mp3").getAbsolutePath())) {
                                soundInfo.path = new File(Constants.SOUND_PATH, HASH.md5(soundInfo.url) + ".mp3").getAbsolutePath();
                                soundInfo.status = 2;
                            }
                        }
                        Message message = new Message();
                        message.what = 1;
                        message.obj = listData;
                        mHandler.sendMessage(message);
                        page++;
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(0);
                    }
                });
    }

    /**
     * Replaces the shown group with a new adapter. The group's own items stand for page 1, so the
     * next load-more asks for page 2.
     */
    public void setData(SoundGroup effectGroup) {
        this.soundGroup = effectGroup;
        this.page = 2;
        List<SoundInfo> effectItems = effectGroup.items;
        for (SoundInfo soundInfo : effectItems) {
            // Same on-disk check as in getSoundList, so already downloaded items show as ready
            // straight away.
            if (FileUtils.exists(new File(Constants.SOUND_PATH, HASH.md5(soundInfo.url) + ".mp3").getAbsolutePath())) {
                soundInfo.status = 2;
                soundInfo.path = new File(Constants.SOUND_PATH, HASH.md5(soundInfo.url) + ".mp3").getAbsolutePath();
            }
        }
        // The adapter keeps this list itself rather than a copy, so later load-more pages are
        // appended into effectGroup.items.
        this.soundAdapter = new SoundAdapter(effectItems);
        rv_sound.setAdapter(soundAdapter);
        // Clears any pending refresh or load-more state left from the previous group.
        refresh_layout.finishRefresh();
        refresh_layout.finishLoadMore();
    }

    public void setSelectPosition(int selectPosition) {
        // Needs setData first, because soundAdapter is created there.
        this.soundAdapter.setCurrentPosition(selectPosition);
    }

    public int getLayoutId() {
        return R.layout.layout_sound_picker;
    }

    public interface OnSoundSelectListener {
        void onSoundSelect(SoundInfo soundInfo);
    }

    public void setOnSoundSelectListener(OnSoundSelectListener onSoundSelectListener) {
        this.onSoundSelectListener = onSoundSelectListener;
    }

    /**
     * Binds SoundInfo rows and runs their selection and download. currentPosition is the
     * highlighted row, where -1 means none is selected.
     */
    private class SoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<SoundInfo> soundInfos;
        private int currentPosition=-1;

        public SoundAdapter(List<SoundInfo> soundInfos) {
            this.soundInfos = soundInfos;
        }

        public void addList(List<SoundInfo> soundInfos) {
            // Appends to the same list given to the constructor, then rebinds every row.
            this.soundInfos.addAll(soundInfos);
            notifyDataSetChanged();
        }
        public void setCurrentPosition(int currentPosition) {
            // The full rebind moves the highlight from the old row to the new one.
            this.currentPosition = currentPosition;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(SoundEffectsView.this.mContext).inflate(R.layout.item_sound_info, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            SoundInfo soundInfo = soundInfos.get(position);
            holder.tv_title.setText(soundInfo.name);
            // Only the selected row gets the highlight background. Every other row is reset to
            // transparent, because views are recycled.
            if (position == currentPosition) {
                holder.contentView.setBackgroundResource(R.drawable.shape_cut_size_bg_2);
            } else {
                holder.contentView.setBackgroundResource(R.color.transparent);
            }
            // status: 0 not downloaded, 1 downloading, 2 downloaded
            if (soundInfo.status == 2) {
                holder.iv_download.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                holder.tv_title.setText(soundInfo.name);
                holder.pb_progress.setProgress(0);
            } else if (soundInfo.status == 1) {
                holder.iv_download.setVisibility(View.GONE);
                holder.iv_image.setVisibility(View.VISIBLE);
                // While downloading, the title shows the percentage in place of the name; for
                // example, progress 42 shows "42%".
                holder.tv_title.setText(soundInfo.progress + "%");
                holder.pb_progress.setProgress(soundInfo.progress);
            } else {
                holder.iv_download.setVisibility(View.VISIBLE);
                holder.iv_image.setVisibility(View.GONE);
                holder.tv_title.setText(soundInfo.name);
                holder.pb_progress.setProgress(0);
            }
            holder.iv_vip.setVisibility(soundInfo.isVip ? View.VISIBLE : View.GONE);
            holder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A VIP sound opens the login screen for a guest, or the VIP screen for a
                    // logged-in user without VIP. In either case it returns without selecting or
                    // downloading.
                    if (soundInfo.isVip) {
                        if (!MyApplication.getInstance().getUserInfo().isLogin) {
                            LoginActivity.start(SoundEffectsView.this.mContext);
                            return;
                        } else if (!MyApplication.getInstance().getUserInfo().isVip) {
                            VipActivity.start(SoundEffectsView.this.mContext);
                            return;
                        }
                    }
                    // Tapping the row that is already selected does nothing.
                    if (currentPosition != position) {
                        if (soundInfo.status == 2) {
                            // A downloaded sound becomes the selection, all rows are rebound to
                            // move the highlight, and the listener receives the sound.
                            currentPosition = position;
                            notifyDataSetChanged();
                            if (onSoundSelectListener != null) {
                                onSoundSelectListener.onSoundSelect(soundInfo);
                            }
                        } else {
                            // A row that is already downloading ignores further taps, so one sound
                            // never starts two downloads.
                            if (soundInfo.status != 1) {
                                // Marks the row as downloading before the download starts, so it
                                // shows 0% at once.
                                soundInfo.status = 1;
                                soundInfo.progress = 0;
                                notifyItemChanged(position);
                                DownloadUtils downloadUtils = new DownloadUtils(SoundEffectsView.this.mContext);
                                downloadUtils.setSavePath(Constants.SOUND_PATH);
                                downloadUtils.setFileName(HASH.md5(soundInfo.url) + ".mp3");
                                downloadUtils.setDownloadurl(soundInfo.url);
                                // The callbacks use the position captured at bind time to refresh
                                // that row. Status and progress are written on the SoundInfo
                                // itself, so a row rebound later still shows them.
                                downloadUtils.setDownloadListener(new DownloadUtils.DownloadListener() {
                                    @Override
                                    public void onError() {
                                        // An error or a cancel returns the row to not-downloaded,
                                        // so a later tap retries.
                                        soundInfo.status = 0;
                                        soundInfo.progress = 0;
                                        notifyItemChanged(position);
                                    }

                                    @Override
                                    public void onCancel() {
                                        soundInfo.status = 0;
                                        soundInfo.progress = 0;
                                        notifyItemChanged(position);
                                    }

                                    @Override
                                    public void progress(int progress) {
                                        soundInfo.progress = progress;
                                        notifyItemChanged(position);
                                    }

                                    @Override
                                    public void onDownloaded(String path) {
                                        // A finished download only marks the sound ready and
                                        // records its path. Selecting it takes another tap.
                                        soundInfo.status = 2;
                                        soundInfo.progress = 0;
                                        soundInfo.path=path;
                                        notifyItemChanged(position);
                                    }
                                });
                                try {
                                    downloadUtils.startDownload();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    soundInfo.status = 0;
                                    soundInfo.progress = 0;
                                    notifyItemChanged(position);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return soundInfos.size();
        }

        @Override
        public long getItemId(int position) {
            // The position itself serves as the item id.
            return position;
        }


        /**
         * Looks up each row's child views once, when the row is inflated.
         */
        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private TextView tv_title;
            private ProgressBar pb_progress;
            private ImageView iv_image;
            private ImageView iv_vip;
            private ImageView iv_download;

            private ViewHolder(View itemView) {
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
}
