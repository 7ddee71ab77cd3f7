/*
 * Robolectric tests of SplashActivity on a launch that is not the first. setUp starts the stub
 * server and stores the tips flag and the first-install flag as false. Each test then builds the
 * activity and waits for it to start HomeActivity. One test logs in first and checks that the
 * prefetched template groups, the member list and the user all come through. The others check that
 * closing the tips dialog still reaches home, and that a stored token which does not log in leaves
 * the user logged out.
 */
package com.soldalio.shortvideo.master;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.web.request.LoginRequest;
import com.soldalio.shortvideo.master.web.request.SendSmsRequest;
import com.soldalio.shortvideo.master.web.response.LoginResponse;
import com.zz.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Later launches: no tips, no guide, the startup prefetch, and the stored login coming back. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private Context app;

    @Before
    public void setUp() {
        TestEnv.server();
        app = RuntimeEnvironment.getApplication();
        ConfigUtils.setBoolean(app, "show_gran_permission_tips", false);
        ConfigUtils.setBoolean(app, "firstInstall", false);
    }

    /**
     * A one-element array lets the lambda keep the intent it saw; the splash gets up to 15 seconds
     * of main-looper idling to move on.
     */
    private Intent launchUntilHome(SplashActivity splash) {
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 15000);
        assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void secondLaunchSkipsGuidePrefetchesAndRestoresTheUser() throws Exception {
        String phone = "13900000011";
        // The login runs through the app's own request classes, and the code is read back from the
        // server's admin path rather than from a message.
        TestEnv.call(new SendSmsRequest.Builder(app).setPhone(phone).build());
        String code = TestEnv.get("/admin/sms-code?phone=" + phone).getString("captcha");
        LoginResponse login = TestEnv.call(new LoginRequest.Builder(app).setType(1).setPhone(phone).setCaptcha(code).build());
        // The splash should turn this stored token back into a logged-in user.
        UserCacheUtils.setToken(app, login.getData());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With the tips flag false, no dialog is expected.
        assertNull(ShadowDialog.getLatestDialog());
        Intent home = launchUntilHome(splash);
        assertTrue(splash.isFinishing());
        // With firstInstall false, the guide pages under rl_welcome stay hidden.
        assertTrue(splash.findViewById(R.id.rl_welcome).getVisibility() != View.VISIBLE);

        // the template sections go on to home, without empty groups
        List<VideoTemplateGroup> sections = (List<VideoTemplateGroup>) home.getSerializableExtra("mainVideoInfos");
        assertNotNull(sections);
        for (VideoTemplateGroup g : sections) assertFalse(g.items.isEmpty());
        // The cached template list and member info arrive after home is started, so they are
        // polled for up to 10 seconds.
        TestEnv.waitFor(() -> !ConfigUtils.getString(app, "TemplateGroupList").isEmpty()
                && MyApplication.getInstance().getMemberInfos() != null, 10000);
        assertFalse(JSON.parseArray(ConfigUtils.getString(app, "TemplateGroupList"), VideoTemplateGroup.class).isEmpty());
        assertEquals(3, MyApplication.getInstance().getMemberInfos().size());

        assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
        assertEquals(phone, MyApplication.getInstance().getUserInfo().phone);
    }

    @Test
    public void closingThePermissionTipsStillStarts() {
        // Turns the tips on for this test only, overriding setUp.
        ConfigUtils.setBoolean(app, "show_gran_permission_tips", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // iv_close closes the dialog without ticking the agreement.
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_close).performClick();
        launchUntilHome(splash);
        // not agreed, so the tips come again next time
        assertTrue(ConfigUtils.getBoolean(app, "show_gran_permission_tips", false));
    }

    @Test
    public void aStaleTokenStillReachesHomeLoggedOut() {
        // The token is stored before the activity is built, so the splash reads it at start.
        UserCacheUtils.setToken(app, "expired-token");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        launchUntilHome(splash);
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
    }
}
