/*
 * Base fragment that sets its class simple name as TAG and reports that name to analytics as a
 * page that starts on resume and ends on pause. It keeps the host activity as both Context and
 * Activity. It also adds or removes child fragments, with an optional bottom slide animation.
 */
package com.soldalio.shortvideo.master.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soldalio.shortvideo.master.R;
import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    /**
     * TAG is empty until onCreate sets it.
     */
    protected String TAG = "";
    protected Activity mActivity;
    protected Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG=getClass().getSimpleName();
        // Both fields hold the activity attached when onCreate runs; they are null if read before
        // then.
        mContext=getActivity();
        mActivity=getActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with onPageStart in onResume, so a page's time runs from resume to pause.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
    }


    /**
     * The child fragment manager is used, so viewId must be a container inside this fragment's
     * layout. The animation is set before add so that it applies to this transaction.
     */
    public void addScreen(int viewId, Fragment fragment, boolean isAnimation) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        ft.add(viewId, fragment);
        ft.commit();
    }

    public void removeScreen(int viewId, boolean isAnimation) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        // When no fragment occupies viewId, nothing is committed and the begun transaction is
        // simply dropped.
        Fragment fragment = fm.findFragmentById(viewId);
        if (fragment != null) {
            ft.remove(fragment);
            ft.commit();
        }
    }

    public void removeScreen(Fragment fragment, boolean isAnimation) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (isAnimation) {
            ft.setCustomAnimations(R.anim.in_bottom, R.anim.to_bottom);
        }
        ft.remove(fragment);
        ft.commit();
    }
}
