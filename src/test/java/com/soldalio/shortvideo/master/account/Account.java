/*
 * Helpers shared by the account tests, which drive the app's real activities under Robolectric
 * against the test server that TestEnv reaches. Tests build a user with login(), either before
 * building HomeActivity so the Me tab reads it on creation, or through the login screen with
 * weChatLogin. They then move between screens with open(), which clicks a view, runs the main
 * looper and builds the activity that the click started. WeChat's replies reach the app through
 * weChatAnswers. Because UI work and request callbacks are posted to the main looper, idle() and
 * the timed waits in toast() and TestEnv.waitFor must run before state is read.
 */
package com.soldalio.shortvideo.master.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.web.request.LoginRequest;
import com.soldalio.shortvideo.master.web.request.SendSmsRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.LoginResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.soldalio.shortvideo.master.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** Steps the account tests share: a user logged in the way LoginActivity stores one, the Me tab, the next screen. */
final class Account {
    private Account() {
    }

    /**
     * WeChat's package name; tests pass it to install() so that the app no longer reports WeChat
     * as not installed.
     */
    static final String WECHAT = "com.tencent.mm";

    /** Numbers end in n; the middle is this run's, as the server may outlive a run (another test JVM started it). */
    private static final int RUN = (int) (System.currentTimeMillis() / 1000 % 100000);

    /**
     * Builds "13", then RUN padded to five digits, then n padded to four, giving eleven digits for
     * n from 0 to 9999; for example RUN 4217 and n 1 give "13042170001". Each test uses its own n,
     * so tests in one run never share a user.
     */
    static String phone(int n) {
        return String.format("13%05d%04d", RUN, n);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through the app's requests (type 1 with the issued SMS code) and stores the user. */
    static UserInfo login(String phone) throws Exception {
        TestEnv.call(new SendSmsRequest.Builder(app()).setPhone(phone).build());
        LoginRequest.Builder login = new LoginRequest.Builder(app()).setType(1).setPhone(phone).setCaptcha(smsCode(phone));
        LoginResponse response = TestEnv.call(login.build());
        assertTrue(response.getMsg(), response.isSuccess());
        // Stores the token where serverUser() and the app's own requests read it.
        UserCacheUtils.setToken(app(), response.getData());
        UserInfoResponse info = TestEnv.call(new UserInfoRequest.Builder(app()).setToken(response.getData()).build());
        UserInfo user = info.getData();
        // The fetched user is only marked logged in here, before it becomes the app's current
        // user.
        user.isLogin = true;
        MyApplication.getInstance().setUserInfo(user);
        return user;
    }

    /** Installs an app, as on a device with a signing certificate (not the vendor's own here). */
    static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature("3082")};
        // After this the shadow package manager lists the package, which moves the WeChat and
        // Alipay paths past their not-installed checks.
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** WeChat returns its answer to the app's entry activity, the way the WeChat SDK sends messages. */
    static void weChatAnswers(BaseResp resp, Class<? extends Activity> entry) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = entry.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app(), args));
        // Robolectric does not launch the started activity itself, so the Intent is taken from the
        // shadow and built by hand.
        Intent back = shadowOf(app()).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(entry, back).setup().get().isFinishing());
        idle();
    }

    /**
     * WeChat's answer to the app's SendAuth.Req of this state: the WeChat user of this nickname
     * authorises (WeChat issues a code, here through the stand-in's /admin/wechat-code), or, with
     * null, the user declines.
     */
    static SendAuth.Resp weChatAuth(String state, String nickname) throws Exception {
        // The state must equal the one the app put in its request; the tests use "login" for the
        // login screen and "bind" for the binding screen.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.state = state;
        if (nickname == null) {
            resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        } else {
            // The nickname is URL-encoded because the tests pass non-ASCII nicknames; the server's
            // admin endpoint returns the code under "auth_code".
            resp.code = TestEnv.get("/admin/wechat-code?nickname=" + URLEncoder.encode(nickname, "UTF-8")).getString("auth_code");
        }
        return resp;
    }

    /** Logs in on the login screen with WeChat (installed) as this WeChat user. */
    static void weChatLogin(LoginActivity login, String nickname) throws Exception {
        // The click sends the app's own SendAuth request, which needs WeChat installed first; the
        // answer then goes to WXEntryActivity.
        login.findViewById(R.id.ll_wechat_login).performClick();
        weChatAnswers(weChatAuth("login", nickname), WXEntryActivity.class);
        // The login itself runs on a request thread, so the test waits up to 10 seconds for the
        // screen to close instead of checking at once.
        TestEnv.waitFor(login::isFinishing, 10000);
    }

    /**
     * Reads the code the server issued for this number, so it only has a value after the app or
     * login() has asked for an SMS.
     */
    static String smsCode(String phone) throws Exception {
        return TestEnv.get("/admin/sms-code?phone=" + phone).getString("captcha");
    }

    /** The server's view of the stored user. */
    static UserInfo serverUser() throws Exception {
        // Uses whatever token is stored, so it reflects the user from the latest login, whether
        // made by login() or by the login screen.
        UserInfoResponse r = TestEnv.call(new UserInfoRequest.Builder(app()).setToken(UserCacheUtils.getToken(app())).build());
        assertTrue(r.getMsg(), r.isSuccess());
        return r.getData();
    }

    /** HomeActivity with the Me tab selected. */
    static HomeActivity meTab() {
        // setup() takes the activity through create, start and resume before the tab is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.tv_tab_me).performClick();
        idle();
        // Fails here if the click did not select the tab, before any test reads the Me tab's
        // views.
        assertTrue(home.findViewById(R.id.tv_tab_me).isSelected());
        return home;
    }

    /** Clicks a view and builds the screen it started, which must be of the given class. */
    static <T extends Activity> T open(Activity from, View view, Class<T> screen) {
        // The idle() lets any posted start run before the shadow is read. getNextStartedActivity
        // removes the Intent it returns, so each open() sees only the start that followed its own
        // click.
        view.performClick();
        idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // Compares class names, so a click that opened a different screen fails here rather than
        // later with a missing view.
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /**
     * The cast fails with ClassCastException if the id is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Same lookup under a view such as a list row or a pager page, where ids repeat from row to
     * row.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, much as typing would, without keyboard or focus events.
     */
    static void setText(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Waits for a toast with this text (toasts come from the request threads through the main looper). */
    static void toast(String text) {
        // Toasts from request threads appear only once the main looper runs, so this polls for up
        // to 10 seconds. The reset clears the latest toast so that the next wait cannot match this
        // one again.
        TestEnv.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        ShadowToast.reset();
    }

    /**
     * Runs every task queued on the main looper up to now, such as posted UI updates and
     * broadcasts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
