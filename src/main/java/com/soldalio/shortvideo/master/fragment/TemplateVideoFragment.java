/*
 * Shows one template group's videos in a two-column grid with pull-to-refresh and load-more, and
 * opens a detail screen when a cell is tapped. The group and an initData flag come from the
 * fragment arguments. initView wires the list and listeners once per cached view, and initData
 * (run from there or by outside callers) shows any items the group already carries before
 * requesting page 1. getVideoList sends a paged request whose callback advances page and posts a
 * message to mHandler, which replaces or appends the adapter data or shows an empty or retry text.
 */
package com.soldalio.shortvideo.master.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoDetailActivity;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.VideoListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.VideoListResponse;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TemplateVideoFragment extends BaseFragment implements View.OnClickListener {

    private SmartRefreshLayout refresh_layout;
    /**
     * Read from the "initData" argument; when true, initView loads data immediately instead of
     * waiting for an outside initData() call.
     */
    private boolean initData;
    private RecyclerView rv_template;
    private VideoTemplateAdapter videoTemplateAdapter;
    private TextView tv_empty;
    /**
     * Comes from the "group" argument and supplies group_id for every request plus optional
     * preloaded items; getVideoList dereferences it, so it must be set before any request.
     */
    private VideoTemplateGroup videoTemplateGroup;
    /**
     * List handed to the adapter at construction; initData appends the group's preloaded items to
     * it directly.
     */
    private List<VideoTemplateInfo> videoTemplateInfos;
    private View loading_layout;
    /**
     * Root view cached across onCreateView calls so the same inflated layout, adapter and
     * listeners are reused.
     */
    private View view;
    /**
     * Next page to request on load-more, advanced only after a non-empty page. Example: a refresh
     * loads page 1 and leaves page at 2; a load-more then requests 2 and, if it returns items,
     * leaves page at 3.
     */
    private int page = 1;
    /**
     * Page size sent with every request.
     */
    private int size = 20;
    /**
     * Set while a request runs (cleared in mHandler). While it is set, pull-to-refresh finishes at
     * once without a request, and initData() does nothing.
     */
    private boolean isLock;
    /**
     * Message codes for mHandler: MSG_NULL for a successful but empty page, MSG_SUCCEED with the
     * items in obj and arg1 = 1 for a refresh, MSG_ERROR for a failed response or an exception.
     */
    private static final int MSG_NULL = 1;
    private static final int MSG_SUCCEED = 2;
    private static final int MSG_ERROR = 0;

    /**
     * All request results come back through this handler, so the UI changes happen on the thread
     * that created the fragment. Every outcome first releases isLock, hides the loading view and
     * ends both the refresh and load-more animations.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isLock = false;
            loading_layout.setVisibility(View.GONE);
            refresh_layout.finishRefresh();
            refresh_layout.finishLoadMore();
            switch (msg.what) {
                case MSG_NULL:
                    // An empty first result shows a disabled hint that ignores taps; an empty
                    // later page means the end of the data, so load-more is switched to its
                    // no-more-data state.
                    if (videoTemplateAdapter.getData().size() == 0) {
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("本类模版即将上新~");
                        tv_empty.setEnabled(false);
                    } else {
                        refresh_layout.finishLoadMoreWithNoMoreData();
                    }
                    break;
                case MSG_SUCCEED:
                    refresh_layout.setVisibility(View.VISIBLE);
                    // A refresh (arg1 == 1) replaces the whole list; a load-more appends to what
                    // is shown.
                    if (msg.arg1 == 1) {
                        videoTemplateAdapter.getData().clear();
                        videoTemplateAdapter.getData().addAll((Collection<VideoTemplateInfo>) msg.obj);
                        videoTemplateAdapter.notifyDataSetChanged();
                    } else {
                        videoTemplateAdapter.getData().addAll((Collection<VideoTemplateInfo>) msg.obj);
                        videoTemplateAdapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_ERROR:
                    // With nothing shown, the enabled retry text lets onClick request page 1
                    // again; with items already shown, only a toast appears and the list stays.
                    if (videoTemplateAdapter.getData().size() == 0) {
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setText("网络开小差了，点击重试");
                        tv_empty.setEnabled(true);
                    } else {
                        ToastUtils.show(mContext,"网络异常，请重试");
                    }
                    break;
            }
        }
    };
    /**
     * Guards initView so the cached view's adapter and listeners are set up once per fragment
     * instance.
     */
    private boolean init = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getArguments() != null) {
            // Arguments are re-read on every onCreateView, even when the cached view is reused.
            videoTemplateGroup = (VideoTemplateGroup) getArguments()
                    .getSerializable("group");
            initData = getArguments().getBoolean("initData");
        }

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_template_video, container,
                    false);
        }
        //缓存的rootView需要判断是否已经被加过parent，
        //如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误
        ViewGroup parent = (ViewGroup) view.getParent();
        // removeAllViewsInLayout removes every child of the old parent, not only the cached view.
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }

        if (!init) {
            initView();
        }
        return view;
    }


    private void initView() {
        init = true;
        loading_layout = view.findViewById(R.id.loading_layout);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);
        refresh_layout = view
                .findViewById(R.id.refresh_layout);
        rv_template = view.findViewById(R.id.rv_template);
        // Two columns, scrolling vertically.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 2, RecyclerView.VERTICAL, false);
        rv_template.setLayoutManager(gridLayoutManager);
        rv_template.setHasFixedSize(true);
        rv_template.setNestedScrollingEnabled(false);
        videoTemplateInfos = new ArrayList<>();
        videoTemplateAdapter = new VideoTemplateAdapter(R.layout.item_video_template, videoTemplateInfos);
        rv_template.setAdapter(videoTemplateAdapter);
        refresh_layout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onRefresh");
                // A refresh started while a request runs ends its animation at once (0 ms delay)
                // without sending a second request.
                if (!isLock) {
                    getVideoList(true);
                } else {
                    refresh_layout.finishRefresh(0);
                }
            }
        });
        refresh_layout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                DLog.d(TAG, "onLoadMore");
                // Requests the page held in page; this path does not consult isLock.
                getVideoList(false);
            }
        });

        // Pause image loading while flinging, resume when idle or dragging
        rv_template.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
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

        // Runs only after the adapter and views exist, because initData returns early while the
        // adapter is null.
        if (initData) {
            initData();
        }
    }

    /**
     * Returns early when the fragment is detached, a request is running, the view is not built yet
     * or the list already has items, so repeated calls load at most once while data is shown.
     * Otherwise it shows any preloaded group items and then always requests page 1.
     */
    public void initData() {
        if (!isAdded()) return;
        if (isLock) return;
        if (null == videoTemplateAdapter) return;
        if (videoTemplateAdapter.getData().size() > 0) return;
        // Preloaded items appear at once without the loading view; the page-1 request that follows
        // replaces them on success because a refresh clears the data first.
        if (videoTemplateGroup != null && videoTemplateGroup.items.size() > 0) {
            videoTemplateInfos.addAll(videoTemplateGroup.items);
            videoTemplateAdapter.notifyDataSetChanged();
            loading_layout.setVisibility(View.GONE);
            tv_empty.setVisibility(View.GONE);
            refresh_layout.setVisibility(View.VISIBLE);
        }
        getVideoList(true);
    }

    /**
     * Scrolls to the top and triggers the layout's auto refresh, which fires the onRefresh
     * listener above; skipped before the view is built or while a refresh is already running.
     */
    public void refreshData() {
        if (refresh_layout != null && refresh_layout.getState() != RefreshState.Refreshing) {
            rv_template.scrollToPosition(0);
            refresh_layout.autoRefresh();
        }
    }

    /**
     * A refresh always requests page 1, a load-more requests page. isLock is set before sending
     * and cleared by mHandler whatever the outcome.
     */
    private void getVideoList(final boolean refresh) {
        isLock = true;
        new VideoListRequest.Builder(mContext).setGroupId(videoTemplateGroup.group_id).setPage(!refresh ? page : 1).setSize(size).build().request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                if (baseResponse.isSuccess()) {
                    VideoListResponse response = (VideoListResponse) baseResponse;
                    // page changes here in the callback, before the message is posted: a refresh
                    // resets it to 1 and the increment makes it 2; an empty result leaves page
                    // unchanged, so the same page is asked for next time.
                    if (response.getListData() != null && response.getListData().size() > 0) {
                        if (refresh) {
                            page = 1;
                        }
                        page++;
                        Message msg = new Message();
                        msg.obj = response.getListData();
                        msg.what = MSG_SUCCEED;
                        msg.arg1 = refresh ? 1 : 0;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(MSG_NULL);
                    }
                } else {
                    // A failed response and an exception both end in MSG_ERROR.
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }

            }

            @Override
            public void onError(Exception e) {
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        });
    }

    /**
     * tv_empty only receives clicks while enabled, which happens in the error state; the click
     * swaps the hint for the loading view and requests page 1.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_empty:
                tv_empty.setVisibility(View.GONE);
                loading_layout.setVisibility(View.VISIBLE);
                getVideoList(true);
                break;
        }
    }


    /**
     * Binds each VideoTemplateInfo to an item_video_template cell and opens its detail screen on
     * tap.
     */
    private class VideoTemplateAdapter extends BaseQuickAdapter<VideoTemplateInfo, BaseViewHolder> {

        public VideoTemplateAdapter(int layoutResId, List<VideoTemplateInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, VideoTemplateInfo item) {
            holder.setText(R.id.tv_title, item.title);
            holder.setText(R.id.tv_play_count, String.valueOf(item.play_count));
            // The play-count row is hidden when the count is zero or less.
            holder.setVisible(R.id.ll_play_count, item.play_count > 0);
            ImageView iv_image = holder.getView(R.id.iv_image);
            TextView tv_vip = holder.getView(R.id.tv_vip);
            if (item.vip) {
                tv_vip.setText("VIP");
            } else {
                tv_vip.setText("免费");
            }
            // RoundedCorners takes its radius in pixels, so 6 is not scaled for screen density.
            Glide.with(mContext).load(item.thumb).transform(new RoundedCorners(6)).into(iv_image);
            // A new listener is set on every bind, so a recycled cell opens the item it currently
            // shows.
            holder.getView(R.id.content_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TemplateVideoDetailActivity.start(mContext,item);
                }
            });
        }
    }
}
