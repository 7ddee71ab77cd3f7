/*
 * Covers the user's own screen, UserInfoActivity, reached from the Me tab's header: the avatar
 * upload, the nickname dialog, binding a phone or WeChat to the account, and logout. Each test
 * logs a user in, opens the screen and drives its rows, dialogs and the binding screens they
 * start. It then checks the server's copy through Account.serverUser(), the app's copy in
 * MyApplication and UserCacheUtils, and what HomeActivity shows. Where a row only refreshes when
 * the screen resumes, the test keeps the ActivityController from startedBy() so it can pause and
 * resume the screen. Native graphics mode gives real bitmap pixels, which the avatar checks read.
 */
package com.soldalio.shortvideo.master.account;

import static com.soldalio.shortvideo.master.account.Account.idle;
import static com.soldalio.shortvideo.master.account.Account.meTab;
import static com.soldalio.shortvideo.master.account.Account.open;
import static com.soldalio.shortvideo.master.account.Account.setText;
import static com.soldalio.shortvideo.master.account.Account.text;
import static com.soldalio.shortvideo.master.account.Account.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.BindPhoneActivity;
import com.soldalio.shortvideo.master.activity.BindWechatActivity;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.UserInfoActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.dialog.LogoutDialog;
import com.soldalio.shortvideo.master.dialog.NicknameDialog;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

/** Jobs 5–9: the user's own screen, reached from the Me tab's header. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserInfoTest {

    @Before
    public void setUp() {
        // Every test needs the server that TestEnv.server() provides before its first request.
        TestEnv.server();
    }

    /**
     * Samples only the centre pixel, (150, 100) for a 300 by 200 bitmap, and counts it as red when
     * its red channel is above 200 and its green and blue are below 50. It returns false while the
     * view holds anything that is not a BitmapDrawable, such as no image or a placeholder, so the
     * callers simply keep waiting.
     */
    private static boolean isRed(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > 200 && Color.green(p) < 50 && Color.blue(p) < 50;
    }

    @Test
    public void avatarFromTheAlbumIsUploadedAndShown() throws Exception {
        Account.login(Account.phone(11));
        HomeActivity home = meTab();
        UserInfoActivity screen = open(home, home.findViewById(R.id.ll_me), UserInfoActivity.class);
        // The picture's 300 by 200 size and red colour are what the later dimension, pixel and
        // isRed checks expect.
        File picture = TestMedia.picture("avatar.png", 300, 200, "red");

        // the user leaves the picker without a choice: nothing is sent
        screen.findViewById(R.id.ll_personal_avatar).performClick();
        // The avatar row starts a pick Intent; the test answers it itself with receiveResult, as
        // the album would.
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        // A cancelled pick sends nothing, so the server's avatar is still empty.
        assertEquals("", Account.serverUser().avatar);

        screen.findViewById(R.id.ll_personal_avatar).performClick();
        pick = shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        toast("头像修改成功");
        String avatar = MyApplication.getInstance().getUserInfo().avatar;
        // The message shows the URL if the check fails; the server serves uploaded avatars under
        // /avatars/.
        assertTrue(avatar, avatar.startsWith(TestEnv.HOST + "/avatars/"));
        assertEquals(avatar, Account.serverUser().avatar);
        assertEquals(avatar, UserCacheUtils.getUserInfo(screen).avatar);
        // The cache's update time is stored as text, so it is parsed before the check that it is
        // positive.
        assertTrue(Long.parseLong(UserCacheUtils.getUpdateTime(screen)) > 0);
        // the server holds the picture as picked
        BufferedImage stored = ImageIO.read(new URL(avatar));
        assertEquals(300, stored.getWidth());
        assertEquals(200, stored.getHeight());
        assertEquals(ImageIO.read(picture).getRGB(150, 100), stored.getRGB(150, 100));
        // shown on the user screen, and on the Me tab (loaded from the server after UPDATE_USER_UI)
        TestEnv.waitFor(() -> isRed(screen.findViewById(R.id.iv_avatar)), 10000);
        TestEnv.waitFor(() -> isRed(home.findViewById(R.id.iv_avatar)), 10000);
    }

    @Test
    public void nicknameChangedThroughTheDialog() throws Exception {
        Account.login(Account.phone(12));
        HomeActivity home = meTab();
        UserInfoActivity screen = open(home, home.findViewById(R.id.ll_me), UserInfoActivity.class);
        // The default name ends in the last four digits of phone(12).
        assertEquals("用户0012", text(screen, R.id.tv_name));

        screen.findViewById(R.id.ll_personal_name).performClick();
        // The row shows its dialog through the platform's Dialog, and ShadowDialog hands back the
        // latest one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof NicknameDialog);
        EditText edit = dialog.findViewById(R.id.modify_nickname_edit);
        assertEquals("用户0012", edit.getText().toString());
        // an emptied name is kept as it was
        edit.setText("");
        dialog.findViewById(R.id.btn_right).performClick();
        toast("为空保持不变");
        assertFalse(dialog.isShowing());
        assertEquals("用户0012", Account.serverUser().user_name);

        screen.findViewById(R.id.ll_personal_name).performClick();
        // Each click shows a new dialog, so the second one is fetched again rather than reusing
        // the first.
        Dialog second = ShadowDialog.getLatestDialog();
        ((EditText) second.findViewById(R.id.modify_nickname_edit)).setText("剪辑达人");
        second.findViewById(R.id.btn_right).performClick();
        // The screen's name is read only after idle(), because the update is posted to the main
        // looper.
        idle();
        assertEquals("剪辑达人", text(screen, R.id.tv_name));
        toast("昵称修改成功");
        assertEquals("剪辑达人", Account.serverUser().user_name);
        assertEquals("剪辑达人", UserCacheUtils.getUserInfo(screen).user_name);
        // The Me tab updates later, after the request and its event, so the test waits for it.
        TestEnv.waitFor(() -> "剪辑达人".equals(text(home, R.id.tv_name)), 5000);
    }

    @Test
    public void phoneBoundToAWeChatAccount() throws Exception {
        String phone = Account.phone(13);
        Account.install(Account.WECHAT);
        HomeActivity home = meTab();
        // The user is made through WeChat login on the screen, so the account starts with an
        // openid and no phone.
        Account.weChatLogin(open(home, home.findViewById(R.id.ll_me), LoginActivity.class), "微信" + phone);
        // The controller is kept so that the screen can be paused and resumed after binding.
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class,
                startedBy(home)).setup();
        UserInfoActivity screen = controller.get();
        assertEquals("点击绑定", text(screen, R.id.tv_phone_number));
        assertEquals("已绑定", text(screen, R.id.tv_wechat_status));

        BindPhoneActivity bind = open(screen, screen.findViewById(R.id.ll_personal_phone_number), BindPhoneActivity.class);
        setText(bind, R.id.et_phone, phone);
        // No code has been sent yet, so the bind is refused as a mismatch.
        setText(bind, R.id.et_code, "123456");
        bind.findViewById(R.id.btn_bind).performClick();
        toast("验证码和手机号不匹配");
        bind.findViewById(R.id.btn_send_code).performClick();
        toast(bind.getString(R.string.sms_code_succeed));
        String code = Account.smsCode(phone);
        // Picks a code that differs from the issued one, as in the login tests.
        setText(bind, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        bind.findViewById(R.id.btn_bind).performClick();
        toast("验证码错误");
        assertTrue(bind.findViewById(R.id.btn_bind).isEnabled());
        // The refused attempts left no phone on the server.
        assertEquals("", Account.serverUser().phone);

        setText(bind, R.id.et_code, code);
        bind.findViewById(R.id.btn_bind).performClick();
        toast("绑定成功");
        assertTrue(bind.isFinishing());
        assertEquals(phone, MyApplication.getInstance().getUserInfo().phone);
        assertEquals(phone, Account.serverUser().phone);
        // The phone row is checked only after a pause and resume of the screen.
        controller.pause().resume();
        // The row shows the first three digits, four stars and the last four, which are "0013" for
        // n 13; for example "13042170013" shows as "130****0013".
        assertEquals(phone.substring(0, 3) + "****0013", text(screen, R.id.tv_phone_number));
        screen.findViewById(R.id.ll_personal_phone_number).performClick();
        // Once a phone is bound, the row starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        Account.login(Account.phone(14));
        HomeActivity home = meTab();
        assertEquals("用户0014", text(home, R.id.tv_name));
        UserInfoActivity screen = open(home, home.findViewById(R.id.ll_me), UserInfoActivity.class);
        // WeChat binding: the WeChat SDK finds no WeChat app
        assertEquals("点击绑定", text(screen, R.id.tv_wechat_status));
        BindWechatActivity wechat = open(screen, screen.findViewById(R.id.ll_personal_wechat), BindWechatActivity.class);
        // WeChat is not installed in this test, so binding ends at the not-installed toast.
        wechat.findViewById(R.id.btn_bind_wechat).performClick();
        toast(wechat.getString(R.string.wechat_not_installed));

        // cancel keeps the user
        screen.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof LogoutDialog);
        // The left button is cancel: the screen stays open and the user stays logged in.
        dialog.findViewById(R.id.btn_left).performClick();
        idle();
        assertFalse(screen.isFinishing());
        assertTrue(MyApplication.getInstance().getUserInfo().isLogin);

        screen.findViewById(R.id.btn_logout).performClick();
        // The right button confirms logout.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        // After logout the token reads as "", and the cached user is still there but has no phone.
        assertEquals("", UserCacheUtils.getToken(screen));
        assertNull(UserCacheUtils.getUserInfo(screen).phone);
        // LOGOUT_SUCCEED: the Me tab is a guest's again and its gate leads to login
        assertEquals("点击登录", text(home, R.id.tv_name));
        assertEquals("游客用户", text(home, R.id.tv_vip_desc));
        // Once logged out, the header leads to the login screen again.
        open(home, home.findViewById(R.id.ll_me), LoginActivity.class);
    }

    @Test
    public void weChatBoundToAPhoneAccount() throws Exception {
        Account.login(Account.phone(15));
        Account.install(Account.WECHAT);
        HomeActivity home = meTab();
        ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class,
                startedBy(home)).setup();
        UserInfoActivity screen = controller.get();
        BindWechatActivity bind = open(screen, screen.findViewById(R.id.ll_personal_wechat), BindWechatActivity.class);
        bind.findViewById(R.id.btn_bind_wechat).performClick();
        // State "bind" answers the binding screen's request; the nickname is unique to this run
        // through phone(15).
        Account.weChatAnswers(Account.weChatAuth("bind", "微信" + Account.phone(15)), WXEntryActivity.class);
        toast(bind.getString(R.string.bind_succeed));
        assertTrue(bind.isFinishing());
        String openid = Account.serverUser().openid;
        assertFalse(openid.isEmpty());
        assertEquals(openid, MyApplication.getInstance().getUserInfo().openid);
        // the row no longer offers binding
        controller.pause().resume();
        assertEquals("已绑定", text(screen, R.id.tv_wechat_status));
        screen.findViewById(R.id.ll_personal_wechat).performClick();
        // Once WeChat is bound, the row starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Returns the Intent that clicking the Me tab's header started, without building the activity,
     * so the caller can keep the ActivityController. Reading the Intent removes it from the
     * shadow.
     */
    private static Intent startedBy(HomeActivity home) {
        home.findViewById(R.id.ll_me).performClick();
        return shadowOf(home).getNextStartedActivity();
    }
}
