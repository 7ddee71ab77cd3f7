/*
 * Runs the launch screen: it checks storage and phone-state permissions, optionally asking through
 * a tips dialog, and then starts the data loading in initData. initData fires the video,
 * template-group and member-list requests, then either fetches the user profile when a token is
 * cached or starts a thread, and either path ends in openHome. openHome pads the wait to a minimum
 * delay measured from startTime and then posts message 1 to mHandler. On the first launch, message
 * 1 slides in a five-page welcome pager whose last button posts message 1 again; otherwise it
 * opens HomeActivity, passing any video groups already loaded.
 */
package com.soldalio.shortvideo.master;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.PermissionTipsDialog;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.view.ScaleCircleNavigator;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.MainVideoListRequest;
import com.soldalio.shortvideo.master.web.request.MemberInfoListRequest;
import com.soldalio.shortvideo.master.web.request.TemplateGroupListRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.MainVideoListResponse;
import com.soldalio.shortvideo.master.web.response.MemberInfoListResponse;
import com.soldalio.shortvideo.master.web.response.TemplateGroupListResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.zz.ui.dialog.OnButtonClickListener;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DLog;
import com.zz.utils.permissions.PermissionsUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;

public class SplashActivity extends BaseFragmentActivity {
    private ViewGroup container;

    /**
     * When true, openHome does not post the navigation message.
     */
    private boolean adShow;
    /**
     * Chooses the shorter 1500 ms minimum wait in openHome instead of 3000 ms.
     */
    private boolean noAd;
    /**
     * Set in initData just after the requests are started; openHome measures elapsed time from
     * here.
     */
    private long startTime;

    /**
     * Holds the five welcome pages in page order; the adapter serves them and the indicator takes
     * its dot count from its size.
     */
    private List<View> views = new ArrayList<>();

    private View rl_splash;
    private View rl_welcome;

    private ViewPager mViewPager;

    private MagicIndicator magic_indicator;

    /**
     * Filled by the video-list response with groups that have no items removed; read when
     * HomeActivity is opened.
     */
    private List<VideoTemplateGroup> mainVideoInfos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // With all three permissions granted, loading starts at once. Otherwise the tips dialog is
        // shown only while the stored flag is still true, and once it is false loading starts
        // without asking.
        if (!PermissionsUtils.checkPermissionsAllGrant(mContext, PERMISSIONS)) {
            if (ConfigUtils.getBoolean(mContext, "show_gran_permission_tips", true)) {
                new PermissionTipsDialog(mContext, new OnButtonClickListener() {
                    @Override
                    public void onRightButtonClick() {
                        // The flag is cleared before the request, so the tips dialog is not shown
                        // on later launches; loading then starts from onRequestPermissionsResult.
                        ConfigUtils.setBoolean(mContext, "show_gran_permission_tips", false);
                        //申请权限
                        grantPermissions();
                    }

                    @Override
                    public void onLeftButtonClick() {
                        // Closed without agreeing: start without asking, as after denied permissions.
                        initData();
                    }
                }).show();
            } else {
                initData();
            }
        } else {
            initData();
        }
    }

    @Override
    public void initViewAndEvent() {
        container = this.findViewById(R.id.splash_container);
        rl_splash = this.findViewById(R.id.rl_splash);
        // Builds the welcome pager now, although it stays hidden until showWelcomeView runs on the
        // first install.
        initWelcomeView();
    }

    private void initWelcomeView() {
        rl_welcome = this.findViewById(R.id.rl_welcome);

        mViewPager = findViewById(R.id.viewpager);
        // With five pages, a limit of 5 keeps every page attached, so the adapter never has to
        // rebuild one.
        mViewPager.setOffscreenPageLimit(5);
        magic_indicator = findViewById(R.id.magic_indicator);
        for (int i = 0; i < 5; i++) {
            // Each page comes from the same layout; setId gives each a distinct id from 10000 to
            // 10004.
            View page = LayoutInflater.from(mContext).inflate(R.layout.layout_welcome, null);
            page.setId(i + 10000);
            ImageView iv_image = page.findViewById(R.id.iv_image);
            // The image resource id is found by adding i to the first guide image's id, so page i
            // shows the resource i places after it.
            iv_image.setImageResource(R.drawable.icon_guide_1 + i);
            TextView btn_go_home = page.findViewById(R.id.btn_go_home);
            // Only the last page (i == 4) shows the button; it posts message 1, which by then
            // finds firstInstall false and opens HomeActivity.
            if (i == 4) {
                btn_go_home.setVisibility(View.VISIBLE);
                btn_go_home.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mHandler.sendEmptyMessage(1);
                    }
                });
            } else {
                btn_go_home.setVisibility(View.GONE);
            }
            views.add(page);
        }
        mViewPager.setAdapter(new CustomPageAdapter());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dots are hidden on the last page, where the go-home button takes their
                // place.
                if (position == 4) {
                    magic_indicator.setVisibility(View.GONE);
                } else {
                    magic_indicator.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        ScaleCircleNavigator scaleCircleNavigator = new ScaleCircleNavigator(this);
        scaleCircleNavigator.setCircleCount(views.size());
        scaleCircleNavigator.setNormalCircleColor(mActivity.getResources().getColor(R.color.tab_normal_color));
        scaleCircleNavigator.setSelectedCircleColor(mActivity.getResources().getColor(R.color.tab_indicator_color));
        // Tapping a dot jumps the pager to that page; ViewPagerHelper.bind below keeps the dots in
        // step when the user swipes.
        scaleCircleNavigator.setCircleClickListener(new ScaleCircleNavigator.OnCircleClickListener() {
            @Override
            public void onClick(int index) {
                mViewPager.setCurrentItem(index);
            }
        });
        magic_indicator.setNavigator(scaleCircleNavigator);
        ViewPagerHelper.bind(magic_indicator, mViewPager);
    }

    private void showWelcomeView() {
        // The splash layer slides out to the left and is made invisible once its animation ends,
        // while the welcome layer is shown and slides in from the right.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.out_left);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rl_splash.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_splash.startAnimation(animation);
        rl_welcome.setVisibility(View.VISIBLE);
        Animation welcomeAnimation = AnimationUtils.loadAnimation(mContext, R.anim.from_right);
        welcomeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rl_welcome.setVisibility(View.VISIBLE);
        rl_welcome.startAnimation(welcomeAnimation);
    }

    /**
     * Can run more than once, because onRequestPermissionsResult also calls it after the dialog
     * path.
     */
    private void initData() {
        getMainVideoList();
        getTemplateGroupList();
        getMemberInfoList();
        // Recorded after the three requests are only started, so their time does not count against
        // the minimum wait.
        startTime = System.currentTimeMillis();
        if (!TextUtils.isEmpty(UserCacheUtils.getToken(mContext))) {
            getUserInfo();
        } else {
            // openHome may sleep for up to the full delay, so with no token it runs on a new
            // thread rather than blocking onCreate.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    openHome();
                }
            }).start();
        }
        // Message 2 only reaches loadSplashAd, which logs.
        mHandler.sendEmptyMessage(2);
    }

    private void getMainVideoList() {
        MainVideoListRequest listRequest = new MainVideoListRequest.Builder(mContext)
                .build();
        listRequest.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                MainVideoListResponse listResponse = (MainVideoListResponse) response;
                mainVideoInfos = listResponse.getListData();
                if (mainVideoInfos != null) {
                    // Removes groups whose items list is null or empty; i-- re-checks the same
                    // index after a removal. For [A empty, B empty, C], A goes at i=0, i becomes
                    // -1 and then 0, B goes, and C is kept at index 0.
                    for (int i = 0; i < mainVideoInfos.size(); i++) {
                        if (mainVideoInfos.get(i).items == null || mainVideoInfos.get(i).items.size() == 0) {
                            mainVideoInfos.remove(i);
                            i--;
                        }
                    }
                }
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    private void getTemplateGroupList() {
        TemplateGroupListRequest mTemplateGroupListRequest = new TemplateGroupListRequest.Builder(mContext)
                .build();
        mTemplateGroupListRequest.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                TemplateGroupListResponse mTemplateGroupListResponse = (TemplateGroupListResponse) response;
                // Caches the groups as a JSON string only when the list is non-empty, so an empty
                // or missing answer leaves any earlier cache in place.
                if (mTemplateGroupListResponse.getListData() != null && mTemplateGroupListResponse.getListData().size() > 0) {
                    //保存分类
                    ConfigUtils.setString(mContext, "TemplateGroupList", JSON.toJSONString(mTemplateGroupListResponse.getListData()));
                }
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    private void getMemberInfoList() {
        MemberInfoListRequest mMemberInfoListRequest = new MemberInfoListRequest.Builder(mContext)
                .build();
        mMemberInfoListRequest.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                MemberInfoListResponse mMemberInfoListResponse = (MemberInfoListResponse) response;
                if (mMemberInfoListResponse.getListData() != null && mMemberInfoListResponse.getListData().size() > 0) {
                    // Stored on the application object only when non-empty; otherwise the earlier
                    // value is kept.
                    MyApplication.getInstance().setMemberInfos(mMemberInfoListResponse.getListData());
                }
            }

            @Override
            public void onError(Exception exception) {

            }
        });
    }

    private void getUserInfo() {
        UserInfoRequest mUserInfoRequest = new UserInfoRequest.Builder(mContext).setToken(UserCacheUtils.getToken(mContext)).build();
        mUserInfoRequest.request(new BaseRequest.RequestListener() {
            @Override
            public void onResponse(BaseResponse response) {
                UserInfoResponse mUserInfoResponse = (UserInfoResponse) response;
                UserInfo mUserInfo = mUserInfoResponse.getData();
                // A successful profile response marks the user as logged in and not logged out
                // before storing it on the application object.
                mUserInfo.isLogin = true;
                mUserInfo.isLogout = false;
                MyApplication.getInstance().setUserInfo(mUserInfo);
                openHome();
            }

            @Override
            public void onError(Exception exception) {
                // Home is opened on failure too, so a network error does not keep the user on the
                // splash screen.
                openHome();
            }
        });
    }

    private void grantPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, };
        PermissionsUtils.requestPermissions(mActivity, PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        DLog.d(TAG, "onRequestPermissionsResult");
        // initData runs whatever the grant results are, so the app starts even when permissions
        // are denied.
        PermissionsUtils.notifyPermissionsChange(permissions, grantResults);
        initData();
    }

    private void openHome() {
        // The wait is padded to the minimum: with noAd false the delay is 3000 ms, so if 1200 ms
        // have passed since startTime the thread sleeps 1800 ms, and if 3500 ms have passed it
        // does not sleep.
        int delay = noAd ? 1500 : 3000;
        long costTime = System.currentTimeMillis() - startTime;
        if (costTime < delay) {
            try {
                Thread.sleep(delay - costTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!adShow) {
            // Posting to mHandler moves navigation onto the handler's thread even when openHome
            // runs on a background thread.
            mHandler.sendEmptyMessage(1);
        }
    }

    private void loadSplashAd() {
        DLog.d(TAG, "loadSplashAd");
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // The flag is cleared before the welcome pager shows, so the guide appears
                    // once; the pager's button then sends message 1 again and takes the else
                    // branch.
                    boolean firstInstall = ConfigUtils.getBoolean(mContext, "firstInstall", true);
                    if (firstInstall) {
                        ConfigUtils.setBoolean(mContext, "firstInstall", false);
                        showWelcomeView();
                    } else {
                        Intent intentHome = new Intent(mContext, HomeActivity.class);
                        // The groups are attached only if the video-list response arrived before
                        // this message; otherwise HomeActivity gets no extra.
                        if (mainVideoInfos != null)
                            intentHome.putExtra("mainVideoInfos", (Serializable) mainVideoInfos);
                        startActivity(intentHome);
                        finish();
                    }
                    break;
                case 2:
                    loadSplashAd();
                    break;
                case 3:
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        DLog.d(TAG, "-------onResume------");
    }

    @Override
    protected void onPause() {
        super.onPause();
        DLog.d(TAG, "-------onPause------");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DLog.d(TAG, "-------onDestroy------");
    }

    /**
     * Left empty so the back key is ignored while the splash or welcome screen is showing.
     */
    @Override
    public void onBackPressed() {
    }

    private class CustomPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are never inflated here; the prebuilt view is added to the pager and returned
            // as its own key, which isViewFromObject matches by identity.
            View page = views.get(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the page; it stays in views and is added again when the pager needs
            // it.
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
