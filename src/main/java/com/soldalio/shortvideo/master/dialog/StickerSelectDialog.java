/*
 * Bottom sheet dialog that offers stickers grouped into tabbed pages. loadStickerData reads
 * sticker groups from the local cache. If the cache has none, it requests them from the server and
 * caches the reply. Either way the list travels as a message to mHandler, which switches between
 * the loading/error panel and the content panel. initViewPager turns each group into one
 * StickerSelectView page plus one tab title, kept in two parallel lists that the pager adapter and
 * the tab navigator both index. Picks made inside a page go straight to the listener given to the
 * constructor; the dialog itself only handles retry, the album button and closing.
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

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.manager.SourceCacheManager;
import com.soldalio.shortvideo.master.model.StickerGroup;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.soldalio.shortvideo.master.view.StickerSelectView;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.StickerGroupRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.StickerGroupResponse;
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

public class StickerSelectDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Content panel holding the tab bar and pager; shown only once a non-empty group list arrives.
     */
    private View ll_content;
    private View ll_loading;
    private ProgressBar loading_progressbar;
    private TextView tv_empty;

    private MagicIndicator magic_indicator;
    private ViewPager mViewPager;
    /**
     * Pages and tab titles are parallel lists: entry i of each belongs to the i-th sticker group,
     * and initViewPager rebuilds both together.
     */
    private List<StickerSelectView> stickerSelectViews = new ArrayList<>();
    private ArrayList<String> mTitleDataList = new ArrayList<>();
    /**
     * Handed to every page and also called with null by the album button.
     */
    private StickerSelectView.OnImageSelectListener selectListener;

    public StickerSelectDialog(@NonNull Context context, StickerSelectView.OnImageSelectListener selectListener) {
        super(context, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, false, R.color.translucent);
        this.selectListener = selectListener;
        // On Lollipop and later the window draws behind a transparent status bar. Turning off
        // fitsSystemWindows on the root layout, when the base dialog provides one, stops that
        // layout from padding the content down by the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            View layout = findViewById(R.id.dialog_root_layout);
            if (layout != null) {
                layout.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_sticker_select, null);

        view.findViewById(R.id.tv_select_album).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);

        ll_content = view.findViewById(R.id.ll_content);
        mViewPager = view.findViewById(R.id.viewpager);
        magic_indicator = view.findViewById(R.id.magic_indicator);

        // The loading panel doubles as the error and empty state; mHandler toggles the progress
        // bar and tv_empty inside it.
        ll_loading = view.findViewById(R.id.ll_loading);
        loading_progressbar = view.findViewById(R.id.loading_progressbar);
        tv_empty = view.findViewById(R.id.tv_empty);
        // tv_empty is clickable so the error text can act as a retry button; mHandler enables it
        // only after a failed request.
        tv_empty.setOnClickListener(this);

        return view;
    }

    /**
     * Must run after customPanel, since mHandler writes to the views found there. A non-empty
     * cached list is used as is; a null or empty one falls through to a server request whose reply
     * is cached before it is shown.
     */
    public void loadStickerData(){
        final List<StickerGroup> data = SourceCacheManager.getStickerCacheData(mContext);
        if (data != null && data.size() > 0) {
            DLog.d(TAG, "从缓存中加载贴纸数据");

            // Delivered through mHandler even on the cache path, so both sources reach the views
            // the same way; what 1 carries the group list in obj.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = data;
            mHandler.sendMessage(msg);
        }else {
            DLog.d(TAG, "从服务器获取贴纸数据");

            StickerGroupRequest request = new StickerGroupRequest.Builder(mContext).build();
            request.request(new BaseRequest.RequestListener() {
                @Override
                public void onResponse(BaseResponse response) {
                    // The cast relies on StickerGroupRequest replying with a StickerGroupResponse;
                    // the list is written to the cache before it is posted for display.
                    StickerGroupResponse stickerGroupResponse = (StickerGroupResponse) response;

                    SourceCacheManager.addStickerCache(mContext, stickerGroupResponse.getListData());

                    List<StickerGroup> data = stickerGroupResponse.getListData();
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    // what 0 carries no data and tells mHandler to show the retry message.
                    mHandler.sendEmptyMessage(0);
                }
            });
        }
    }

    /**
     * Created with no Looper argument, so it runs on the thread that builds the dialog and moves
     * the request callback's result onto that thread before any view is touched. Case 0 is a
     * failed request, case 1 a loaded list, which may still be null or empty.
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
                    // Enabled so a tap on the error text reaches onClick and retries.
                    tv_empty.setEnabled(true);
                    tv_empty.setText(mContext.getResources().getString(R.string.network_error_retry));
                    break;
                case 1:
                    List<StickerGroup> data = (List<StickerGroup>) msg.obj;
                    if (data == null || data.size() <= 0) {
                        ll_content.setVisibility(View.GONE);
                        ll_loading.setVisibility(View.VISIBLE);
                        loading_progressbar.setVisibility(View.GONE);
                        tv_empty.setVisibility(View.VISIBLE);
                        // Disabled because an empty list is a valid answer, so tapping the notice
                        // does not start another load.
                        tv_empty.setEnabled(false);
                        tv_empty.setText("暂无贴纸，敬请期待");
                    }else {
                        ll_content.setVisibility(View.VISIBLE);
                        ll_loading.setVisibility(View.GONE);

                        initViewPager(data);
                    }
                    break;
            }
        }
    };

    /**
     * Clearing both lists first lets a retry or a second load rebuild the pages without
     * duplicates. Example: three groups give three pages and three titles, and tapping title 2
     * shows page 2.
     */
    private void initViewPager(List<StickerGroup> data){
        stickerSelectViews.clear();
        mTitleDataList.clear();

        for (StickerGroup group : data) {
            StickerSelectView stickerSelectView = new StickerSelectView(mContext);
            stickerSelectView.setOnImageSelectListener(selectListener);
            stickerSelectView.setData(group);
            stickerSelectViews.add(stickerSelectView);

            mTitleDataList.add(group.group_name);
        }

        // A new adapter each time, so the pager picks up the rebuilt page list.
        mViewPager.setAdapter(new CustomPageAdapter());
        final CommonNavigator commonNavigator = new CommonNavigator(mContext);
        // With adjust mode off, titles keep their own width and the bar scrolls instead of
        // spreading them evenly across the screen.
        commonNavigator.setAdjustMode(false);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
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
                TextPaint tp = colorTransitionPagerTitleView.getPaint();
                tp.setFakeBoldText(true);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Jumps without the slide animation, and skips the call when the tapped
                        // tab is already shown.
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
                // The line's width follows the title content rather than the whole tab; it is 3dp
                // high with 1dp rounded corners in the selected-tab colour.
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
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Binding forwards pager scrolling and selection to the indicator, so the highlighted tab
        // follows swipes as well as taps.
        ViewPagerHelper.bind(magic_indicator, mViewPager);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_empty:
                // Shows the spinner in place of the error text before reloading; mHandler hides
                // the spinner again on failure, or hides the whole loading panel on success.
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);

                loadStickerData();
                break;
            case R.id.tv_select_album:
                // The album choice is reported through the same listener with null instead of a
                // sticker, so the listener has to treat null as that case.
                selectListener.onImageSelect(null);
                break;
            case R.id.iv_ok:
                dismiss();
                break;
        }
    }

    /**
     * Serves the prebuilt StickerSelectView instances instead of creating pages, so a page keeps
     * its state when it scrolls out and back. The object that identifies a page is the view
     * itself, which isViewFromObject compares by reference.
     */
    private class CustomPageAdapter extends PagerAdapter {


        @Override
        public int getCount() {
            return stickerSelectViews.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            StickerSelectView view = stickerSelectViews.get(position);
            // The same instance is added again after destroyItem has removed it from the
            // container.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitleDataList.get(position);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
