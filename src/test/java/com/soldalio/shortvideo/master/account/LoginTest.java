/*
 * Covers login from the Me tab with a phone number and SMS code, the refusals of wrong input, and
 * WeChat login, all checked against the server and the app's stores. Each test starts on the Me
 * tab as a guest, opens LoginActivity through one of its gates and acts on the screen's views.
 * After a login succeeds it checks four places: the token in UserCacheUtils, the user held by
 * MyApplication, the user in the cache, and the refreshed Me tab. Each test uses its own phone()
 * number so the server's state from other tests cannot leak in.
 */
package com.soldalio.shortvideo.master.account;

import static com.soldalio.shortvideo.master.account.Account.meTab;
import static com.soldalio.shortvideo.master.account.Account.open;
import static com.soldalio.shortvideo.master.account.Account.setText;
import static com.soldalio.shortvideo.master.account.Account.text;
import static com.soldalio.shortvideo.master.account.Account.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.UserInfoActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: logging in from the Me tab with a phone number and the SMS code the server issued, or with WeChat. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        // Every test needs the server that TestEnv.server() provides before its first request.
        TestEnv.server();
    }

    @Test
    public void loginByCodeFromTheMeTab() throws Exception {
        // n is 1, so the default name checked later ends in "0001".
        String phone = Account.phone(1);
        HomeActivity home = meTab();
        assertEquals("点击登录", text(home, R.id.tv_name));
        assertEquals("游客用户", text(home, R.id.tv_vip_desc));
        // both gates of the Me tab lead a guest to the login screen
        open(home, home.findViewById(R.id.tv_vip_kaitong), LoginActivity.class).finish();
        LoginActivity login = open(home, home.findViewById(R.id.ll_me), LoginActivity.class);

        // WeChat login: the WeChat SDK finds no WeChat app
        login.findViewById(R.id.ll_wechat_login).performClick();
        toast(login.getString(R.string.wechat_not_installed));

        setText(login, R.id.et_phone, phone);
        login.findViewById(R.id.btn_send_code).performClick();
        toast(login.getString(R.string.sms_code_succeed));
        // After a code is sent the button stays disabled, so the same number cannot ask again at
        // once.
        assertFalse(login.findViewById(R.id.btn_send_code).isEnabled());
        setText(login, R.id.et_code, Account.smsCode(phone));
        login.findViewById(R.id.btn_login).performClick();
        // The login request is asynchronous; the screen finishing is the sign that it succeeded.
        TestEnv.waitFor(login::isFinishing, 10000);

        String token = UserCacheUtils.getToken(login);
        // A guest's token reads as the empty string, so a non-empty one shows the login was
        // stored.
        assertFalse(token.isEmpty());
        UserInfo user = MyApplication.getInstance().getUserInfo();
        assertTrue(user.isLogin);
        assertEquals(phone, user.phone);
        assertEquals(token, user.token);
        assertEquals(phone, UserCacheUtils.getUserInfo(login).phone);
        // LOGIN_SUCCEED refreshed the Me tab
        assertEquals("用户0001", text(home, R.id.tv_name));
        assertEquals("普通用户", text(home, R.id.tv_vip_desc));
        // and the gates now lead to the user's own screens
        open(home, home.findViewById(R.id.ll_me), UserInfoActivity.class);
        open(home, home.findViewById(R.id.tv_vip_kaitong), VipActivity.class);
    }

    @Test
    public void wrongOrEmptyCodeIsRefused() throws Exception {
        String phone = Account.phone(2);
        HomeActivity home = meTab();
        LoginActivity login = open(home, home.findViewById(R.id.ll_me), LoginActivity.class);
        View send = login.findViewById(R.id.btn_send_code);
        View ok = login.findViewById(R.id.btn_login);

        // a malformed number gets no code
        setText(login, R.id.et_phone, "1365550000");
        send.performClick();
        toast(login.getString(R.string.phonenum_not_match));
        assertTrue(send.isEnabled());
        // a number no code was sent to
        setText(login, R.id.et_phone, phone);
        // No code has been sent to this number yet, so any code is refused.
        setText(login, R.id.et_code, "123456");
        ok.performClick();
        toast(login.getString(R.string.phone_code_not_match));

        send.performClick();
        toast(login.getString(R.string.sms_code_succeed));
        String code = Account.smsCode(phone);
        // An empty code is caught by its own message, distinct from the mismatch one.
        setText(login, R.id.et_code, "");
        ok.performClick();
        toast(login.getString(R.string.verify_code_not_match));
        // the number edited after the code was sent
        setText(login, R.id.et_phone, Account.phone(3));
        setText(login, R.id.et_code, code);
        ok.performClick();
        toast(login.getString(R.string.phone_code_not_match));
        // a wrong code: the server refuses it
        setText(login, R.id.et_phone, phone);
        // Picks a six-digit code that differs from the issued one: "111111" when the issued code
        // is "000000", otherwise "000000".
        setText(login, R.id.et_code, code.equals("000000") ? "111111" : "000000");
        ok.performClick();
        // This toast shows the server's own message, not a string resource.
        toast("验证码错误");

        // After every refusal the button works again, the screen stays open and nothing was
        // stored; the token reads as "" and not null.
        assertTrue(ok.isEnabled());
        assertFalse(login.isFinishing());
        assertEquals("", UserCacheUtils.getToken(login));
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        assertEquals("点击登录", text(home, R.id.tv_name));
    }

    @Test
    public void weChatLoginFromTheMeTab() throws Exception {
        // The nickname contains phone(4) so each run asks for a fresh WeChat user.
        String nickname = "微信" + Account.phone(4);
        Account.install(Account.WECHAT);
        HomeActivity home = meTab();
        LoginActivity login = open(home, home.findViewById(R.id.ll_me), LoginActivity.class);

        // the user declines in WeChat: nobody logs in
        login.findViewById(R.id.ll_wechat_login).performClick();
        // With a null nickname the answer carries ERR_USER_CANCEL and no code, and the app shows
        // its login error.
        Account.weChatAnswers(Account.weChatAuth("login", null), WXEntryActivity.class);
        toast(login.getString(R.string.login_error));
        assertFalse(login.isFinishing());
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        // a code that WeChat's OAuth API refuses (not one it issued): nobody logs in
        login.findViewById(R.id.ll_wechat_login).performClick();
        // Starts from a declined answer and turns it into a success with a code the server never
        // issued, so only the server's code exchange can refuse it.
        SendAuth.Resp forged = Account.weChatAuth("login", null);
        forged.errCode = BaseResp.ErrCode.ERR_OK;
        forged.code = "not-issued";
        Account.weChatAnswers(forged, WXEntryActivity.class);
        toast(login.getString(R.string.login_error));
        assertEquals("", UserCacheUtils.getToken(login));

        // Now a real code issued for this nickname; weChatLogin waits until the login screen
        // finishes.
        Account.weChatLogin(login, nickname);
        UserInfo user = MyApplication.getInstance().getUserInfo();
        assertTrue(user.isLogin);
        assertEquals(nickname, user.user_name);
        // The openid held by the app must equal the server's, and must not be empty.
        assertEquals(user.openid, Account.serverUser().openid);
        assertFalse(user.openid.isEmpty());
        // A WeChat-only account has no phone; it reads as "" rather than null.
        assertEquals("", user.phone);
        // LOGIN_SUCCEED: the Me tab shows the WeChat nickname
        assertEquals(nickname, text(home, R.id.tv_name));
    }
}
