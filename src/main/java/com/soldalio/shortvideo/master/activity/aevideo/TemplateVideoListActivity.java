/*
 * Shows video template groups as tabs, one TemplateVideoFragment page per group, with a
 * MagicIndicator title bar bound to a ViewPager. The group list comes from a JSON string cached
 * under "TemplateGroupList" through ConfigUtils; only when that is empty does it request the list
 * from the server and cache the result. The request callback posts a message to mHandler, which
 * hides the progress bar and then either builds the pager or shows a tap-to-retry message. Only
 * the page opened first loads its data right away; others load when selected, and tapping the
 * current tab refreshes it.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.fragment.TemplateVideoFragment;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.TemplateGroupListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.TemplateGroupListResponse;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DPUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;

public class TemplateVideoListActivity extends BaseFragmentActivity {
    private ViewPager mViewPager;
    /**
     * One fragment per group, kept in the same order as videoTemplateGroups, so a position indexes
     * both lists.
     */
    private List<BaseFragment> fragments = new ArrayList<>();
    private List<VideoTemplateGroup> videoTemplateGroups = new ArrayList<>();
    private View ll_content;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    /**
     * Message codes for mHandler, sent from the request callback.
     */
    private final int MSG_ERROR = 0;
    private final int MSG_SUCCEED = 1;
    /**
     * Created with the activity, so handleMessage runs on that thread's looper, not in the request
     * callback. The progress bar is hidden for both outcomes. An error leaves tv_empty visible and
     * enabled, so its click listener can start a new request.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("网络开小差了，点击重试");
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    ll_content.setVisibility(View.VISIBLE);
                    initViewPager();
                    break;
            }
        }
    };
    private int index;//默认选中的下标
    private VideoTemplateGroup targetTemplateGroup;//进来的指定的分组

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_video_list);
        BannerUtils.setTitle(mActivity, "素材中心", true);
    }

    @Override
    public void initViewAndEvent() {
        // Null when started without a group, for example start(context, null); initViewPager then
        // opens page 0.
        targetTemplateGroup = (VideoTemplateGroup) getIntent().getSerializableExtra("group");
        // Clears fragments before initViewPager appends a new set, so stale pages are never kept.
        fragments.clear();
        // Once this cache holds a list, the activity builds from it and makes no network request.
        String templateGroupStr = ConfigUtils.getString(mContext, "TemplateGroupList");
        if (!TextUtils.isEmpty(templateGroupStr)) {
            videoTemplateGroups = JSON.parseArray(templateGroupStr, VideoTemplateGroup.class);
        }
        // These lookups need the layout set in onCreate.
        ll_content = findViewById(R.id.ll_content);
        loading_progressbar = findViewById(R.id.loading_progressbar);
        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTemplateGroupList();
            }
        });
        // Cached groups build the pager at once; an empty cache fetches from the server, showing
        // the progress bar meanwhile.
        if (videoTemplateGroups.size() > 0) {
            initViewPager();
        } else {
            getTemplateGroupList();
        }
    }

    private void getTemplateGroupList() {
        // Hides content and the retry text so only the progress bar shows while the request runs.
        ll_content.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
        loading_progressbar.setVisibility(View.VISIBLE);
        TemplateGroupListRequest request = new TemplateGroupListRequest.Builder(mContext).build();
        request.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse baseResponse) {
                // A successful response with a null or empty list counts as an error, like a
                // failed request, so the retry text appears instead of an empty pager.
                if (baseResponse.isSuccess()) {
                    TemplateGroupListResponse response = (TemplateGroupListResponse) baseResponse;
                    if (response.getListData() != null && response.getListData().size() > 0) {
                        videoTemplateGroups = response.getListData();
                        // Stores the list as JSON so the next launch builds from the cache in
                        // initViewAndEvent.
                        ConfigUtils.setString(mContext, "TemplateGroupList", JSON.toJSONString(response.getListData()));
                        mHandler.sendEmptyMessage(MSG_SUCCEED);
                    } else {
                        mHandler.sendEmptyMessage(MSG_ERROR);
                    }
                } else {
                    mHandler.sendEmptyMessage(MSG_ERROR);
                }
            }

            @Override
            public void onError(Exception e) {
                mHandler.sendEmptyMessage(MSG_ERROR);
            }
        });
    }


    private void initViewPager() {
        // Builds one fragment per group and picks the starting page. For example, if the group
        // passed in has the same group_id as the third group, index becomes 2 and only that page
        // gets "initData".
        for (int i = 0; i < videoTemplateGroups.size(); i++) {
            VideoTemplateGroup group = videoTemplateGroups.get(i);
            TemplateVideoFragment fragment = new TemplateVideoFragment();
            Bundle args = new Bundle();
            // Only one page starts with "initData" set: the group passed in, matched by group_id,
            // or page 0 when none was passed or it is not in the list. Every other page loads when
            // onPageSelected fires for it.
            if (targetTemplateGroup != null && targetTemplateGroup.group_id == group.group_id) {
                args.putBoolean("initData", true);
                index = i;
            } else if (targetTemplateGroup == null && i == 0) {
                index = 0;
                args.putBoolean("initData", true);
            }
            args.putSerializable("group", group);
            fragment.setArguments(args);
            fragments.add(fragment);
        }
        // A group passed in but not in the list leaves page 0 shown, which onPageSelected never
        // reaches, so page 0 loads at once.
        if (index == 0 && fragments.size() > 0) {
            fragments.get(0).getArguments().putBoolean("initData", true);
        }
        mViewPager = findViewById(R.id.viewpager);
        // The adapter holds the same fragments list, not a copy.
        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        MagicIndicator magicIndicator = findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        //title数量超过4个时，不使用自适应模式
        if (videoTemplateGroups.size() > 4) {
            commonNavigator.setAdjustMode(false);
        } else {
            commonNavigator.setAdjustMode(true);
        }
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {


            @Override
            public int getCount() {
                // Count follows videoTemplateGroups, which has one entry per fragment, so titles
                // and pages line up.
                return videoTemplateGroups == null ? 0 : videoTemplateGroups.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView simplePagerTitleView = new ColorTransitionPagerImageTitleView(context);
                simplePagerTitleView.setNormalColor(getResources().getColor(R.color.tab_normal_color));
                simplePagerTitleView.setSelectedColor(getResources().getColor(R.color.tab_indicator_color));
                simplePagerTitleView.setText(videoTemplateGroups.get(index).group_name);
                simplePagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                //粗体
                TextPaint tp = simplePagerTitleView.getPaint();
                tp.setFakeBoldText(true);
                // Tapping another tab jumps to its page without animation, and onPageSelected then
                // loads it. Tapping the tab already shown refreshes its data through refreshData.
                simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (index != mViewPager.getCurrentItem()) {
                            mViewPager.setCurrentItem(index, false);
                        } else {
                            refreshData();
                        }
                    }
                });
                return simplePagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                // Line height and corner radius are given in dp and converted to pixels for this
                // screen.
                indicator.setLineHeight(DPUtils.dip2px(mContext, 4));
                indicator.setRoundRadius(DPUtils.dip2px(mContext, 2));
                indicator.setColors(getResources().getColor(R.color.tab_indicator_color));
                return indicator;


            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Loads a page's data when it becomes the selected page. Every page but the first one
        // shown starts without "initData" and waits for this.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                BaseFragment fragment = fragments.get(position);
                if (fragment instanceof TemplateVideoFragment) {
                    ((TemplateVideoFragment) fragment).initData();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Passes pager scrolling and selection to the indicator so the title colours and underline
        // follow the page.
        ViewPagerHelper.bind(magicIndicator, mViewPager);
        //刷新位置
        if (index > 0) {
            // A start page of 0 needs no jump, since the pager opens there; any other index moves
            // there without animation.
            mViewPager.setCurrentItem(index, false);
        }
    }

    private void refreshData() {
        // Does nothing before the pager is built or when there are no pages, such as while the
        // first request is still running.
        if (mViewPager != null && fragments.size() > 0) {
            BaseFragment fragment = fragments.get(mViewPager.getCurrentItem());
            if (fragment instanceof TemplateVideoFragment) {
                ((TemplateVideoFragment) fragment).refreshData();
            }
        }
    }


    /**
     * Opens the activity with the tab for the given group selected. A null group, or one whose
     * group_id is not in the list, opens page 0.
     */
    public static void start(Context context, VideoTemplateGroup group) {
        Intent intent = new Intent(context, TemplateVideoListActivity.class);
        intent.putExtra("group", group);
        context.startActivity(intent);
    }

    /**
     * Serves the prebuilt fragments by position; it never creates a fragment itself.
     */
    public class FragmentAdapter extends FragmentPagerAdapter {
        private List<BaseFragment> fragments;

        public FragmentAdapter(FragmentManager fm, List<BaseFragment> data) {
            super(fm);
            this.fragments = data;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }


        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter finds fragments it has already added by this id, so each page
            // is keyed by its group's group_id rather than by its position.
            return videoTemplateGroups.get(position).group_id;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
