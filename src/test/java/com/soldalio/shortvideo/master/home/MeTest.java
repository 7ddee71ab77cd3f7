/*
 * Drives the Me tab of HomeActivity under Robolectric on a 360x800 dp screen. setUp starts the
 * backend before each test, and every test then reaches it through TestEnv. homeOnMe builds the
 * home screen and switches to the tab. row finds a settings row by its label in either the Me list
 * or the about screen's list. opens and web click a view, drain the main looper, and check the
 * next started activity and its extras. Each test follows one feature end to end: navigation and
 * feedback, the header across login, nickname change and logout, the cache row, and the update
 * check with its stored version mark.
 */
package com.soldalio.shortvideo.master.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.shortvideo.master.BuildConfig;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.activity.AboutActivity;
import com.soldalio.shortvideo.master.activity.FeedbackActivity;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.UserInfoActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.WebViewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MyWorksActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.utils.AppUpdateUtils;
import com.zz.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** Jobs 12–16 and the Me tab: the header and VIP row against the login state, every settings row, cache, update check. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MeTest {

    @Before
    public void setUp() {
        // Called before every test because each one makes real requests through TestEnv: SMS
        // codes, feedback posting and the update check.
        TestEnv.server();
    }

    private static HomeActivity homeOnMe() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Clicking the tab only queues work on the main looper, so idle runs it before callers
        // look up the Me page's views.
        home.findViewById(R.id.tv_tab_me).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** The settings row (Me's ListView or About's RecyclerView) named `name`. */
    private static View row(Activity activity, String name) {
        // The Me screen has lv_settings and the about screen has rv_settings, so whichever one is
        // present is searched. Both hold rows with a tv_name label.
        ViewGroup list = activity.findViewById(R.id.lv_settings) != null ? activity.findViewById(R.id.lv_settings) : activity.findViewById(R.id.rv_settings);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the matching row back.
        View[] row = new View[1];
        // Rows may be bound later than the screen, so the scan repeats for up to 5000 ms. If
        // several rows carry the label, the last one scanned wins.
        TestEnv.waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        }, 5000);
        return row[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searches from the decor view, so the same lookup serves a whole activity and, through
        // the View overload, a single row.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static Intent opens(Activity from, View clicked, Class<?> type) {
        // The looper is drained after the click so that a startActivity posted by the click
        // handler is recorded before it is read.
        clicked.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so successive calls check successive
        // launches in the order they happened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // Only the target class name is compared; callers check extras themselves, as web does for
        // "url" and "title".
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void web(Activity from, View clicked, String url, String title) {
        Intent intent = opens(from, clicked, WebViewActivity.class);
        assertEquals(url, intent.getStringExtra("url"));
        assertEquals(title, intent.getStringExtra("title"));
    }

    @Test
    public void everyRowOpensItsScreenAndFeedbackIsSent() {
        HomeActivity home = homeOnMe();
        // Logged out, both the header and the VIP row send to LoginActivity.
        opens(home, home.findViewById(R.id.ll_me), LoginActivity.class);
        opens(home, home.findViewById(R.id.tv_vip_kaitong), LoginActivity.class);
        // Each row is clicked through its content_view child rather than through the row view
        // itself.
        opens(home, row(home, "我的作品").findViewById(R.id.content_view), MyWorksActivity.class);
        opens(home, row(home, "意见反馈").findViewById(R.id.content_view), FeedbackActivity.class);
        web(home, row(home, "用户协议").findViewById(R.id.content_view), "http://www.vendor.example/user_followvideo.html", "用户协议");
        web(home, row(home, "隐私政策").findViewById(R.id.content_view), "http://www.vendor.example/privacy_followvideo.html", "隐私政策");

        // The captured intent is used to build AboutActivity by hand, because Robolectric records
        // launches without creating the started screen.
        Intent aboutIntent = opens(home, row(home, "关于我们").findViewById(R.id.content_view), AboutActivity.class);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals("V1.0.0", text(about, R.id.tv_version));
        // The about screen's agreement rows point to a different host than the Me rows, so each
        // list is checked on its own.
        web(about, row(about, "用户协议").findViewById(R.id.content_view), "http://www.sample-site.example/user_followvideo.html", "用户协议");
        web(about, row(about, "隐私政策").findViewById(R.id.content_view), "http://www.sample-site.example/privacy_followvideo.html", "隐私政策");
        Intent feedbackIntent = opens(about, row(about, "意见反馈").findViewById(R.id.content_view), FeedbackActivity.class);

        // feedback: empty text is refused on the spot; a real one is posted and the screen closes
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, feedbackIntent).setup().get();
        feedback.findViewById(R.id.btn_submit).performClick();
        // Submitting with no content only shows a toast; the activity keeps running.
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("模板再多一些");
        ((EditText) feedback.findViewById(R.id.et_contact)).setText("13900000600");
        feedback.findViewById(R.id.btn_submit).performClick();
        // Finishing is the sign that the post came back. The test allows 30 s because the request
        // goes to the backend.
        TestEnv.waitFor(feedback::isFinishing, 30000);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerFollowsLoginNicknameAndLogoutBroadcasts() throws Exception {
        HomeActivity home = homeOnMe();
        // Logged-out header labels, which must return after logout at the end of the test.
        assertEquals("点击登录", text(home, R.id.tv_name));
        assertEquals("游客用户", text(home, R.id.tv_vip_desc));

        // log in through the login screen: LOGIN_SUCCEED refreshes the header
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, opens(home, home.findViewById(R.id.ll_me), LoginActivity.class)).setup().get();
        String phone = "13900000601";
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.btn_send_code).performClick();
        String[] code = new String[1];
        TestEnv.waitFor(() -> {
            try {
                // The code is read back from the backend's admin endpoint. A failed request or a
                // missing captcha both mean the code is not issued yet, so either case just
                // repeats the poll.
                return (code[0] = TestEnv.get("/admin/sms-code?phone=" + phone).getString("captcha")) != null;
            } catch (Exception e) {
                return false;
            }
        }, 30000);
        ((EditText) login.findViewById(R.id.et_code)).setText(code[0]);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(login::isFinishing, 30000);
        // The login broadcast is handled on the main looper, so the looper is drained before the
        // header is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The header shows user_name from the application's user info, not the typed phone, so the
        // expected value is read from there.
        assertEquals(MyApplication.getInstance().getUserInfo().user_name, text(home, R.id.tv_name));
        assertEquals("普通用户", text(home, R.id.tv_vip_desc));
        assertEquals("开通会员", text(home, R.id.tv_vip_kaitong));

        // logged in, the header opens the profile and the VIP row the VIP screen
        opens(home, home.findViewById(R.id.tv_vip_kaitong), VipActivity.class);
        // The profile intent is kept so that UserInfoActivity can be built from it below.
        Intent profile = opens(home, home.findViewById(R.id.ll_me), UserInfoActivity.class);

        // a new nickname: UPDATE_USER_UI
        UserInfoActivity user = Robolectric.buildActivity(UserInfoActivity.class, profile).setup().get();
        user.findViewById(R.id.ll_personal_name).performClick();
        // Tapping the nickname row shows a dialog, which getLatestDialog returns; btn_right
        // confirms the new name.
        Dialog nick = ShadowDialog.getLatestDialog();
        ((EditText) nick.findViewById(R.id.modify_nickname_edit)).setText("小剪刀");
        nick.findViewById(R.id.btn_right).performClick();
        // Saving goes through the backend, so the home header is polled until the update broadcast
        // reaches it.
        TestEnv.waitFor(() -> "小剪刀".equals(text(home, R.id.tv_name)), 30000);

        // log out: LOGOUT_SUCCEED
        user.findViewById(R.id.btn_logout).performClick();
        // Logout asks for confirmation first; btn_right confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(user.isFinishing());
        assertEquals("点击登录", text(home, R.id.tv_name));
        assertEquals("游客用户", text(home, R.id.tv_vip_desc));
    }

    @Test
    public void cleanCacheShowsTheRealSizeAndEmptiesTheCache() throws Exception {
        // The file sits in a subfolder of the cache dir so the test can later tell the subfolder's
        // removal apart from the cache dir itself.
        File thumbs = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbs");
        thumbs.mkdirs();
        File junk = new File(thumbs, "frames.bin");
        try (RandomAccessFile f = new RandomAccessFile(junk, "rw")) {
            // 3L << 20 = 3,145,728 bytes. setLength extends the new file to that size without
            // writing any data.
            f.setLength(3L << 20);
        }
        HomeActivity home = homeOnMe();
        // The size may appear later, so the row is polled. 3,145,728 / 1,048,576 = 3.0, shown with
        // one decimal as 3.0MB.
        TestEnv.waitFor(() -> "3.0MB".equals(text(row(home, "清除缓存"), R.id.tv_value)), 10000);

        // cancel keeps it
        row(home, "清除缓存").findViewById(R.id.content_view).performClick();
        // btn_left cancels, leaving both the file and the shown size unchanged.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_left).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(junk.exists());
        assertEquals("3.0MB", text(row(home, "清除缓存"), R.id.tv_value));

        row(home, "清除缓存").findViewById(R.id.content_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming removes the subfolder while the cache directory stays; the row then reads
        // 0.0B.
        assertFalse(thumbs.exists());
        assertTrue(RuntimeEnvironment.getApplication().getCacheDir().isDirectory());
        assertEquals("0.0B", text(row(home, "清除缓存"), R.id.tv_value));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckClearsAnOldMarkAndOffersANewerRelease() throws Exception {
        // an earlier check stored a newer version: both update rows offer it
        ConfigUtils.setLong(RuntimeEnvironment.getApplication(), "new_version_code", BuildConfig.VERSION_CODE + 1);
        HomeActivity home = homeOnMe();
        View update = row(home, "检查更新");
        // With the mark set, the Me row shows 可更新 and a red dot and hides its value text.
        assertEquals("可更新", text(update, R.id.tv_remind));
        assertEquals(View.VISIBLE, update.findViewById(R.id.iv_red_point).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.tv_value).getVisibility());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(View.VISIBLE, row(about, "检查更新").findViewById(R.id.tv_remind).getVisibility());

        // the server's app-update answers this very version: "already newest", no dialog, the mark is gone
        update.findViewById(R.id.content_view).performClick();
        TestEnv.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 30000);
        // No dialog is shown earlier in this test, so null here means the check offered none.
        assertNull(ShadowDialog.getLatestDialog());
        // A fresh AboutActivity reads the mark again. The row now hides the remind label and shows
        // the installed version name.
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        View row = row(again, "检查更新");
        assertEquals(View.GONE, row.findViewById(R.id.tv_remind).getVisibility());
        assertEquals("1.0.0", text(row, R.id.tv_value));

        // a newer release is published: the check offers it, and accepting opens its download address
        String url = TestEnv.HOST + "/files/app-1.0.1.apk";
        // Publishes a release one version code above the build so the next check finds it newer.
        TestEnv.get("/admin/publish?version_code=" + (BuildConfig.VERSION_CODE + 1) + "&version_name=1.0.1&desc=new&url=" + url);
        // The finally block puts the backend's release back to the build's own version, so later
        // update checks see nothing newer even if an assertion here fails.
        try {
            row.findViewById(R.id.content_view).performClick();
            TestEnv.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 30000);
            Dialog offer = ShadowDialog.getLatestDialog();
            ArrayList<View> accept = new ArrayList<>();
            // The accept button is found by its label, because only the dialog's text is relied
            // on.
            offer.getWindow().getDecorView().findViewsWithText(accept, "立即更新", View.FIND_VIEWS_WITH_TEXT);
            accept.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Accepting starts an ACTION_VIEW intent carrying the apk address. The intent is
            // recorded on the about screen that ran the check.
            Intent download = shadowOf(again).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            assertEquals(url, download.getDataString());
            // Afterwards isNewVersion reports a newer version again, because the check stored the
            // published code.
            assertTrue(AppUpdateUtils.isNewVersion(again));
        } finally {
            TestEnv.get("/admin/publish?version_code=" + BuildConfig.VERSION_CODE + "&version_name=1.0.0&desc=&url=");
        }
    }
}
