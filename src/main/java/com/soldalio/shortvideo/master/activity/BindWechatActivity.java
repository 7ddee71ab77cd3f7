/*
 * Lets a logged-in user attach a WeChat account. A button asks WeChat for authorisation, and the
 * WeChat user that comes back through weChatReceiver is sent with the stored token in a
 * BindWeChatRequest. The request callbacks only post to mHandler, which runs on the main thread
 * and does all UI work: a toast on either outcome, and on success the in-package broadcast and
 * finish. Pending handler messages are dropped in onDestroy, so a late network answer does nothing
 * once the screen is gone.
 */
package com.soldalio.shortvideo.master.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.BindWeChatRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.wxapi.WeChatOAuth;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.PackageUtils;

/**
 * Binds a WeChat account to the logged-in user. Opened from UserInfoActivity only while
 * userInfo.openid is empty; on success the cached user gets the openid and "UPDATE_USER_UI" is
 * broadcast, and UserInfoActivity re-reads the user in onResume.
 */
public class BindWechatActivity extends BaseFragmentActivity {

    /**
     * The same value goes to createWXAPI and to registerApp, so the two calls always name the same
     * app.
     */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Message codes for mHandler's switch; an error message may carry the server's text in obj.
     */
    private final int MSG_BIND_ERROR = 0;
    private final int MSG_BIND_SUCCEED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wechat);
        BannerUtils.setTitle(mActivity, R.string.bind_wechat_title, true);
    }

    @Override
    public void initViewAndEvent() {
        findViewById(R.id.btn_bind_wechat).setOnClickListener(v -> requestWeChatAuth());
    }

    /**
     * Asks WeChat for authorisation. Its answer (an auth code) goes through wxapi.WXEntryActivity to
     * weChatReceiver, and the WeChat user it is exchanged for is what {@link #bindWeChat} takes.
     */
    private void requestWeChatAuth() {
        // A new SDK handle is made on every tap, and it is used only after WeChat is found
        // installed.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
        // checked as VipActivity does (the SDK's isWXAppInstalled also wants WeChat's own signing certificate)
        if (!PackageUtils.isInstall(mContext, "com.tencent.mm")) {
            ToastUtils.show(mContext, R.string.wechat_not_installed);
            return;
        }
        // The receiver is registered before sendReq, so the answer cannot arrive unheard;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of it.
        api.registerApp(WX_APP_ID);
        ContextCompat.registerReceiver(mContext, weChatReceiver, new IntentFilter("WX_AUTH_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo requests the profile scope, which is why the returned user can carry
        // nickname and avatar as well as openid.
        req.scope = "snsapi_userinfo";
        // "bind" is the same state string that weChatReceiver is built with below.
        req.state = "bind";
        api.sendReq(req);
    }

    /**
     * Built once per activity. onUser passes the profile's openid, unionid, nickname and
     * headimgurl fields to bindWeChat, and onError falls back to the generic bind_error toast.
     */
    private final BroadcastReceiver weChatReceiver = WeChatOAuth.receiver("bind", new WeChatOAuth.Listener() {
        @Override
        public void onUser(JSONObject user) {
            bindWeChat(user.getString("openid"), user.getString("unionid"), user.getString("nickname"), user.getString("headimgurl"));
        }

        @Override
        public void onError(Exception e) {
            mHandler.sendEmptyMessage(MSG_BIND_ERROR);
        }
    });

    /**
     * Only openid is final because it is the one value the success path writes back into the
     * cached user. The token is read from the current user, so a user must already be logged in.
     */
    private void bindWeChat(final String openid, String unionid, String userName, String avatar) {
        new BindWeChatRequest.Builder(mContext)
                .setToken(MyApplication.getInstance().getUserInfo().token)
                .setOpenid(openid)
                .setUnionid(unionid)
                .setUser_name(userName)
                .setAvatar(avatar)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            // The cached user is changed and then set back through setUserInfo, so
                            // it holds the new openid before the UI is told of the change.
                            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
                            userInfo.openid = openid;
                            MyApplication.getInstance().setUserInfo(userInfo);
                            mHandler.sendEmptyMessage(MSG_BIND_SUCCEED);
                        } else {
                            // The server's message travels in obj, and handleMessage shows it
                            // instead of the default string.
                            mHandler.obtainMessage(MSG_BIND_ERROR, response.getMsg()).sendToTarget();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(MSG_BIND_ERROR);
                    }
                });
    }

    /**
     * The request listeners may call back off the main thread, so every result is turned into a
     * message and handled here on the main looper.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_BIND_SUCCEED:
                    // setPackage limits the broadcast to this app; the toast and finish follow it.
                    sendBroadcast(new Intent("UPDATE_USER_UI").setPackage(getPackageName()));
                    ToastUtils.show(mContext, R.string.bind_succeed);
                    finish();
                    break;
                case MSG_BIND_ERROR:
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.bind_error);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Clears queued results so nothing toasts or finishes after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
