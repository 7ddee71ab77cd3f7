/*
 * Bottom-sheet dialog for browsing music by group, then confirming or cancelling. loadMusicData
 * takes the groups from SourceCacheManager when it holds any; otherwise it asks the server and
 * stores the reply. Either path posts a message to mHandler, which shows one of three states: an
 * error with a retry label, an empty notice, or one VideoMusicView page per group under a
 * MagicIndicator tab bar. A tap on the OK or close button is recorded in view and resolved in
 * onDismissed into onConfirm or onCancel, after which the selection on the current page is
 * cleared. The handler touches views that are bound in customPanel, so those must be set before
 * any data arrives.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.manager.SourceCacheManager;
import com.soldalio.shortvideo.master.model.MusicGroup;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.soldalio.shortvideo.master.view.VideoMusicView;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MusicGroupRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MusicGroupResponse;
import com.zz.ui.dialog.BaseDialog;
import com.zz.utils.DLog;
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

public class VideoMusicDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Handed to each VideoMusicView built in initViewPager; pages keep the value they got when
     * built, so set it before loading data.
     */
    private VideoMusicView.OnMusicSelectListener onMusicSelectListener;
    private OnConfirmListener onConfirmListener;

    /**
     * The close or OK button clicked last, read by onDismissed; null means the dialog was
     * dismissed without either button.
     */
    private View view;

    /**
     * 页卡视图集
     */
    private List<VideoMusicView> videoMusicViews = new ArrayList<>();

    /*-------------------------------- 音乐分类 --------------------------------*/
    private View ll_content, ll_loading;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private ViewPager mViewPager;
    private MagicIndicator magic_indicator;
    /**
     * Tab titles, index-aligned with videoMusicViews: entry i is the group_name of the group shown
     * on page i.
     */
    private ArrayList<String> mTitleDataList = new ArrayList<>();
    /*-------------------------------------------------------------------*/

    public VideoMusicDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false,
                R.color.translucent);

        // From Lollipop on, content is drawn under the status bar, which is tinted with
        // R.color.translucent; the root layout, if present, stops applying system-window insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            View root = findViewById(R.id.dialog_root_layout);
            if (root != null) {
                root.setFitsSystemWindows(false);
            }
        }
    }

    public void setOnMusicSelectListener(VideoMusicView.OnMusicSelectListener onMusicSelectListener) {
        this.onMusicSelectListener = onMusicSelectListener;
    }

    /**
     * Optional; onDismissed checks this listener for null before each call.
     */
    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    protected View customPanel() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View mView = inflater.inflate(R.layout.dialog_video_music, null);
        mView.findViewById(R.id.iv_ok).setOnClickListener(this);
        mView.findViewById(R.id.iv_close).setOnClickListener(this);
        ll_content = mView.findViewById(R.id.ll_content);
        mViewPager = mView.findViewById(R.id.viewpager);
        magic_indicator = mView.findViewById(R.id.magic_indicator);
        ll_loading = mView.findViewById(R.id.ll_loading);
        loading_progressbar = mView.findViewById(R.id.loading_progressbar);
        tv_empty = mView.findViewById(R.id.tv_empty);
        // The empty/error label doubles as the retry button. A disabled view delivers no clicks,
        // so retry works only in the network-error state, where the handler enables the label.
        tv_empty.setOnClickListener(this);
        return mView;
    }


    /**
     * 加载音乐数据
     */
    public void loadMusicData() {
        // Cache first: a null or empty cache falls through to a network request, so an empty cache
        // never produces the no-music state without asking the server.
        List<MusicGroup> musicCacheData = SourceCacheManager.getMusicCacheData(mContext);
        if (musicCacheData != null && musicCacheData.size() > 0) {
            DLog.d(TAG, "从缓存中加载音乐数据");
            // Routed through mHandler even on this path so that both sources update the views in
            // one place; what=1 means a group list is in obj.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = musicCacheData;
            mHandler.sendMessage(msg);
        } else {
            DLog.d(TAG, "从服务器获取音乐数据");
            MusicGroupRequest request = new MusicGroupRequest.Builder(mContext).build();
            request.request(new BaseRequest.RequestListener() {

                @Override
                public void onResponse(BaseResponse response) {
                    MusicGroupResponse musicResponse = (MusicGroupResponse) response;
                    // The server list is stored through SourceCacheManager before it is shown; the
                    // same list then goes to mHandler as a what=1 message.
                    SourceCacheManager.addMusicCache(mContext, musicResponse.getListData());
                    List<MusicGroup> listData = musicResponse.getListData();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = listData;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    // what=0 selects the network-error state, with a retry label the user can tap.
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Built with the no-argument constructor while the dialog is being constructed, so messages
     * are handled on that thread's Looper; this moves the request callbacks' view changes onto
     * that thread, whatever thread the callbacks arrive on.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Error state: the content and spinner are hidden, and the label is enabled with
                // the retry text so a tap reloads.
                case 0:
                    ll_content.setVisibility(View.GONE);
                    ll_loading.setVisibility(View.VISIBLE);
                    loading_progressbar.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setEnabled(true);
                    tv_empty.setText(mContext.getResources().getString(R.string.network_error_retry));
                    break;
                case 1:
                    List<MusicGroup> list = (List<MusicGroup>) msg.obj;
                    // A null or empty list shows a fixed no-music notice with the label disabled,
                    // so a tap on it cannot trigger a reload.
                    if (list == null || list.size() <= 0) {
                        ll_content.setVisibility(View.GONE);
                        ll_loading.setVisibility(View.VISIBLE);
                        loading_progressbar.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setEnabled(false);
                        tv_empty.setText("暂无音乐，敬请期待");
                    } else {
                        ll_content.setVisibility(View.VISIBLE);
                        ll_loading.setVisibility(View.GONE);
                        initViewPager(list);
                    }
                    break;
            }
        }
    };

    /**
     * Rebuilds the pager from scratch. Both lists are cleared first so a retry or repeated load
     * does not add duplicate pages. Then one VideoMusicView and one title are added per group in
     * list order, a fresh adapter is set, and the tab navigator is attached and bound to the
     * pager. For example, three groups give three pages and three tabs with matching indices.
     */
    private void initViewPager(List<MusicGroup> list) {
        videoMusicViews.clear();
        mTitleDataList.clear();
        for (MusicGroup group : list) {
            VideoMusicView videoMusicView = new VideoMusicView(mContext);
            videoMusicView.setOnMusicSelectListener(onMusicSelectListener);
            videoMusicView.setData(group);
            videoMusicViews.add(videoMusicView);
            mTitleDataList.add(group.group_name);
        }
        mViewPager.setAdapter(new CustomPageAdapter());
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // With adjust mode off, each tab takes its own width and the bar scrolls instead of
        // stretching the tabs to fill it.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitleDataList == null ? 0 : mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView colorTransitionPagerTitleView =
                    new ColorTransitionPagerImageTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(mContext.getResources().getColor(R.color.tab_normal_color));
                colorTransitionPagerTitleView.setSelectedColor(mContext.getResources().getColor(R.color.tab_indicator_color));
                String pagerTitle = mTitleDataList.get(index);
                colorTransitionPagerTitleView.setText(pagerTitle);
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                colorTransitionPagerTitleView.getPaint().setFakeBoldText(true);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps straight to the tapped tab's page without a scroll animation;
                        // tapping the tab already shown does nothing.
                        if (index != mViewPager.getCurrentItem()) {
                            mViewPager.setCurrentItem(index, false);
                        }
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                indicator.setLineHeight(DPUtils.dip2px(mContext, 3));
                indicator.setRoundRadius(DPUtils.dip2px(mContext, 1));
                indicator.setXOffset(DPUtils.dip2px(mContext, -5));
                indicator.setColors(mContext.getResources().getColor(R.color.tab_indicator_color));
                return indicator;
            }
        });

        magic_indicator.setNavigator(commonNavigator);

        // Any page change clears the selection on every page, including the new one, so no picked
        // track stays highlighted after switching groups.
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (VideoMusicView view : videoMusicViews) {
                    view.setSelectPosition(-1);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Forwards pager scroll and selection events to the indicator so the underline and title
        // colours follow swipes.
        ViewPagerHelper.bind(magic_indicator, mViewPager);
    }

    /**
     * 页卡设配器
     */
    private class CustomPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return videoMusicViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are the prebuilt views from videoMusicViews, added to the container and
            // returned as their own key, which isViewFromObject then matches by identity.
            VideoMusicView view = videoMusicViews.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page from the container; the view stays in videoMusicViews and is
            // added again if the page comes back into range.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleDataList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Close and OK both just record the view and dismiss; onDismissed decides which listener
        // method fires.
        if (id == R.id.iv_close) {
            view = v;
            dismiss();
        }else if (id == R.id.iv_ok) {
            view = v;
            dismiss();
        }else if (id == R.id.tv_empty) {
            // Retry: show the spinner, hide the label and rerun loadMusicData, which again tries
            // the cache before the network.
            loading_progressbar.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            loadMusicData();
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null){
            // Only the OK button confirms; close, or a dismiss with no recorded button, reports
            // onCancel.
            if (view.getId() == R.id.iv_ok) {
                if (onConfirmListener != null) {
                    onConfirmListener.onConfirm();
                }
            } else {
                if (onConfirmListener != null) {
                    onConfirmListener.onCancel();
                }

            }
        } else {
            if (onConfirmListener != null) {
                onConfirmListener.onCancel();
            }
        }

        // Clears the picked track on the page in view so the next showing starts unselected;
        // skipped when no pages have been built yet.
        if (videoMusicViews != null && videoMusicViews.size() > 0) {
            videoMusicViews.get(mViewPager.getCurrentItem()).setSelectPosition(-1);
        }

        // Reset so a later dismiss without a button click is reported as a cancel.
        view = null;
    }

    public interface OnConfirmListener {

        void onConfirm();

        void onCancel();
    }
}
