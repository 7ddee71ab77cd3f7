/*
 * Turns a WeChat authorisation result into the WeChat user's profile. A caller registers the
 * receiver from receiver(state, listener) before starting the request with that state. On a
 * matching OK answer, the receiver starts getUser, whose worker thread calls get twice: first to
 * trade the code for an access token and openid, then to fetch the user with them. Any failure on
 * the way (a refusal, an HTTP error or a missing field) ends in listener.onError on that thread.
 */
package com.soldalio.shortvideo.master.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Exchanges the code of a WeChat authorisation (WXEntryActivity's "WX_AUTH_RESULT") for the WeChat
 * user, as WeChat's OAuth API serves a client: sns/oauth2/access_token with the app id, the app
 * secret and the code, then sns/userinfo. The API's host is the system property
 * shortvideo.wechat.host. Runs on its own thread; the listener is called there.
 */
public class WeChatOAuth {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";
    /**
     * Read once when the class loads, so the property must be set before WeChatOAuth is first
     * used.
     */
    private static final String HOST = System.getProperty("shortvideo.wechat.host", "https://api.weixin.qq.com");

    public interface Listener {
        /** The WeChat user: openid, unionid, nickname, headimgurl. */
        void onUser(JSONObject user);

        void onError(Exception e);
    }

    /**
     * A receiver for WXEntryActivity's "WX_AUTH_RESULT" of the request with this state: it takes one
     * answer and unregisters; an authorisation not granted (errCode not OK) goes to onError.
     */
    public static BroadcastReceiver receiver(final String state, final Listener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for another state, or with none, are left alone and keep this
                // receiver registered.
                if (!state.equals(intent.getStringExtra("state"))) {
                    return;
                }
                context.unregisterReceiver(this);
                // A broadcast without errCode counts as ERR_COMM, and so as a failure.
                int errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
                if (errCode != BaseResp.ErrCode.ERR_OK) {
                    listener.onError(new Exception("WeChat authorisation not granted: " + errCode));
                    return;
                }
                // The network calls are left to getUser's thread, so onReceive returns at once.
                getUser(intent.getStringExtra("code"), listener);
            }
        };
    }

    private static void getUser(final String code, final Listener listener) {
        new Thread(() -> {
            try {
                // A null code fails in URLEncoder.encode, and the exception reaches onError.
                JSONObject token = get("/sns/oauth2/access_token?appid=" + APP_ID + "&secret=" + APP_SECRET
                        + "&code=" + URLEncoder.encode(code, "UTF-8") + "&grant_type=authorization_code");
                // The access_token and openid from the first answer are encoded for the second
                // call; if either is missing, encode throws and onError runs.
                listener.onUser(get("/sns/userinfo?access_token=" + URLEncoder.encode(token.getString("access_token"), "UTF-8")
                        + "&openid=" + URLEncoder.encode(token.getString("openid"), "UTF-8")));
            } catch (Exception e) {
                listener.onError(e);
            }
        }, "WeChatOAuth").start();
    }

    /** WeChat answers a refusal with HTTP 200 and an errcode. */
    private static JSONObject get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(HOST + path).openConnection();
        // An HTTP error status (400 or above) makes getInputStream throw IOException, which
        // getUser passes to onError.
        try (InputStream in = conn.getInputStream()) {
            JSONObject answer = JSON.parseObject(new String(BaseRequest.readAll(in), StandardCharsets.UTF_8));
            // A successful answer has no errcode, which reads as 0 here.
            if (answer.getIntValue("errcode") != 0) {
                throw new IOException("WeChat " + answer.getIntValue("errcode") + ": " + answer.getString("errmsg"));
            }
            return answer;
        } finally {
            // disconnect runs whether the answer parsed, failed or was refused.
            conn.disconnect();
        }
    }
}
