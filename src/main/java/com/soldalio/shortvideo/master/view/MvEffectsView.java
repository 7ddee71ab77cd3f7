/*
 * Shows one group's MV effect templates in a five-column grid, downloads a template's zip on first
 * tap, unpacks it, and hands the item to an OnMVSelectListener once its color and mask videos
 * exist. setData must run first: it marks items whose zip already sits in Constants.MV_PATH as
 * downloaded, builds the adapter and sets page to 2. Reaching the end calls getMvList, whose
 * callback posts the page through mHandler, which appends it or ends load-more. Status, progress,
 * paths and extracted video paths live on the MvEffectsInfo objects, which adapter and download
 * callbacks both read and change.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.MvEffectsGroup;
import com.soldalio.shortvideo.master.model.MvEffectsInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MVListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MVListResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;
import com.zz.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MvEffectsView extends FrameLayout {

    private Context mContext;
    private RecyclerView rv_mv;
    private SmartRefreshLayout refresh_layout;
    private MvEffectsGroup mvEffectsGroup;
    private OnMVSelectListener onMVSelectListener;
    private String TAG = "MvEffectsView";
    private boolean isLock;
    /**
     * Next page number to request; setData sets it to 2, each successful getMvList response adds
     * one, and a failed one leaves it unchanged so the same page is asked for again.
     */
    private int page = 1;
    private MVAdapter mvAdapter;

    public MvEffectsView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public MvEffectsView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MvEffectsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor; inflates getLayoutId() into this view, so any layout it returns
     * must contain the rv_mv and refresh_layout ids looked up next.
     */
    public void init(Context context) {
        mContext = context;
        inflate(mContext, getLayoutId(), this);
        rv_mv = findViewById(R.id.rv_mv);
        refresh_layout = findViewById(R.id.refresh_layout);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 5);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_mv.setLayoutManager(gridLayoutManager);
        // Image loads pause while a fling settles and resume when scrolling stops or the finger
        // drags, so thumbnails of rows flying past are not fetched.
        rv_mv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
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
        // Only load-more is used; each pull at the bottom requests the page held in page.
        refresh_layout.setEnableRefresh(false);
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onLoadMore");
                getMvList();
            }
        });
    }

    public void setOnMVSelectListener(OnMVSelectListener onMVSelectListener) {
        this.onMVSelectListener = onMVSelectListener;
    }

    /**
     * Marks an item as already selected, so tapping it again does nothing; setData must have run,
     * since mvAdapter is created there. No row is redrawn.
     */
    public void setSelectPosition(int position) {
        mvAdapter.setCurrentPosition(position);
    }

    private class MVAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The list passed in by setData, which is the group's own items list; addList appends to
         * it in place.
         */
        private List<MvEffectsInfo> mvEffectsInfos;
        /**
         * Index of the item last handed to the listener, or -1 for none; a tap on this index is
         * ignored.
         */
        private int currentPosition = -1;

        public MVAdapter(List<MvEffectsInfo> mvEffectsInfos) {
            this.mvEffectsInfos = mvEffectsInfos;
        }

        public void addList(List<MvEffectsInfo> list) {
            mvEffectsInfos.addAll(list);
            notifyDataSetChanged();
        }

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        @Override
        public int getItemCount() {
            return mvEffectsInfos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_mv_effects, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            MvEffectsInfo mvEffectsInfo = mvEffectsInfos.get(position);
            viewHolder.tv_title.setText(mvEffectsInfo.name);
            Glide.with(mContext).load(mvEffectsInfo.preview).into(viewHolder.iv_image);
            // status: 0 = not downloaded, 1 = downloading, 2 = downloaded
            if (mvEffectsInfo.status == 2) {
                viewHolder.iv_download.setVisibility(View.GONE);
                viewHolder.tv_title.setText(mvEffectsInfo.name);
                viewHolder.pb_progress.setProgress(0);
            } else if (mvEffectsInfo.status == 1) {
                viewHolder.iv_download.setVisibility(View.GONE);
                // While downloading, the title shows the percentage instead of the name, e.g.
                // progress 42 gives "42%".
                viewHolder.tv_title.setText(mvEffectsInfo.progress + "%");
                viewHolder.pb_progress.setProgress(mvEffectsInfo.progress);
            } else {
                viewHolder.iv_download.setVisibility(View.VISIBLE);
                viewHolder.tv_title.setText(mvEffectsInfo.name);
                viewHolder.pb_progress.setProgress(0);
            }
            viewHolder.iv_vip.setVisibility(mvEffectsInfo.isVip ? VISIBLE : GONE);
            // The listener captures position at bind time; rows are rebound through
            // notifyItemChanged whenever status or progress changes.
            viewHolder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VIP items send a logged-out user to login and a non-VIP user to the VIP
                    // page, and go no further.
                    if (mvEffectsInfo.isVip) {
                        if (!MyApplication.getInstance().getUserInfo().isLogin) {
                            LoginActivity.start(mContext);
                            return;
                        }
                        if (!MyApplication.getInstance().getUserInfo().isVip) {
                            VipActivity.start(mContext);
                            return;
                        }
                    }

                    if (currentPosition == position) {
                        return;
                    }
                    if (mvEffectsInfo.status == 2) {
                        // Selection is recorded before unpacking and put back to -1 below if the
                        // two videos cannot be found.
                        currentPosition = position;
                        // Unpacking is tried only while either stored path is empty; later taps
                        // reuse mvColorPath and mvMaskPath.
                        if (TextUtils.isEmpty(mvEffectsInfo.mvColorPath) || TextUtils.isEmpty(mvEffectsInfo.mvMaskPath)) {
                            try {
                                // Each template unpacks into a folder named by the MD5 of its URL,
                                // the same key that names its zip, and must yield color.mp4 and
                                // mask.mp4 at that folder's top level.
                                String decompressionPath = new File(Constants.MV_PATH, HASH.md5(mvEffectsInfo.url)).getAbsolutePath();
                                String colorPath = new File(decompressionPath, "color.mp4").getAbsolutePath();
                                String maskPath = new File(decompressionPath, "mask.mp4").getAbsolutePath();
                                if (!FileUtils.exists(colorPath) || !FileUtils.exists(maskPath)) {
                                    FileUtils.createMediaFolder(decompressionPath);
                                    File file = new File(mvEffectsInfo.path);
                                    // The zip is unpacked only if no entry would land outside the
                                    // folder; if it is refused, the videos stay missing and the
                                    // failure branch below removes the zip.
                                    if (entriesStayInside(file, decompressionPath)) {
                                        ZipUtils.upZipFile(file, decompressionPath);
                                    }
                                }
                                if (FileUtils.exists(colorPath) && FileUtils.exists(maskPath)) {
                                    mvEffectsInfo.mvColorPath = colorPath;
                                    mvEffectsInfo.mvMaskPath = maskPath;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Failure path: the zip is deleted and the item reset to not downloaded,
                        // so the next tap downloads it afresh; the user sees a retry toast.
                        if (TextUtils.isEmpty(mvEffectsInfo.mvColorPath) || TextUtils.isEmpty(mvEffectsInfo.mvMaskPath)) {
                            currentPosition = -1;
                            FileUtils.deleteFileByPath(mvEffectsInfo.path);
                            mvEffectsInfo.path = null;
                            mvEffectsInfo.status = 0;
                            mvEffectsInfo.progress = 0;
                            notifyItemChanged(position);
                            ToastUtils.show(mContext, "素材下载失败，请重试");
                        } else {
                            if (onMVSelectListener != null) {
                                onMVSelectListener.onMVSelect(mvEffectsInfo);
                            }
                        }
                    } else if (mvEffectsInfo.status == 1) {
                        // A tap during a download is ignored.
                        return;
                    } else {
                        // Not downloaded: the row switches to downloading at once, and the zip is
                        // saved as MD5(url).zip in Constants.MV_PATH, the name setData and
                        // getMvList check for.
                        mvEffectsInfo.status = 1;
                        mvEffectsInfo.progress = 0;
                        notifyItemChanged(position);
                        DownloadUtils downloadUtils = new DownloadUtils(mContext);
                        downloadUtils.setSavePath(Constants.MV_PATH);
                        downloadUtils.setFileName(HASH.md5(mvEffectsInfo.url) + ".zip");
                        downloadUtils.setDownloadurl(mvEffectsInfo.url);
                        downloadUtils.setDownloadListener(new DownloadUtils.DownloadListener() {
                            @Override
                            public void onError() {
                                mvEffectsInfo.status = 0;
                                mvEffectsInfo.progress = 0;
                                notifyItemChanged(position);
                            }

                            @Override
                            public void onCancel() {
                                mvEffectsInfo.status = 0;
                                mvEffectsInfo.progress = 0;
                                notifyItemChanged(position);
                            }

                            // Each progress report rebinds the row, which writes the percentage
                            // into the title.
                            @Override
                            public void progress(int progress) {
                                mvEffectsInfo.progress = progress;
                                notifyItemChanged(position);
                            }

                            @Override
                            public void onDownloaded(String path) {
                                mvEffectsInfo.status = 2;
                                mvEffectsInfo.progress = 0;
                                mvEffectsInfo.path = path;
                                notifyItemChanged(position);
                            }
                        });
                        try {
                            downloadUtils.startDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                            mvEffectsInfo.status = 0;
                            mvEffectsInfo.progress = 0;
                            notifyItemChanged(position);
                        }
                    }
                }
            });
        }

        private class ViewHolder extends RecyclerView.ViewHolder {

            private TextView tv_title;
            private ProgressBar pb_progress;
            private ImageView iv_image;
            private ImageView iv_vip;
            private ImageView iv_download;
            private View contentView;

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
     * Takes what=1 with a page list or what=0 on error; a null or empty list ends load-more with
     * the no-more-data state instead of appending. Built during construction by the no-argument
     * Handler, it runs messages on the looper of the thread that built the view.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    List<MvEffectsInfo> listData = (List<MvEffectsInfo>) msg.obj;
                    if (listData != null && listData.size() > 0) {
                        refresh_layout.finishLoadMore(true);
                        mvAdapter.addList(listData);
                    } else {
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    break;
                case 0:
                    refresh_layout.finishLoadMore(false);
                    break;
            }
        }
    };

    /**
     * Requests page page of the current group, so setData must have set mvEffectsGroup first.
     * Items whose zip already exists are marked downloaded with that path before the list is
     * posted.
     */
    private void getMvList() {
        new MVListRequest.Builder(mContext)
                .setGroup_id(mvEffectsGroup.group_id)
                .setPage(page)
                .build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                MVListResponse mvListResponse = (MVListResponse) response;
                List<MvEffectsInfo> mvEffectsInfoList = mvListResponse.getListData();
                for (MvEffectsInfo mvEffectsInfo : mvEffectsInfoList) {
                    File file = new File(Constants.MV_PATH, HASH.md5(mvEffectsInfo.url) + ".zip");
                    String path = file.getAbsolutePath();
                    if (FileUtils.exists(path)) {
                        mvEffectsInfo.status = 2;
                        mvEffectsInfo.path = new File(Constants.MV_PATH, HASH.md5(mvEffectsInfo.url) + ".zip").getAbsolutePath();
                    }
                }

                Message message = new Message();
                message.what = 1;
                message.obj = mvEffectsInfoList;
                mHandler.sendMessage(message);
                // page advances after every successful response, even an empty one.
                page++;
            }

            @Override
            public void onError(Exception e) {
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Replaces the adapter, so earlier selection and appended pages are dropped. page is set to 2,
     * so the first load-more requests page 2 while the group's items show from the start.
     * finishRefresh and finishLoadMore clear any pending indicator.
     */
    public void setData(MvEffectsGroup mvEffectsGroup) {
        this.mvEffectsGroup = mvEffectsGroup;
        page = 2;
        List<MvEffectsInfo> items = this.mvEffectsGroup.items;
        for (MvEffectsInfo mvEffectsInfo : items) {
            File file = new File(Constants.MV_PATH, HASH.md5(mvEffectsInfo.url) + ".zip");
            String path = file.getAbsolutePath();
            if (FileUtils.exists(path)) {
                mvEffectsInfo.status = 2;
                mvEffectsInfo.path = new File(Constants.MV_PATH, HASH.md5(mvEffectsInfo.url) + ".zip").getAbsolutePath();
            }
        }
        mvAdapter = new MVAdapter(items);
        rv_mv.setAdapter(mvAdapter);
        refresh_layout.finishRefresh();
        refresh_layout.finishLoadMore();
    }

    public int getLayoutId() {
        return R.layout.layout_mv_picker;
    }

    /**
     * Returns false if any entry name, resolved against dir and made canonical, falls outside dir.
     * A separator is added to both sides so a sibling such as /mv/abc2 cannot pass as a child of
     * /mv/abc, while an entry resolving to dir itself still does; e.g. with dir /mv/abc, entry
     * "../x.mp4" becomes /mv/x.mp4 and is rejected. The zip is closed in every case; an unreadable
     * archive throws IOException to the caller.
     */
    private boolean entriesStayInside(File zip, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zip);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                String target = new File(dir, entries.nextElement().getName()).getCanonicalPath();
                if (!(target + File.separator).startsWith(base)) {
                    return false;
                }
            }
        } finally {
            zipFile.close();
        }
        return true;
    }

    /**
     * Called with the chosen item once its mvColorPath and mvMaskPath are both set.
     */
    public interface OnMVSelectListener {
        void onMVSelect(MvEffectsInfo mvEffectsInfo);
    }

}
