/*
 * Hosts the main screen as a ViewPager of three fragments (home, editor and me), with three text
 * tabs whose indexes match the fragment list. A tab click moves the pager without animation, and
 * the pager's page-change callback marks the matching tab as selected, so the highlight always
 * follows the pager. Activity results and permission results that arrive here are passed on to the
 * fragments and to PermissionsUtils.
 */
package com.soldalio.shortvideo.master.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.base.BaseFragment;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.fragment.EditorFragment;
import com.soldalio.shortvideo.master.fragment.HomeFragment;
import com.soldalio.shortvideo.master.fragment.MeFragment;
import com.zz.utils.permissions.PermissionsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页：首页、剪辑、我的 三个标签页
 */
public class HomeActivity extends BaseFragmentActivity implements View.OnClickListener {
    private ViewPager mViewPager;
    /**
     * Filled once in initViewAndEvent; the adapter hands out these same instances rather than
     * creating fragments.
     */
    private final List<BaseFragment> fragments = new ArrayList<>();
    /**
     * tabs[i] is the tab for fragments.get(i); both must keep the same order and count.
     */
    private final TextView[] tabs = new TextView[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
    }

    @Override
    public void initViewAndEvent() {
        HomeFragment homeFragment = new HomeFragment();
        // SplashActivity hands the prefetched template sections over as an extra; HomeFragment reads its arguments.
        homeFragment.setArguments(getIntent().getExtras());
        fragments.add(homeFragment);
        fragments.add(new EditorFragment());
        fragments.add(new MeFragment());

        tabs[0] = findViewById(R.id.tv_tab_home);
        tabs[1] = findViewById(R.id.tv_tab_editor);
        tabs[2] = findViewById(R.id.tv_tab_me);
        for (TextView tab : tabs) {
            tab.setOnClickListener(this);
        }
        mViewPager = findViewById(R.id.viewpager);
        // Keeps all three fragments alive: MeFragment holds a broadcast receiver for its whole life.
        mViewPager.setOffscreenPageLimit(fragments.size());
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED, and
        // the others are held at STARTED.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // The listener does not fire for the page shown first, so tab 0 is highlighted by hand.
        selectTab(0);
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == position);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                // The jump happens without scrolling, and onPageSelected then updates the
                // highlight; a tap on the tab already shown changes nothing.
                mViewPager.setCurrentItem(i, false);
            }
        }
    }

    /**
     * The fragments start the album on this activity (mActivity.startActivityForResult), so the results come here first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every added fragment gets every result, so each fragment must ignore request codes it
        // did not send.
        for (BaseFragment fragment : fragments) {
            if (fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the outcome on to PermissionsUtils after the default handling.
        PermissionsUtils.notifyPermissionsChange(permissions, grantResults);
    }
}
