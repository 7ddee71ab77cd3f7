/*
 * A single Robolectric run of a first launch, on a 360x640dp xhdpi display with native graphics so
 * the screenshots show real drawing. It checks that the permission tips dialog refuses OK until
 * the agreement box is ticked, then feeds an all-granted permission result back to the splash. It
 * pages through five guide pages and presses the go-home button. It then builds HomeActivity from
 * the started intent and waits for its template sections and three banner images. Each stage is
 * saved as a PNG through Screens.
 */
package com.soldalio.shortvideo.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.dialog.PermissionTipsDialog;
import com.zz.utils.ConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start as a user goes through it (the README's start command): the launcher on a first install, the permission
 * tips, the five guide pages, then home. A PNG of each screen goes to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartTourTest {

    @Test
    public void firstLaunchGoesThroughTipsAndGuideToHome() throws Exception {
        TestEnv.server();
        // setup() takes the activity through create, start and resume, so the tips dialog is
        // already shown.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();

        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof PermissionTipsDialog);
        assertTrue(tips.isShowing());
        Screens.save(splash, tips, "permission-tips");

        // OK without ticking the agreement keeps the dialog up
        tips.findViewById(R.id.btn_ok).performClick();
        assertTrue(tips.isShowing());
        ((CheckBox) tips.findViewById(R.id.cb_checked)).setChecked(true);
        tips.findViewById(R.id.btn_ok).performClick();
        TestEnv.waitFor(() -> !tips.isShowing(), 2000);
        // The default is true, so reading false proves the splash stored false.
        assertFalse(ConfigUtils.getBoolean(splash, "show_gran_permission_tips", true));
        // Robolectric records the request instead of showing a system dialog, so the test answers
        // it itself.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));

        // the user allows them
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Delivers the answer under the recorded request code, with every permission granted.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);

        View welcome = splash.findViewById(R.id.rl_welcome);
        // The guide appears only after the permission step, so the test polls for it for up to 10
        // seconds.
        TestEnv.waitFor(() -> welcome.getVisibility() == View.VISIBLE, 10000);
        ViewPager pager = splash.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());
        for (int i = 0; i < 5; i++) {
            pager.setCurrentItem(i, false);
            // Idling runs the posted page-change and layout work before the screenshot.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Screens.save(splash, null, "guide-" + (i + 1));
        }
        View go = splash.findViewById(10004).findViewById(R.id.btn_go_home);
        assertEquals(View.VISIBLE, go.getVisibility());
        go.performClick();
        // Runs the work the click posted before the started activity is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // HomeActivity is built from the splash's own intent, so the extras the splash put in
        // reach it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        RecyclerView sections = home.findViewById(R.id.rv_template);
        // Waits up to 30 seconds for more than one section item.
        TestEnv.waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 1, 30000);
        // the banner pages the server's images once get-banner-list has answered and Glide has loaded them
        ViewPager banner = (ViewPager) ((ViewGroup) home.findViewById(R.id.home_banner)).getChildAt(0);
        TestEnv.waitFor(() -> {
            // Counts as loaded when the adapter has exactly 3 pages, children exist, and every
            // child ImageView holds a BitmapDrawable.
            if (banner.getAdapter() == null || banner.getAdapter().getCount() != 3 || banner.getChildCount() == 0) return false;
            for (int i = 0; i < banner.getChildCount(); i++) {
                if (!(((ImageView) banner.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) return false;
            }
            return true;
        }, 30000);
        Screens.save(home, null, "home");
    }
}
