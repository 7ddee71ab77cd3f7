/*
 * Drives the app's request builders, the user cache and DownloadUtils under Robolectric against
 * the local server that TestEnv provides. The request tests log a phone number in through login()
 * and pass the returned token to later requests. Rejected calls come back as parsed responses with
 * isSuccess() false, while the failure test expects TestEnv.call to throw when a request ends in
 * its error path. Downloads finish asynchronously, so their test polls with TestEnv.waitFor and
 * reads the outcome from AtomicReferences that the shared listener fills.
 */
package com.soldalio.shortvideo.master.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.LoginRequest;
import com.soldalio.shortvideo.master.web.request.SendSmsRequest;
import com.soldalio.shortvideo.master.web.request.UpdateUserInfoRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.LoginResponse;
import com.soldalio.shortvideo.master.web.response.SendSmsResponse;
import com.soldalio.shortvideo.master.web.response.UpdateUserInfoResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DownloadUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

/** The HTTP layer every screen rests on, through the app's own request classes against stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class RequestLayerTest {
    private Context ctx;

    @Before
    public void setUp() {
        TestEnv.server();
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * The SMS request must succeed before the captcha is fetched, because the server's admin
     * endpoint is read for the code that request produced; LoginRequest then sends type 1 with
     * that code, and the token in getData() is what callers pass to setToken.
     */
    private String login(String phone) throws Exception {
        SendSmsResponse sms = TestEnv.call(new SendSmsRequest.Builder(ctx).setPhone(phone).build());
        assertTrue(sms.isSuccess());
        String code = TestEnv.get("/admin/sms-code?phone=" + phone).getString("captcha");
        LoginResponse login = TestEnv.call(new LoginRequest.Builder(ctx).setType(1).setPhone(phone).setCaptcha(code).build());
        // The server's message becomes the assertion text, so a failed login shows why.
        assertTrue(login.getMsg(), login.isSuccess());
        return login.getData();
    }

    @Test
    public void formPostsCarryParamsAndTheEnvelopeDecidesSuccess() throws Exception {
        String phone = "13800000001";
        // An SMS is sent first, so the login below differs from a good one only by its captcha;
        // this send is not checked.
        TestEnv.call(new SendSmsRequest.Builder(ctx).setPhone(phone).build());
        LoginResponse wrong = TestEnv.call(new LoginRequest.Builder(ctx).setType(1).setPhone(phone).setCaptcha("000000x").build());
        // A rejected login is not an exception: the parsed envelope reports failure, leaves data
        // null and carries a non-empty message.
        assertFalse(wrong.isSuccess());
        assertNull(wrong.getData());
        assertTrue(wrong.getMsg() != null && !wrong.getMsg().isEmpty());

        String token = login("13800000002");
        UserInfoResponse user = TestEnv.call(new UserInfoRequest.Builder(ctx).setToken(token).build());
        assertTrue(user.isSuccess());
        // The token alone identifies the account, so the user info must belong to the phone that
        // logged in.
        assertEquals("13800000002", user.getData().phone);
        // An unknown token still gets a parsed, unsuccessful response rather than a thrown error.
        UserInfoResponse stranger = TestEnv.call(new UserInfoRequest.Builder(ctx).setToken("no-such-token").build());
        assertFalse(stranger.isSuccess());
    }

    @Test
    public void multipartUploadStoresTheAvatarAndName() throws Exception {
        String token = login("13800000003");
        // An 8x8 PNG is written to the cache dir so the multipart request has a real image file to
        // send by path.
        File png = new File(ctx.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        UpdateUserInfoResponse r = TestEnv.call(new UpdateUserInfoRequest.Builder(ctx)
                .setToken(token).setUserName("小剪").setAvatarFile(png.getAbsolutePath()).build());
        assertTrue(r.getMsg(), r.isSuccess());
        assertTrue(r.getAvatar().startsWith("http://127.0.0.1"));

        // A fresh profile request checks that the name and avatar URL were kept, not just echoed
        // back by the update.
        UserInfo u = ((UserInfoResponse) TestEnv.call(new UserInfoRequest.Builder(ctx).setToken(token).build())).getData();
        assertEquals("小剪", u.user_name);
        assertEquals(r.getAvatar(), u.avatar);
    }

    @Test
    public void transportAndParseFailuresGoToOnError() {
        // A bare BaseRequest that gives only response type, method and URL, so the same request
        // code can be aimed at URLs that fail in different ways.
        class Broken extends BaseRequest<SendSmsResponse> {
            final String url;

            Broken(String url) {
                this.url = url;
            }

            @Override
            protected Class<SendSmsResponse> getResponseType() {
                return SendSmsResponse.class;
            }

            @Override
            protected int getMethod() {
                return 2;
            }

            @Override
            protected String getUrl() {
                return url;
            }
        }
        for (String url : new String[]{"http://127.0.0.1:1/closed", TestEnv.HOST + "/follow-video/no-such-path",
                TestEnv.HOST + "/files/banner_1.png"}) {
            try {
                TestEnv.call(new Broken(url));
                // fail() throws AssertionError, an Error and not an Exception, so the catch below
                // does not swallow it and a URL that succeeds still fails the test.
                fail("expected onError for " + url);
            } catch (Exception expected) {
                // connection refused, HTTP 404, a body that is no JSON envelope
            }
        }
    }

    @Test
    public void userCacheRoundTripsThroughAesAndLogoutSticks() {
        UserInfo u = new UserInfo();
        u.user_name = "round-trip-name";
        u.isLogin = true;
        u.isVip = true;
        // The test expects setUserInfo to persist the user under the "user_info" key read on the
        // next line.
        MyApplication.getInstance().setUserInfo(u);
        String stored = ConfigUtils.getString(ctx, "user_info");
        // The stored string must not contain the name in clear text, yet UserCacheUtils must read
        // it back intact, isVip included.
        assertFalse(stored.contains("round-trip-name"));
        UserInfo back = UserCacheUtils.getUserInfo(ctx);
        assertEquals("round-trip-name", back.user_name);
        assertTrue(back.isVip);

        // After cleanUserInfo the live user is logged out and the cache no longer gives back the
        // old name.
        MyApplication.getInstance().cleanUserInfo();
        assertFalse(MyApplication.getInstance().getUserInfo().isLogin);
        assertTrue(MyApplication.getInstance().getUserInfo().isLogout);
        assertNotEquals("round-trip-name", UserCacheUtils.getUserInfo(ctx).user_name);
    }

    @Test
    public void downloadHandsOverOnlyAFinishedFileOnTheMainThread() throws Exception {
        File dir = new File(ctx.getCacheDir(), "dl");
        // done receives the saved path, "error" or "cancel" from the listener; onMain records
        // whether onDownloaded ran on the main looper.
        AtomicReference<String> done = new AtomicReference<>();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        DownloadUtils ok = new DownloadUtils(ctx);
        ok.setSavePath(dir.getAbsolutePath());
        ok.setFileName("m.mp3");
        ok.setDownloadurl(TestEnv.HOST + "/files/music_1.mp3");
        ok.setDownloadListener(listener(done, onMain));
        ok.startDownload();
        // startDownload returns before the file is ready, so the test polls until the listener
        // sets done, with 20000 as the limit passed to waitFor.
        TestEnv.waitFor(() -> done.get() != null, 20000);
        assertEquals(new File(dir, "m.mp3").getAbsolutePath(), done.get());
        assertTrue(onMain.get());
        assertTrue(new File(done.get()).length() > 1000);

        // done is cleared so the second wait cannot return at once on the first download's path.
        done.set(null);
        DownloadUtils missing = new DownloadUtils(ctx);
        missing.setSavePath(dir.getAbsolutePath());
        missing.setFileName("gone.mp3");
        missing.setDownloadurl(TestEnv.HOST + "/files/no-such.mp3");
        missing.setDownloadListener(listener(done, onMain));
        missing.startDownload();
        TestEnv.waitFor(() -> done.get() != null, 20000);
        assertEquals("error", done.get());
        // A failed download reports "error" and leaves no file under the requested name.
        assertFalse(new File(dir, "gone.mp3").exists());
    }

    private static DownloadUtils.DownloadListener listener(AtomicReference<String> done, AtomicReference<Boolean> onMain) {
        return new DownloadUtils.DownloadListener() {
            @Override
            public void onError() {
                done.set("error");
            }

            @Override
            public void onCancel() {
                done.set("cancel");
            }

            @Override
            public void progress(int percent) {
            }

            @Override
            public void onDownloaded(String path) {
                // onMain is set before done, so once waitFor sees done, the thread check is
                // already recorded.
                onMain.set(Looper.myLooper() == Looper.getMainLooper());
                done.set(path);
            }
        };
    }
}
