/*
 * Abstract base activity. onCreate sets TAG and the context fields, removes the title bar and
 * initialises UIUtils screen metrics. setContentView is the main hook: it inflates the layout,
 * makes root_layout fit system windows, calls the subclass's initViewAndEvent, then makes the
 * status bar transparent and stores StatusBarUtil's light-mode result in type. Resume and pause
 * report both page and session to analytics. Fragments are added and removed in the support
 * fragment manager.
 */
package com.soldalio.shortvideo.master.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.umeng.analytics.MobclickAgent;
import com.zz.ui.utils.UIUtils;

public abstract class BaseFragmentActivity extends FragmentActivity {

    public String TAG = "";
    /**
     *全局的Activity
     */
    protected Activity mActivity;

    protected Context mContext;

    /**
     * 状态栏模式
     */
    protected int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        mContext = this;
        mActivity = this;

        // The title feature is requested in onCreate, which runs before a subclass calls
        // setContentView after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        UIUtils.getInstance(this);//初始化屏幕参数
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 友盟统计
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        // Both the page end and the session pause are reported here; onResume reports their starts
        // in the same order.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 友盟统计
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    protected void onStart() {
        super.onStart();

    }

    protected void onStop() {
        super.onStop();

    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // root_layout is optional; a layout without it skips the fitsSystemWindows step.
        View view = findViewById(R.id.root_layout);
        if (view != null) {
            view.setFitsSystemWindows(true);
        }
        // initViewAndEvent runs after inflation so subclasses can find their views, and before the
        // status bar is restyled.
        initViewAndEvent();
        StatusBarUtil.transparencyBar(mActivity);
        // type keeps the value returned by StatusBarUtil.StatusBarLightMode; getType exposes it to
        // callers.
        type = StatusBarUtil.StatusBarLightMode(mActivity);
    }

    public abstract void initViewAndEvent();
    /**
     * 设置沉浸式状态栏颜色
     * @param color
     */
    public void setBannerColor(int color) {
        // The banner background and the status bar get the same color, so the two areas match.
        BannerUtils.setBackgroudColor(this, color);
        StatusBarUtil.setStatusBarColor(mActivity, color);
    }
    /**
     * 设置底部导航栏颜色
     * @param color
     */
    public void setNavigationBarColor(int color) {
        // When root_layout exists, it also takes the color and fits system windows, so the area
        // behind the bars matches the navigation bar.
        View mView = findViewById(R.id.root_layout);
        if (mView != null) {
            mView.setFitsSystemWindows(true);
            mView.setBackgroundColor(color);
        }
        StatusBarUtil.setNavigationBarColor(mActivity, color);
    }

    public int getType() {
        return type;
    }

    public void setTranslucentStatus() {
        // This applies only on API 21 and above; older versions are left unchanged. The two flags
        // let content draw beneath the now transparent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            mActivity.getWindow().getDecorView().setSystemUiVisibility(option);
            mActivity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

    }

    public void addScreen(int viewId, Fragment fragment, boolean isAnimation) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        ft.add(viewId, fragment);
        ft.commit();
    }

    /**
     * Unlike addScreen, nothing is committed when viewId holds no fragment.
     */
    public void removeScreen(int viewId, boolean isAnimation) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        Fragment fragment= fm.findFragmentById(viewId);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
        }
    }

    public void removeScreen(Fragment fragment, boolean isAnimation) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        ft.remove(fragment);
        ft.commit();
    }

}
