/*
 * Shows a bottom sheet of sound effects split into pages: a MagicIndicator tab strip over a
 * ViewPager with one SoundEffectsView per SoundGroup. loadSoundData takes groups from
 * SourceCacheManager, or fetches them through SoundGroupRequest and caches them, then posts the
 * outcome to mHandler. The handler switches between the error, empty and content states and calls
 * initViewPager for content. Sound picks go straight from each page to onSoundSelectListener,
 * while OK and close only end the dialog. onDismissed reports onConfirm or onCancel and clears the
 * current page's selection.
 */
package com.soldalio.shortvideo.master.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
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
import com.soldalio.shortvideo.master.model.SoundGroup;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.soldalio.shortvideo.master.view.SoundEffectsView;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.SoundGroupRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.SoundGroupResponse;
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

/**
 * 选择音效
 */
public class SoundEffectsDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Handed to each SoundEffectsView when initViewPager builds it. Setting it later does not
     * reach pages that already exist, so it must be set before the data arrives.
     */
    private SoundEffectsView.OnSoundSelectListener onSoundSelectListener;
    private OnConfirmListener onConfirmListener;
    /**
     * Set to iv_ok or iv_close just before dismiss(). onDismissed reads it to choose between
     * onConfirm and onCancel.
     */
    private View view;
    private ViewPager mViewPager;
    private MagicIndicator magic_indicator;
    /**
     * Holds loading_progressbar and tv_empty. It is shown instead of ll_content on error and when
     * there are no groups, and hidden once content is shown.
     */
    private View ll_loading;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;
    private View ll_content;

    public void setOnSoundSelectListener(SoundEffectsView.OnSoundSelectListener onSoundSelectListener) {
        this.onSoundSelectListener = onSoundSelectListener;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public SoundEffectsDialog(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        // On API 21 and later, content is laid out under the status bar, and the bar is painted
        // with R.color.translucent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.translucent));

            View rootview = findViewById(R.id.dialog_root_layout);
            if (rootview != null) {
                rootview.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View panel = LayoutInflater.from(mContext).inflate(R.layout.dialog_sound_effects, null);
        panel.findViewById(R.id.iv_ok).setOnClickListener(this);
        panel.findViewById(R.id.iv_close).setOnClickListener(this);
        ll_content = panel.findViewById(R.id.ll_content);
        mViewPager = panel.findViewById(R.id.viewpager);
        magic_indicator = panel.findViewById(R.id.magic_indicator);
        ll_loading = panel.findViewById(R.id.ll_loading);
        loading_progressbar = panel.findViewById(R.id.loading_progressbar);

        tv_empty = panel.findViewById(R.id.tv_empty);
        tv_empty.setOnClickListener(this);
        return panel;
    }

    /**
     * Results always reach the views through mHandler, even when they come from the cache, so the
     * UI changes after this method returns and on the handler's thread. A non-empty cache skips
     * the network; an empty or missing cache triggers a fetch.
     */
    public void loadSoundData() {
        final List<SoundGroup> cacheDataList = SourceCacheManager.getSoundCacheData(mContext);
        if (cacheDataList != null && cacheDataList.size() > 0) {
            DLog.d(TAG, "从缓存中加载音效数据");
            Message message = new Message();
            message.what = 1;
            message.obj = cacheDataList;
            mHandler.sendMessage(message);
        } else {
            DLog.d(TAG, "从服务器获取音效数据");
            SoundGroupRequest request = new SoundGroupRequest.Builder(mContext).build();
            request.request(new BaseRequest.RequestListener() {
                @Override
                public void onResponse(BaseResponse result) {
                    SoundGroupResponse response = (SoundGroupResponse) result;
                    // The response is cached first and then posted the same way as cached data. An
                    // empty response still reaches the handler and shows the empty state.
                    SourceCacheManager.addSoundCache(mContext, response.getListData());
                    List<SoundGroup> listData = response.getListData();
                    Message message = new Message();
                    message.what = 1;
                    message.obj = listData;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onError(Exception e) {
                    // Any request failure posts message 0, the retry state.
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the dialog, and that thread runs all view updates. A what of 0 means the request
     * failed; a what of 1 carries a List<SoundGroup> in obj.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ll_content.setVisibility(View.GONE);
                    ll_loading.setVisibility(View.VISIBLE);
                    loading_progressbar.setVisibility(View.GONE);
                    tv_empty.setVisibility(View.VISIBLE);
                    // Only this error state enables tv_empty, so a tap on it retries
                    // loadSoundData. The empty state below disables it.
                    tv_empty.setEnabled(true);
                    tv_empty.setText(mContext.getResources().getString(R.string.network_error_retry));
                    break;
                case 1:
                    List<SoundGroup> list = (List<SoundGroup>) msg.obj;
                    // A null or empty list shows a fixed no-effects message that cannot be tapped.
                    if (list == null || list.size() <= 0) {
                        ll_content.setVisibility(View.GONE);
                        ll_loading.setVisibility(View.VISIBLE);
                        loading_progressbar.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        tv_empty.setEnabled(false);
                        tv_empty.setText("暂无音效，敬请期待");
                    } else {
                        ll_content.setVisibility(View.VISIBLE);
                        ll_loading.setVisibility(View.GONE);
                        initViewPager(list);
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                this.view = v;
                dismiss();
                break;
            case R.id.iv_ok:
                this.view = v;
                dismiss();
                break;
            case R.id.tv_empty:
                // Retry shows the spinner in place of the message while loadSoundData runs again.
                // The handler then hides it in the error state or hides ll_loading entirely once
                // content is shown.
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                loadSoundData();
                break;
            default:
                break;
        }
    }

    /**
     * These are parallel lists: index i holds the page view and the tab title of the i-th
     * SoundGroup. The pager, its adapter and the tabs therefore share one position space.
     */
    private List<SoundEffectsView> soundEffectsViews = new ArrayList<>();
    private ArrayList<String> mTitleDataList = new ArrayList<>();

    /**
     * Rebuilt from scratch on every load: old pages and titles are cleared, and a new adapter and
     * navigator are set. For groups [A, B, C] this gives three pages and three tabs titled A, B
     * and C, each page showing its own group.
     */
    private void initViewPager(List<SoundGroup> cacheDataList) {
        soundEffectsViews.clear();
        mTitleDataList.clear();
        for (SoundGroup soundGroup : cacheDataList) {
            SoundEffectsView soundEffectsView = new SoundEffectsView(mContext);
            soundEffectsView.setOnSoundSelectListener(onSoundSelectListener);
            soundEffectsView.setData(soundGroup);
            soundEffectsViews.add(soundEffectsView);
            mTitleDataList.add(soundGroup.group_name);
        }

        mViewPager.setAdapter(new CustomPageAdapter());

        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // With adjust mode off, titles keep their own width in a scrollable strip instead of
        // splitting the width evenly.
        commonNavigator.setAdjustMode(false);
        CommonNavigatorAdapter commonNavigatorAdapter = new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return mTitleDataList == null ? 0 : mTitleDataList.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerImageTitleView colorTransitionPagerTitleView = new ColorTransitionPagerImageTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(mContext.getResources().getColor(R.color.tab_normal_color));
                colorTransitionPagerTitleView.setSelectedColor(mContext.getResources().getColor(R.color.tab_indicator_color));
                colorTransitionPagerTitleView.setText(mTitleDataList.get(index));
                colorTransitionPagerTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                TextPaint textPaint = colorTransitionPagerTitleView.getPaint();
                textPaint.setFakeBoldText(true);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps straight to the page without a scroll animation, and tapping the
                        // current tab does nothing. For example, on page 0 a tap on tab 2 sets
                        // item 2 directly.
                        if (index != mViewPager.getCurrentItem()) {
                            mViewPager.setCurrentItem(index, false);
                        }
                    }
                });
                return colorTransitionPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                // The line spans the title's content width. It is 3 dp high with 1 dp rounded ends
                // and an x offset of -5 dp.
                linePagerIndicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                linePagerIndicator.setLineHeight(DPUtils.dip2px(mContext, 3));
                linePagerIndicator.setRoundRadius(DPUtils.dip2px(mContext, 1));
                linePagerIndicator.setXOffset(DPUtils.dip2px(mContext, -5));
                linePagerIndicator.setColors(mContext.getResources().getColor(R.color.tab_indicator_color));
                return linePagerIndicator;
            }
        };
        commonNavigator.setAdapter(commonNavigatorAdapter);
        magic_indicator.setNavigator(commonNavigator);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Every page, not only the one being left, has its selection cleared, so no sound
                // stays marked after a swipe or a tab tap.
                for (SoundEffectsView view:soundEffectsViews){
                    view.setSelectPosition(-1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Links pager scrolling and selection to the tab strip, so the two stay in step.
        ViewPagerHelper.bind(magic_indicator, mViewPager);
    }

    /**
     * Serves the prebuilt views from soundEffectsViews instead of creating new pages. A page
     * therefore keeps its state when the pager removes it and adds it back.
     */
    private class CustomPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return soundEffectsViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View contentView = soundEffectsViews.get(position);
            container.addView(contentView);
            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleDataList.get(position);
        }

        /**
         * The key returned by instantiateItem is the view itself, so an identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Any dismissal not started by iv_ok reports onCancel. That includes iv_close and a dismiss()
     * from elsewhere that leaves view null. Both calls are skipped when no listener is set.
     */
    @Override
    protected void onDismissed() {
        super.onDismissed();
        if (view != null && view.getId() == R.id.iv_ok) {
            if (onConfirmListener != null)
                onConfirmListener.onConfirm();
        } else {
            if (onConfirmListener != null)
                onConfirmListener.onCancel();
        }
        if (soundEffectsViews != null && soundEffectsViews.size() > 0) {
            // getCurrentItem indexes into soundEffectsViews, so only the visible page is cleared.
            // The size check avoids indexing when no data has loaded yet.
            SoundEffectsView currentSoundEffectsView = soundEffectsViews.get(mViewPager.getCurrentItem());
            currentSoundEffectsView.setSelectPosition(-1);
        }
        view = null;
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
