/*
 * Runs phone-and-SMS and WeChat login. The send button validates the number, remembers it,
 * requests a code and starts a once-a-second countdown on mHandler. The login button checks that
 * the typed number is still the one the code went to and that a code was entered, then calls the
 * shared login(form). WeChat login sends an authorisation request, and the profile that
 * weChatReceiver gets back feeds that same path as a type 2 form. login(form) stores the token and
 * calls getUserInfo, and every outcome reaches the UI only as a mHandler message.
 */
package com.soldalio.shortvideo.master.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.LoginRequest;
import com.soldalio.shortvideo.master.web.request.SendSmsRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.soldalio.shortvideo.master.wxapi.WeChatOAuth;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.PackageUtils;
import com.zz.utils.ParserUtils;

/**
 * Logs in with a phone number and SMS code (LoginRequest type 1), or with WeChat (type 2). The
 * token is stored first, because UserInfoResponse copies the stored token into the user it parses;
 * then the user is fetched, marked logged in, cached, and "LOGIN_SUCCEED" is broadcast. Network callbacks post to
 * mHandler, so all UI work happens there.
 */
public class LoginActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * The same value goes to createWXAPI and registerApp.
     */
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private EditText et_phone;
    private EditText et_code;
    private TextView btn_send_code;
    private TextView btn_login;

    /** The number the last SMS code was requested for; login is refused for any other number. */
    private String phone;
    /** Seconds left before the send button re-enables. */
    private int timeCount = 60;
    /**
     * Non-null while a login is waiting; both login forms share it.
     */
    private ProgressDialog progressDialog;

    /**
     * Codes for mHandler's switch; error messages may carry server text in obj.
     */
    private final int MSG_LOGIN_ERROR = 0;
    private final int MSG_LOGIN_SUCCEED = 1;
    private final int MSG_UPDATE_TIME = 2;
    private final int MSG_SEND_SMS_ERROR = 3;
    private final int MSG_SEND_SMS_SUCCEED = 4;

    /** Also called from Views, whose context may not be an Activity. */
    public static void start(Context context) {
        Intent starter = new Intent(context, LoginActivity.class);
        // A non-Activity context has no task to start into, so NEW_TASK is added; started from an
        // Activity, the screen joins the caller's task.
        if (!(context instanceof Activity)) {
            starter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        BannerUtils.setTitle(mActivity, R.string.login_title, true);
    }

    @Override
    public void initViewAndEvent() {
        et_phone = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        btn_send_code = findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        btn_login = findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        findViewById(R.id.ll_wechat_login).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_code:
                // Stored before validation, so a rejected number also replaces the field; login
                // still refuses that number, because it fails checkPhone before the match check.
                phone = et_phone.getText().toString();
                if (TextUtils.isEmpty(phone) || !ParserUtils.checkPhone(phone)) {
                    ToastUtils.show(mContext, R.string.phonenum_not_match);
                    return;
                }
                et_code.requestFocus();
                // The button is disabled and the countdown begins without waiting for the SMS
                // answer.
                btn_send_code.setEnabled(false);
                getSmsCode(phone);
                timeCount = 60;
                // Clearing first keeps a single countdown chain. The first tick runs at once and
                // shows 59, and each later tick comes a second apart, so the button returns on the
                // tick that reaches 0, about 59 seconds after the tap.
                mHandler.removeMessages(MSG_UPDATE_TIME);
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                break;
            case R.id.btn_login: {
                // Shadows the field: this local is what is typed now, and this.phone is the number
                // the code was sent to.
                String phone = et_phone.getText().toString();
                String code = et_code.getText().toString();
                if (TextUtils.isEmpty(phone) || !ParserUtils.checkPhone(phone)) {
                    ToastUtils.show(mContext, R.string.phonenum_not_match);
                    return;
                }
                // A number edited after the code was sent, or no code requested at all.
                if (!phone.equals(this.phone)) {
                    ToastUtils.show(mContext, R.string.phone_code_not_match);
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    ToastUtils.show(mContext, R.string.verify_code_not_match);
                    return;
                }
                // Re-enabled only by MSG_LOGIN_ERROR; success finishes the screen instead.
                btn_login.setEnabled(false);
                login(phone, code);
                break;
            }
            case R.id.ll_wechat_login:
                weChatLogin();
                break;
        }
    }

    /**
     * WeChat answers a SendAuth.Req through wxapi.WXEntryActivity, whose "WX_AUTH_RESULT" reaches
     * weChatReceiver; registered before sendReq so the answer cannot arrive before it.
     */
    private void weChatLogin() {
        // A fresh SDK handle per tap, used only after the install check passes.
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WX_APP_ID, true);
        // checked as VipActivity does (the SDK's isWXAppInstalled also wants WeChat's own signing certificate)
        if (!PackageUtils.isInstall(mContext, "com.tencent.mm")) {
            ToastUtils.show(mContext, R.string.wechat_not_installed);
            return;
        }
        api.registerApp(WX_APP_ID);
        ContextCompat.registerReceiver(mContext, weChatReceiver, new IntentFilter("WX_AUTH_RESULT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for the profile scope, so nickname and avatar can come back with
        // openid.
        req.scope = "snsapi_userinfo";
        // "login" is the same state string the receiver below is built with.
        req.state = "login";
        api.sendReq(req);
    }

    /** The authorisation's WeChat user logs in with LoginRequest's WeChat form. */
    private final BroadcastReceiver weChatReceiver = WeChatOAuth.receiver("login", new WeChatOAuth.Listener() {
        @Override
        public void onUser(JSONObject user) {
            // Posted to the UI thread because login(form) creates a ProgressDialog.
            runOnUiThread(() -> login(new LoginRequest.Builder(mContext)
                    .setType(2)
                    .setOpenid(user.getString("openid"))
                    .setUnionid(user.getString("unionid"))
                    .setUser_name(user.getString("nickname"))
                    .setAvatar(user.getString("headimgurl"))));
        }

        @Override
        public void onError(Exception e) {
            // No dialog is up yet on this path, so the error case has nothing to dismiss; it still
            // re-enables the login button and shows login_error.
            mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
        }
    });

    /**
     * Results only post messages; a failure stops the countdown and restores the send button.
     */
    private void getSmsCode(String phone) {
        new SendSmsRequest.Builder(mContext)
                .setPhone(phone)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            mHandler.sendEmptyMessage(MSG_SEND_SMS_SUCCEED);
                        } else {
                            mHandler.obtainMessage(MSG_SEND_SMS_ERROR, response.getMsg()).sendToTarget();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(MSG_SEND_SMS_ERROR);
                    }
                });
    }

    private void login(String phone, String code) {
        // Type 1 is the phone form, with the SMS code sent as captcha.
        login(new LoginRequest.Builder(mContext)
                .setType(1)
                .setPhone(phone)
                .setCaptcha(code));
    }

    /**
     * Shows the dialog only if none is up, then sends the form; on success the response data, cast
     * to String, is saved as the token.
     */
    private void login(LoginRequest.Builder form) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", getString(R.string.login_ing), true, false);
        }
        form.build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            // Must come before getUserInfo, which reads the token back from
                            // UserCacheUtils.
                            UserCacheUtils.setToken(mContext, (String) response.getData());
                            getUserInfo();
                        } else {
                            mHandler.obtainMessage(MSG_LOGIN_ERROR, response.getMsg()).sendToTarget();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                    }
                });
    }

    /** Same as SplashActivity.getUserInfo, but a failure undoes the stored token. */
    private void getUserInfo() {
        new UserInfoRequest.Builder(mContext)
                .setToken(UserCacheUtils.getToken(mContext))
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            // isLogin and isLogout are set here by hand before the user is cached
                            // in MyApplication, where other screens read it.
                            UserInfo userInfo = ((UserInfoResponse) response).getData();
                            userInfo.isLogin = true;
                            userInfo.isLogout = false;
                            MyApplication.getInstance().setUserInfo(userInfo);
                            mHandler.sendEmptyMessage(MSG_LOGIN_SUCCEED);
                        } else {
                            // Removes the token just stored, so a failed profile fetch leaves no
                            // half-finished login behind.
                            UserCacheUtils.clearToken(mContext);
                            mHandler.obtainMessage(MSG_LOGIN_ERROR, response.getMsg()).sendToTarget();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        UserCacheUtils.clearToken(mContext);
                        mHandler.sendEmptyMessage(MSG_LOGIN_ERROR);
                    }
                });
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TIME:
                    // Each tick lowers the count and shows it. At 0 or below, the button is
                    // restored; otherwise, any duplicate is cleared and the next tick is queued
                    // one second later.
                    timeCount--;
                    btn_send_code.setText(mContext.getString(R.string.btn_verify_code_sended, timeCount));
                    if (timeCount <= 0) {
                        btn_send_code.setEnabled(true);
                        btn_send_code.setText(R.string.btn_verify_code_resend);
                    } else {
                        mHandler.removeMessages(MSG_UPDATE_TIME);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    }
                    break;
                case MSG_SEND_SMS_SUCCEED:
                    ToastUtils.show(mContext, R.string.sms_code_succeed);
                    break;
                case MSG_SEND_SMS_ERROR:
                    // Stops the countdown so a later tick cannot overwrite the restored label.
                    mHandler.removeMessages(MSG_UPDATE_TIME);
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.sms_code_error);
                    }
                    btn_send_code.setEnabled(true);
                    btn_send_code.setText(R.string.btn_get_code);
                    break;
                case MSG_LOGIN_SUCCEED:
                    dismissProgress();
                    // The broadcast is kept inside this package by setPackage, and it is sent only
                    // after the user was cached.
                    sendBroadcast(new Intent("LOGIN_SUCCEED").setPackage(getPackageName()));
                    ToastUtils.show(mContext, R.string.login_succeed);
                    finish();
                    break;
                case MSG_LOGIN_ERROR:
                    dismissProgress();
                    // The button was disabled only on the phone path; the WeChat path reaches here
                    // too, and re-enabling it is harmless there.
                    btn_login.setEnabled(true);
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.login_error);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Stops the countdown and drops queued results before the views go away.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
