/*
 * Shows a bottom sheet of MV effects grouped into pager tabs, with loading, retry and empty
 * states. loadMVData takes the group list from SourceCacheManager when it has entries; otherwise
 * it requests the list from the server and caches the reply. Either way the result goes to
 * mHandler, which switches the visible panel. For a non-empty list the handler builds one
 * MvEffectsView per group, each with a matching tab title. Confirm and close only record the
 * clicked view and dismiss. onDismissed then reports confirm or cancel and clears the selection on
 * the current page. customPanel must have run before loadMVData, because the handler uses its
 * views.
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.manager.SourceCacheManager;
import com.soldalio.shortvideo.master.model.MvEffectsGroup;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.soldalio.shortvideo.master.view.MvEffectsView;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MVGroupRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MVGroupResponse;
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

public class MvEffectsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Handed to each MvEffectsView when the pages are built. It must be set before the data
     * arrives, or the pages get whatever value it holds then.
     */
    private MvEffectsView.OnMVSelectListener onMVSelectListener;
    private OnConfirmListener onConfirmListener;
    private ViewPager mViewPager;
    private MagicIndicator magic_indicator;
    /**
     * Parallel to mTitleDataList: index i in both lists belongs to the same group, and the pager
     * adapter and tab navigator read them by the same position.
     */
    private List<MvEffectsView> mvEffectsViews = new ArrayList<>();
    private ArrayList<String> mTitleDataList = new ArrayList<>();
    /**
     * Button clicked before dismissal, read in onDismissed. Null there counts as cancel.
     */
    private View view;
    private View ll_loading;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;
    private View ll_content;

    public MvEffectsDialog(Context context) {
        super(
                context,
                android.R.style.Theme_Light_NoTitleBar,
                Gravity.BOTTOM,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                0,
                false,
                R.color.translucent);
        // Same edge-to-edge window setup as the other dialogs, except the status bar gets the
        // translucent colour rather than transparent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));
            View decor = findViewById(R.id.dialog_root_layout);
            if (decor != null) {
                decor.setFitsSystemWindows(false);
            }
        }
    }

    public void setOnMVSelectListener(MvEffectsView.OnMVSelectListener onMVSelectListener) {
        this.onMVSelectListener = onMVSelectListener;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_mv_effects, null);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        ll_content = view.findViewById(R.id.ll_content);
        mViewPager = view.findViewById(R.id.viewpager);
        magic_indicator = view.findViewById(R.id.magic_indicator);

        ll_loading = view.findViewById(R.id.ll_loading);
        loading_progressbar = view.findViewById(R.id.loading_progressbar);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);
        return view;
    }

    /**
     * Ends in message 1 with the group list as obj, or message 0 on a request error. The request
     * callbacks only post messages and never touch views themselves.
     */
    public void loadMVData() {
        List<MvEffectsGroup> cacheData = SourceCacheManager.getMVCacheData(mContext);
        // A null or empty cache falls through to the server, so an empty cached list is never
        // shown as the final result.
        if (cacheData != null && cacheData.size() > 0) {
            DLog.d(TAG, "从缓存中加载特效数据");
            Message msg = new Message();
            msg.what = 1;
            msg.obj = cacheData;
            mHandler.sendMessage(msg);
        } else {
            DLog.d(TAG, "从服务器获取特效数据");
            new MVGroupRequest.Builder(mContext).build().request(new BaseRequest.RequestListener() {
                @Override
                public void onResponse(BaseResponse response) {
                    MVGroupResponse mvGroupResponse = (MVGroupResponse) response;
                    // The reply is stored through SourceCacheManager before it is shown, so later
                    // calls can take the cache branch.
                    SourceCacheManager.addMVCache(mContext, mvGroupResponse.getListData());
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = mvGroupResponse.getListData();
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    // 0: request failed, 1: data loaded
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The no-argument Handler runs on the looper of the thread that built the dialog, so
            // these view changes happen on that thread rather than in the request callback.
            switch (msg.what) {
                // On failure the message stays enabled, so tapping it retries through onClick.
                case 0: {
                    ll_content.setVisibility(View.GONE);
                    ll_loading.setVisibility(View.VISIBLE);
                    loading_progressbar.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setEnabled(true);
                    tv_empty.setText(mContext.getResources().getString(R.string.network_error_retry));
                    break;
                }
                case 1: {
                    List<MvEffectsGroup> listData = (List<MvEffectsGroup>) msg.obj;
                    // An empty or null list shows a disabled message, which cannot be tapped to
                    // retry.
                    if (listData == null || listData.size() <= 0) {
                        ll_content.setVisibility(View.GONE);
                        ll_loading.setVisibility(View.VISIBLE);
                        loading_progressbar.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setEnabled(false);
                        tv_empty.setText("暂无特效，敬请期待");
                    } else {
                        ll_content.setVisibility(View.VISIBLE);
                        ll_loading.setVisibility(View.GONE);
                        // Only a non-empty list reaches the pager, so each built page has a group
                        // behind it.
                        initViewPager(listData);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Rebuilds all pages and titles from scratch on each load, so a retry or second load replaces
     * the old pages rather than appending. Each group gets a fresh MvEffectsView wired to the
     * current select listener.
     */
    private void initViewPager(List<MvEffectsGroup> list) {
        mvEffectsViews.clear();
        mTitleDataList.clear();
        for (MvEffectsGroup group : list) {
            MvEffectsView view = new MvEffectsView(mContext);
            view.setOnMVSelectListener(onMVSelectListener);
            view.setData(group);
            mvEffectsViews.add(view);
            mTitleDataList.add(group.group_name);
        }

        mViewPager.setAdapter(new CustomPageAdapter());
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // With adjust mode off, tabs keep their own width instead of sharing the bar width
        // equally.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitleDataList == null ? 0 : mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView titleView = new ColorTransitionPagerImageTitleView(context);
                titleView.setNormalColor(mContext.getResources().getColor(R.color.tab_normal_color));
                titleView.setSelectedColor(mContext.getResources().getColor(R.color.tab_indicator_color));
                titleView.setText(mTitleDataList.get(index));
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                titleView.getPaint().setFakeBoldText(true);
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps to the page without animation, and does nothing when the tapped
                        // tab is already current.
                        if (index != mViewPager.getCurrentItem()) {
                            mViewPager.setCurrentItem(index, false);
                        }
                    }
                });
                return titleView;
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
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Binding forwards pager scrolls and selections to the indicator, so the tab highlight
        // follows swipes as well as taps.
        ViewPagerHelper.bind(magic_indicator, mViewPager);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.iv_close
                || viewId == R.id.iv_ok
        ) {
            view = v;
            dismiss();
        } else if (viewId == R.id.tv_empty) {
            loading_progressbar.setVisibility(View.VISIBLE);
            tv_empty.setVisibility(View.GONE);
            loadMVData();
        }
    }

    @Override
    protected void onDismissed() {
        super.onDismissed();
        // Anything other than confirm is reported as cancel, including a dismissal with no
        // recorded click.
        if (view != null && view.getId() == R.id.iv_ok) {
            if (onConfirmListener != null) {
                onConfirmListener.onConfirm();
            }
        } else {
            if (onConfirmListener != null) {
                onConfirmListener.onCancel();
            }
        }
        // Only the page showing at dismissal has its selection reset to -1. The pager's current
        // item indexes mvEffectsViews, which holds one view per page.
        if (mvEffectsViews != null && mvEffectsViews.size() > 0) {
            mvEffectsViews.get(mViewPager.getCurrentItem()).setSelectPosition(-1);
        }
        // Cleared so the next dismissal is judged only by its own click.
        view = null;
    }

    /**
     * Serves the prebuilt views directly. destroyItem removes a view from the container but the
     * list keeps it, so a page shown again is the same instance with its state.
     */
    private class CustomPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mvEffectsViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MvEffectsView mvEffectsView = mvEffectsViews.get(position);
            container.addView(mvEffectsView);
            return mvEffectsView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the view itself, because instantiateItem returns the view it
            // adds.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleDataList.get(position);
        }
    }

    /**
     * On each dismissal, one of these is called if a listener is set.
     */
    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
