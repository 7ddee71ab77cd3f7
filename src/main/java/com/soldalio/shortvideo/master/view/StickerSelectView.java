/*
 * Shows a five-column grid of stickers for one group and pages in more from a web request as the
 * user scrolls. On the first tap it downloads a sticker, and later taps hand it out as a Bitmap.
 * setData must come first: it installs the group's first page and sets stickerGroup, which
 * getStickerList reads for the group id. A load-more runs the request, marks the results against
 * the local sticker cache and posts them to mHandler, which appends them to the adapter and closes
 * the loading footer. StickerInfo.status drives both the download icon and the click action: 2
 * means a cached file at path, 1 means a download is running, and any other value means not
 * downloaded yet.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.StickerGroup;
import com.soldalio.shortvideo.master.model.StickerInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.StickerListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.StickerListResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.zz.utils.DLog;
import com.zz.utils.DownloadUtils;
import com.zz.utils.DrawableUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.List;

public class StickerSelectView extends FrameLayout{
    private RecyclerView rv_sticker;
    private Context mContext;
    private StickerAdapter stickerAdapter;
    private String TAG="ImageSelectView";
    private OnImageSelectListener onImageSelectListener;
    private SmartRefreshLayout refresh_layout;
    private StickerGroup stickerGroup;

    /**
     * Number of the next page to request. setData sets it to 2, and it advances only after a
     * successful response.
     */
    private int page=1;

    public StickerSelectView(Context context) {
        super(context);
        init(context);

    }

    public StickerSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public StickerSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    public void init(Context context){
        mContext=context;
        inflate(context,getLayoutId(),this);
        rv_sticker=findViewById(R.id.rv_sticker);
        refresh_layout=findViewById(R.id.refresh_layout);

        GridLayoutManager gridLayoutManager=new GridLayoutManager(mContext,5);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        rv_sticker.setLayoutManager(gridLayoutManager);



        // Pauses Glide loads while a fling settles and resumes them when the list is idle or being
        // dragged, so thumbnails are not fetched for rows that fly past.
        rv_sticker.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState){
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


        // Pull-to-refresh is turned off, so only the load-more gesture at the bottom of the grid
        // triggers a request.
        refresh_layout.setEnableRefresh(false);
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                DLog.d(TAG,"onLoadMore");
                getStickerList();

            }
        });
    }


    /**
     * Built with no Looper argument, this Handler binds to the looper of the thread that
     * constructs the view. The request callback posts its result here so that the refresh layout
     * and adapter are changed on that thread.
     */
    Handler mHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // A failed request leaves page unchanged, so the next load-more asks for the same
                // page again.
                case 0://fail
                    refresh_layout.finishLoadMore(false);
                    break;
                case 1:
                    List<StickerInfo> list=(List<StickerInfo>)msg.obj;
                    // A null or empty page is taken as the end of the list. The footer is marked
                    // as having no more data, and nothing is appended.
                    if(list!=null&&list.size()>0){
                        refresh_layout.finishLoadMore(true);
                        stickerAdapter.addList(list);
                    }else {
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    break;
            }
        }
    };


    /**
     * Reads stickerGroup.group_id, so setData must have run first. Items whose cached file already
     * exists get status 2 and that path before the list is posted. Example: after setData, page is
     * 2, and a successful load posts page 2's items and moves page to 3.
     */
    private void getStickerList(){
        new StickerListRequest.Builder(mContext)
                .setGroup_id(stickerGroup.group_id)
                .setPage(page)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse baseResponse) {
                        List<StickerInfo> list=((StickerListResponse)baseResponse).getListData();
                        for (StickerInfo stickerInfo:list){
                            // The cache file name is the MD5 of the sticker URL under
                            // Constants.STICKER_PATH. The download in onBindViewHolder saves under
                            // the same name, so a sticker downloaded earlier is found here.
                            if(FileUtils.exists(new File(Constants.STICKER_PATH, HASH.md5( stickerInfo.url)).getAbsolutePath())){
                                stickerInfo.status=2;
                                stickerInfo.path=new File(Constants.STICKER_PATH, HASH.md5( stickerInfo.url)).getAbsolutePath();
                            }
                        }
                        Message message=new Message();
                        message.what=1;
                        message.obj=list;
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
     * Installs the group's items as page 1, which is why page jumps to 2. The adapter keeps
     * stickerGroup.items itself, so later pages are appended into that same list object.
     */
    public void setData(StickerGroup stickerGroup){
        this.stickerGroup=stickerGroup;
        page=2;
        List<StickerInfo> list=stickerGroup.items;
        for (StickerInfo stickerInfo:list){
            if(FileUtils.exists(new File(Constants.STICKER_PATH, HASH.md5( stickerInfo.url)).getAbsolutePath())){
                stickerInfo.path=new File(Constants.STICKER_PATH, HASH.md5( stickerInfo.url)).getAbsolutePath();
                stickerInfo.status=2;
            }
        }
        stickerAdapter=new StickerAdapter(list);
        rv_sticker.setAdapter(stickerAdapter);
        // Ends any refresh or load-more indicator still running from an earlier group, so the
        // footer is ready for this group's first load-more.
        refresh_layout.finishRefresh();
        refresh_layout.finishLoadMore();
    }

    public void setOnImageSelectListener(OnImageSelectListener onImageSelectListener){
        this.onImageSelectListener=onImageSelectListener;
    }


    public int getLayoutId(){
        return R.layout.layout_sticker_picker;
    }

    private class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private List<StickerInfo> stickerInfos;

        public StickerAdapter(List<StickerInfo> stickerInfos) {
            this.stickerInfos = stickerInfos;
        }

        /**
         * Appends in place and redraws every row through notifyDataSetChanged rather than
         * notifying only the inserted range.
         */
        public void addList(List<StickerInfo> stickerInfos){
            this.stickerInfos.addAll(stickerInfos);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_sticker, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            ViewHolder viewHolder=(ViewHolder)holder;
            StickerInfo stickerInfo=stickerInfos.get(pos);
            Glide.with(mContext).load(stickerInfo.url).into(viewHolder.iv_image);
            // The download icon is hidden only for status 2. It stays visible both during a
            // running download (status 1) and before any download.
            if(stickerInfo.status==2){
                viewHolder.iv_download.setVisibility(GONE);
            }else if(stickerInfo.status==1){
                viewHolder.iv_download.setVisibility(VISIBLE);
            }else {
                viewHolder.iv_download.setVisibility(VISIBLE);
            }


            viewHolder.iv_vip.setVisibility(stickerInfo.isVip?VISIBLE:GONE);

            // The listener captures stickerInfo and pos from this bind, so the download callbacks
            // below update that object and refresh the row at the position it had when it was
            // bound.
            viewHolder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // VIP stickers are checked before anything else. A user who is not logged in
                    // goes to LoginActivity, and a logged-in user without VIP goes to VipActivity.
                    // In both cases the tap ends with no download and no selection.
                    if(stickerInfo.isVip){
                        if(!MyApplication.getInstance().getUserInfo().isLogin){
                            LoginActivity.start(mContext);
                            return;
                        }else {
                            if(!MyApplication.getInstance().getUserInfo().isVip){
                                VipActivity.start(mContext);
                                return;
                            }
                        }
                    }

                    // A cached sticker is decoded from its path into a Bitmap on every tap and
                    // passed to the listener. A tap while status is 1 matches neither branch and
                    // is ignored.
                    if(stickerInfo.status==2){
                        if(onImageSelectListener!=null){
                            onImageSelectListener.onImageSelect(DrawableUtils.getBitmap(stickerInfo.path));
                        }
                    }else if(stickerInfo.status!=1){
                        // not yet downloaded: start the download (status 1 means already in progress)
                        stickerInfo.status=1;
                        // Setting status 1 before the download starts makes a second tap on this
                        // item ignored until the download finishes or fails.
                        stickerInfo.progress=0;
                        notifyItemChanged(pos);

                        DownloadUtils download=new DownloadUtils(mContext);
                        download.setSavePath(Constants.STICKER_PATH);
                        // Saving under the URL's MD5 lets setData and getStickerList mark this
                        // sticker as downloaded the next time its group loads.
                        download.setFileName( HASH.md5(stickerInfo.url));
                        download.setDownloadurl(stickerInfo.url);
                        download.setDownloadListener(new DownloadUtils.DownloadListener() {
                            @Override
                            public void onError() {
                                // Error and cancel both put the item back to status 0 with
                                // progress reset, so the download icon stays visible and the next
                                // tap starts over.
                                stickerInfo.status=0;
                                stickerInfo.progress=0;
                                notifyItemChanged(pos);
                            }

                            @Override
                            public void onCancel() {
                                stickerInfo.status=0;
                                stickerInfo.progress=0;
                                notifyItemChanged(pos);
                            }

                            @Override
                            public void progress(int progress) {
                                stickerInfo.progress=progress;
                                notifyItemChanged(pos);
                            }

                            @Override
                            public void onDownloaded(String path) {
                                // On success the item takes the path reported by the download, and
                                // status 2 makes the next tap select the sticker instead of
                                // downloading it.
                                stickerInfo.status=2;
                                stickerInfo.progress=0;
                                stickerInfo.path=path;
                                notifyItemChanged(pos);


                            }
                        });


                        // An exception thrown when starting the download returns the item to status
                        // 0, so the next tap starts it again.
                        try {
                            download.startDownload();
                        } catch (Exception e) {
                            e.printStackTrace();
                            stickerInfo.status=0;
                            stickerInfo.progress=0;
                            notifyItemChanged(pos);
                        }
                    }
                }
            });


        }

        @Override
        public int getItemCount() {
            return stickerInfos.size();
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Holds the views of one item_sticker cell: the sticker image, the download and VIP
         * badges, and contentView, which takes the click.
         */
        private class ViewHolder extends RecyclerView.ViewHolder{
            private View contentView;
            private ImageView iv_image;
            private ImageView iv_download;
            private ImageView iv_vip;

            private ViewHolder(View view) {
                super(view);
                this.contentView=view.findViewById(R.id.content_view);
                this.iv_image=view.findViewById(R.id.iv_image);
                this.iv_vip=view.findViewById(R.id.iv_vip);
                this.iv_download=view.findViewById(R.id.iv_download);
            }
        }
    }

    /**
     * Receives the decoded Bitmap of the downloaded sticker the user tapped.
     */
    public interface OnImageSelectListener{
        public void onImageSelect(Bitmap bitmap);

    }
}
