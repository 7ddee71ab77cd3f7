/*
 * Builds a home screen from three stacked parts: a rotating banner, a three-column grid of
 * shortcut menus, and a sectioned grid of video templates. initView wires everything once per
 * fragment instance and starts both requests. The banner request rebuilds the banner through
 * runOnUiThread. The template request reports through mHandler with message 0 (failure or nothing
 * to show) or 1 (show the list). Groups already supplied in the arguments skip the template
 * request, and picker results from the menu come back through onActivityResult to open the editor.
 */
package com.soldalio.shortvideo.master.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.WebViewActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoDetailActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoListActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MyWorksActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.model.BannerInfo;
import com.soldalio.shortvideo.master.model.HomeMenu;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.GlideBannerImageLoader;
import com.soldalio.shortvideo.master.web.request.BannerListRequest;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MainVideoListRequest;
import com.soldalio.shortvideo.master.web.response.BannerListResponse;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MainVideoListResponse;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.entity.LocalMedia;
import com.youth.banner.Banner;
import com.youth.banner.BannerConfig;
import com.zz.utils.ActivityUtils;
import com.zz.utils.DLog;
import com.zz.utils.PackageUtils;
import com.zz.utils.permissions.PermissionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root view kept across onCreateView calls, so the same inflated hierarchy and its state are
     * reused when the fragment's view is created again.
     */
    private View view;

    private VideoTemplateAdapter videoTemplateAdapter;
    private Banner home_banner;
    private RecyclerView rv_template;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;

    /**
     * Set by initView so view lookups, adapters and requests are set up only once per fragment
     * instance, even though onCreateView may run again.
     */
    private boolean init = false;

    /**
     * Banner entries, replaced by the server list on success or by a single local placeholder when
     * null or empty. Clicks index into it by banner position, so it must stay in the same order as
     * the image list given to the banner.
     */
    private List<BannerInfo> bannerInfos;
    /**
     * Template groups shown in rv_template. They come either from the "mainVideoInfos" argument or
     * from the server after groups without items are removed.
     */
    private List<VideoTemplateGroup> mainVideoInfos;
    /**
     * Local group with id -1 and an empty item list. It is put in front of the displayed groups
     * only when it holds at least one item.
     */
    private VideoTemplateGroup testAEVideoTemplateGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates only on the first call; later calls reuse the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
        }

        // Arguments may supply groups that are already loaded, which lets initView skip the
        // template request.
        if (getArguments() != null) {
            mainVideoInfos = (List<VideoTemplateGroup>) getArguments().getSerializable("mainVideoInfos");
        }

        // A view that still has a parent cannot be added to another container without an
        // IllegalStateException, so the cached view is detached from its previous container first.
        // removeAllViewsInLayout clears every child of that container, not only this view.
        ViewGroup parent = (ViewGroup) view.getParent();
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

        loading_progressbar = view.findViewById(R.id.loading_progressbar);

        tv_empty = view.findViewById(R.id.tv_empty);
        // Disabled until a load fails (message 0), so taps on the empty text do nothing while a
        // request is still pending.
        tv_empty.setEnabled(false);
        tv_empty.setOnClickListener(this);

        home_banner = view.findViewById(R.id.home_banner);
        /**
         * 监听轮播图点击事件
         */
        home_banner.setOnBannerListener(position -> {
            BannerInfo info = bannerInfos.get(position);
            if (!TextUtils.isEmpty(info.url)) {
                if (info.url.startsWith("http")) {
                    Intent intent = new Intent(mContext, WebViewActivity.class);
                    intent.putExtra("url", info.url);
                    intent.putExtra("title", info.title);
                    startActivity(intent);
                } else {
                    PackageUtils.openAppWithUrl(mContext, info.url);
                }
            }
        });
        // This first call runs while bannerInfos is still null, so the single placeholder shows at
        // once. getBannerList calls it again once the server list arrives.
        initBannerView();
        getBannerList();

        RecyclerView rv_menu = view.findViewById(R.id.rv_menu);
        // Three columns, so the three menu entries fill exactly one row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);

        rv_menu.setLayoutManager(gridLayoutManager);
        rv_menu.setHasFixedSize(true);
        // Nested scrolling is turned off for both grids, so they do not scroll on their own inside
        // the page layout.
        rv_menu.setNestedScrollingEnabled(false);
        rv_menu.setAdapter(new HomeMenuAdapter());

        rv_template = view.findViewById(R.id.rv_template);

        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false);
        // Headers span all 3 columns so each group starts on a new row, while templates take one
        // column. Example: a group of 4 items lays out as a header row, then 3 items, then 1 item.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (videoTemplateAdapter.mGroupData == null) {
                    return 1;
                }

                if (videoTemplateAdapter.getItemViewType(position) == VideoTemplateAdapter.VIEW_TYPE_SECTION) {
                    return 3;
                } else {
                    return 1;
                }
            }
        });
        rv_template.setLayoutManager(layoutManager);
        rv_template.setHasFixedSize(true);
        rv_template.setNestedScrollingEnabled(false);
        videoTemplateAdapter = new VideoTemplateAdapter(mContext);
        rv_template.setAdapter(videoTemplateAdapter);

        // Must run before message 1 reads testAEVideoTemplateGroup, which includes the immediate
        // send below when groups came from the arguments.
        initTestAeVideoTemplate();

        // Groups from the arguments go straight to display through message 1. Otherwise the list
        // is fetched, and message 1 or 0 follows.
        if (mainVideoInfos != null && mainVideoInfos.size() > 0) {
            mHandler.sendEmptyMessage(1);
        } else {
            /*** 获取视频模板列表 */
            getVideoTemplateList();
        }
    }

    private void getBannerList() {
        BannerListRequest bannerListRequest = new BannerListRequest.Builder(mContext).build();
        bannerListRequest.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                // Stores the server list here and hands the banner rebuild to the UI thread
                // through runOnUiThread, since banner views must be changed there.
                BannerListResponse bannerListResponse = (BannerListResponse) response;
                bannerInfos = bannerListResponse.getListData();
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initBannerView();
                    }
                });
            }

            @Override
            public void onError(Exception e) {

            }
        });
    }

    private void initBannerView() {
        // Stops a late callback from touching the banner after the fragment is detached or its
        // activity has finished.
        if (!isAdded()) {
            return;
        }
        if (ActivityUtils.isFinished(mActivity)) {
            return;
        }
        // With no entries, a single local drawable placeholder is used, so the banner and its
        // click handler always have at least one entry.
        if (bannerInfos == null || bannerInfos.size() == 0) {
            bannerInfos = new ArrayList<>();
            BannerInfo bannerInfo = new BannerInfo();
            bannerInfo.imageRes = R.drawable.ic_main_banner;
            bannerInfos.add(bannerInfo);
        }
        List<String> urlList = new ArrayList<>();
        // Builds one string per banner, in the same order as bannerInfos. A positive imageRes
        // becomes its resource id written as decimal text; otherwise the image URL is used.
        // GlideBannerImageLoader receives these strings.
        for (int i = 0; i < bannerInfos.size(); i++) {
            if (bannerInfos.get(i).imageRes > 0) {
                urlList.add(String.valueOf(bannerInfos.get(i).imageRes));
            } else {
                urlList.add(bannerInfos.get(i).image);
            }
        }
        //设置样式，里面有很多种样式可以自己都看看效果
        home_banner.setImages(urlList)
                .setDelayTime(3000)
                .setBannerStyle(BannerConfig.CIRCLE_INDICATOR)
                .setImageLoader(new GlideBannerImageLoader())
                .start();
    }

    private void initTestAeVideoTemplate() {
        // The id -1 sets this local group apart from server groups. Its items list starts empty,
        // so message 1 skips it unless items are added.
        testAEVideoTemplateGroup = new VideoTemplateGroup();
        testAEVideoTemplateGroup.items = new ArrayList<>();
        testAEVideoTemplateGroup.group_name = "本地测试";
        testAEVideoTemplateGroup.group_id = -1;
    }

    private void getVideoTemplateList() {
        MainVideoListRequest request = new MainVideoListRequest.Builder(mContext).build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                MainVideoListResponse mainVideoListResponse = (MainVideoListResponse) response;
                mainVideoInfos = mainVideoListResponse.getListData();
                if (mainVideoInfos != null) {
                    for (int i = 0; i < mainVideoInfos.size(); i++) {
                        // Every remaining group must have a non-null items list, because
                        // updateItemCount reads items.size() for each group. The i-- rechecks the
                        // index the next group shifted into. Example with sizes [2, 0, 1]: at i=1
                        // the empty group is removed, i drops to 0, and the loop raises it to 1,
                        // which now holds the former third group.
                        if (null == mainVideoInfos.get(i).items || mainVideoInfos.get(i).items.size() == 0) {
                            mainVideoInfos.remove(i);
                            i--;
                        }
                    }
                }

                // Message 1 shows the list; message 0 shows the retry text, both for an empty
                // result and from onError.
                if (mainVideoInfos != null && mainVideoInfos.size() > 0) {
                    mHandler.sendEmptyMessage(1);
                } else {
                    mHandler.sendEmptyMessage(0);
                }
            }

            @Override
            public void onError(Exception e) {
                mHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * Created without a Looper argument, so messages run on the thread that constructed the
     * fragment. The template request callbacks post here instead of touching views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Failure or nothing to show: hides the spinner and shows tv_empty, now enabled so
                // that a tap retries.
                case 0:
                    loading_progressbar.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setEnabled(true);
                    break;
                case 1:
                    rv_template.setVisibility(View.VISIBLE);
                    loading_progressbar.setVisibility(View.GONE);

                    //本地AE模版测试
                    if (testAEVideoTemplateGroup != null && testAEVideoTemplateGroup.items.size() > 0) {
                        // The local group is inserted at index 0 so it appears above the server
                        // groups.
                        mainVideoInfos.add(0, testAEVideoTemplateGroup);
                    }

                    // Passes the list itself rather than a copy, so the adapter and mainVideoInfos
                    // share one list.
                    videoTemplateAdapter.setGroupDatas(mainVideoInfos);
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_empty:
                //点击重新拉取视频模板数据
                tv_empty.setVisibility(View.GONE);
                loading_progressbar.setVisibility(View.VISIBLE);
                getVideoTemplateList();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DLog.d(TAG, "onActivityResult: requestCode=" + requestCode + ",resultCode=" + resultCode);
        // Request code 1001 matches the album picker started from the first menu entry. Its "list"
        // extra of path strings is forwarded to VideoEditActivity as "pathList".
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                //选中图片/视频后数据处理
                List<String> list = (List<String>) data.getSerializableExtra("list");
                Intent intent = new Intent(mContext, VideoEditActivity.class);
                intent.putExtra("pathList", (Serializable) list);
                startActivity(intent);
            }
        }

        // The LocalMedia list from PictureSelector is sent under the same "pathList" key, but as a
        // parcelable list.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // 图片选择结果回调
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            Intent intent = new Intent(mContext, VideoEditActivity.class);
            intent.putParcelableArrayListExtra("pathList", (ArrayList) selectList);
            startActivity(intent);
        }
    }

    /**
     * Shows groups as one flat list in which each group contributes a header row followed by its
     * item rows.
     */
    private class VideoTemplateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int VIEW_TYPE_SECTION = 0;
        private static final int VIEW_TYPE_ITEM = 1;

        /**
         * Starts empty so counting and lookups work before any data arrives.
         */
        private List<VideoTemplateGroup> mGroupData = new ArrayList<>();
        /**
         * Cached total of header and item rows, recomputed by updateItemCount each time the groups
         * are replaced.
         */
        private int mItemCount;
        private Context mContext;

        public VideoTemplateAdapter(Context context) {
            mContext = context;
        }

        /**
         * Replaces the groups, recounts the rows, then refreshes every row.
         */
        public void setGroupDatas(List<VideoTemplateGroup> data) {
            mGroupData = data;
            updateItemCount();
            notifyDataSetChanged();
        }

        private void updateItemCount() {
            int itemCount = 0;
            for (VideoTemplateGroup group : mGroupData) {
                // Example: groups of sizes 2 and 3 give (1+2) + (1+3) = 7 rows.
                itemCount += 1 /* 1 for the header */ + group.items.size();
            }
            mItemCount = itemCount;
        }

        public int getGroupCount() {
            return mGroupData.size();
        }

        public List<VideoTemplateGroup> getGroupData() {
            return mGroupData;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case VIEW_TYPE_SECTION:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_template_group, parent, false);
                    holder = new SectionHolder(view);
                    break;
                case VIEW_TYPE_ITEM:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_template, parent, false);
                    holder = new ItemHolder(itemView);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            holder.itemView.setTag(holder);
            // Walks the groups while keeping itemIndex at the first row of the current group.
            // Example with sizes 2 and 3 at position 5: group 0 covers rows 0 to 2, so itemIndex
            // becomes 3. In group 1 the header is row 3, itemIndex moves to 4, and 5-4 = 1 selects
            // item 1 of group 1.
            int itemIndex = 0;
            int groupIndex = 0;
            for (VideoTemplateGroup group : mGroupData) {
                // the header takes an item position
                if (position == itemIndex) {
                    // groupIndex++ is a post-increment, so the current group is bound before the
                    // count moves on.
                    bindSectionHolder((SectionHolder) holder, groupIndex++);
                    return;
                }
                itemIndex++;
                if (position - itemIndex < group.items.size()) {
                    bindItemHolder((ItemHolder) holder, groupIndex, position - itemIndex);
                    return;
                }
                itemIndex += group.items.size();
                groupIndex++;
            }
        }

        /**
         * Returns the group that owns a flat row, header included. With sizes 2 and 3, rows 0 to 2
         * give 0 and rows 3 to 6 give 1; positions at or past the total give -1.
         */
        public int getGroupPositionForPosition(int position) {
            int groupsLength = mGroupData.size();
            int itemCount = 0;
            for (int i = 0; i < groupsLength; i++) {
                itemCount += countGroupItem(i);
                if (position < itemCount) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Rows taken by one group, header plus items; an index past the end counts as 0.
         */
        public int countGroupItem(int groupIndex) {
            int itemCount = 0;
            if (groupIndex < mGroupData.size()) {
                itemCount += 1 /* 1 for the header */ + mGroupData.get(groupIndex).items.size();
            }
            return itemCount;
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemType(position);
        }

        private void bindSectionHolder(final SectionHolder holder, int groupIndex) {
            VideoTemplateGroup group = mGroupData.get(groupIndex);

            holder.tv_group.setText(group.group_name);
            // The more link opens the full template list for this group.
            holder.tv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemplateVideoListActivity.start(mContext, group);
                }
            });
        }

        private void bindItemHolder(ItemHolder holder, int groupIndex, int itemIndex) {
            final VideoTemplateInfo info = mGroupData.get(groupIndex).items.get(itemIndex);
            // Loads the thumbnail with corners rounded by 6 px.
            Glide.with(mContext).load(info.thumb).transform(new RoundedCorners(6)).into(holder.iv_image);
            holder.tv_title.setText(info.title);

            if (info.vip) {
                holder.tv_vip.setText("VIP");
            } else {
                holder.tv_vip.setText("免费");
            }

            // The play count row shows only for a positive count.
            if (info.play_count > 0) {
                holder.ll_play_count.setVisibility(View.VISIBLE);
                holder.tv_play_count.setText(String.valueOf(info.play_count));
            } else {
                holder.ll_play_count.setVisibility(View.GONE);
            }

            holder.content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TemplateVideoDetailActivity.start(mContext, info);
                }
            });
        }

        /**
         * Follows the same walk as onBindViewHolder: the first row of each group is a header and
         * the next items.size() rows are items. With sizes 2 and 3, row 3 is a header and rows 4
         * to 6 are items. Rows at or past the total throw IllegalStateException instead of
         * returning a type.
         */
        public int getItemType(int position) {
            int itemIndex = 0;
            for (VideoTemplateGroup group : mGroupData) {
                if (position == itemIndex) {
                    return VIEW_TYPE_SECTION;
                } else {
                    itemIndex++;
                    if (position == itemIndex) {
                        return VIEW_TYPE_ITEM;
                    } else {
                        itemIndex += group.items.size();
                        if (position < itemIndex) {
                            return VIEW_TYPE_ITEM;
                        }
                    }
                }
            }
            throw new IllegalStateException("Could not find item getItemType for item position " + position);
        }

        class SectionHolder extends RecyclerView.ViewHolder {
            public TextView tv_group;
            public TextView tv_more;


            public SectionHolder(View itemView) {
                super(itemView);

                tv_group = itemView.findViewById(R.id.tv_group);
                tv_more = itemView.findViewById(R.id.tv_more);
            }
        }

        class ItemHolder extends RecyclerView.ViewHolder {
            public View content_view, ll_play_count;
            public ImageView iv_image;
            public TextView tv_title;
            public TextView tv_vip;
            public TextView tv_play_count;

            public ItemHolder(View itemView) {
                super(itemView);

                content_view = itemView.findViewById(R.id.content_view);
                iv_image = itemView.findViewById(R.id.iv_image);
                tv_title = itemView.findViewById(R.id.tv_title);
                tv_vip = itemView.findViewById(R.id.tv_vip);
                tv_play_count = itemView.findViewById(R.id.tv_play_count);
                ll_play_count = itemView.findViewById(R.id.ll_play_count);
            }
        }
    }

    /**
     * Fixed menu of three entries, built once in the constructor.
     */
    private class HomeMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<HomeMenu> homeMenus = new ArrayList<>();

        public HomeMenuAdapter() {
            // The first entry has no intent, so its click goes to the album picker instead.
            HomeMenu homeMenu = new HomeMenu();
            homeMenu.title = "视频编辑";
            homeMenu.icon = R.drawable.ic_hot_editor_clear_mark;
            homeMenu.bgRes = R.drawable.btn_orange_gradient_selector;
            homeMenus.add(homeMenu);

            HomeMenu homeMenu1 = new HomeMenu();
            homeMenu1.title = "素材中心";
            homeMenu1.icon = R.drawable.ic_hot_editor_clear_mark;
            homeMenu1.bgRes = R.drawable.btn_purple_gradient_selector;
            // Built with the fragment's mContext, which must already be set when initView creates
            // this adapter.
            homeMenu1.intent = new Intent(mContext, TemplateVideoListActivity.class);
            homeMenus.add(homeMenu1);

            HomeMenu homeMenu2 = new HomeMenu();
            homeMenu2.title = "我的作品";
            homeMenu2.icon = R.drawable.ic_hot_editor_clear_mark;
            homeMenu2.bgRes = R.drawable.btn_pink_gradient_selector;
            homeMenu2.intent = new Intent(mContext, MyWorksActivity.class);
            homeMenus.add(homeMenu2);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_home_menu, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ViewHolder viewHolder = (ViewHolder) holder;
            HomeMenu homeMenu = homeMenus.get(position);
            viewHolder.iv_icon.setImageResource(homeMenu.icon);
            viewHolder.tv_title.setText(homeMenu.title);
            viewHolder.ll_bg.setBackgroundResource(homeMenu.bgRes);
            viewHolder.content_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An entry with an intent opens it directly. The entry without one first
                    // checks storage permission and does nothing more when checkStorage returns
                    // false.
                    if (homeMenu.intent != null) {
                        startActivity(homeMenu.intent);
                    } else {
                        if (PermissionsUtils.checkStorage(mActivity, 0)) {
                            //跳转至相册选择页面
                            Intent intent = new Intent(mContext, SelectAlbumActivity.class);
                            intent.putExtra("media", 0);//默认同时显示图片和视频
                            intent.putExtra("model", 0);//默认多选
                            intent.putExtra("max", 9);//默认9
                            // Started from the host activity with request code 1001, the same code
                            // that onActivityResult checks.
                            mActivity.startActivityForResult(intent, 1001);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return homeMenus.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public View content_view, ll_bg;
            public ImageView iv_icon;
            public TextView tv_title;

            public ViewHolder(View itemView) {
                super(itemView);

                content_view = itemView.findViewById(R.id.content_view);
                ll_bg = itemView.findViewById(R.id.ll_bg);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_title = itemView.findViewById(R.id.tv_title);
            }
        }
    }
}
