/*
 * Binds a phone number to the signed-in user through an SMS verification code. The send button
 * validates the number, requests a code and starts a countdown driven by delayed handler messages.
 * The bind button checks that the entered number is the one the code was sent to, then sends the
 * bind request with the user's token. Network callbacks only post messages to mHandler, which
 * makes all view changes. The phone field links the two buttons.
 */
package com.soldalio.shortvideo.master.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.BindPhoneRequest;
import com.soldalio.shortvideo.master.web.request.SendSmsRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.ParserUtils;

public class BindPhoneActivity extends BaseFragmentActivity implements View.OnClickListener {

    private EditText et_phone;
    private EditText et_code;
    private TextView btn_send_code;
    private TextView btn_bind;

    /**
     * The number the last code was requested for; the bind step compares the entered number
     * against it.
     */
    private String phone;

    /**
     * Seconds left before resending is allowed; reset to 60 on each send.
     */
    private int timeCount = 60;
    /**
     * Non-null while a bind request is showing its progress dialog; cleared on either result so
     * the next bind creates a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Read in initViewAndEvent; bindPhone needs it to be set, for its token.
     */
    private UserInfo userInfo;

    /**
     * what codes for mHandler: the bind result, countdown ticks and the SMS send result.
     */
    private final int MSG_BIND_ERROR = 0;
    private final int MSG_BIND_SUCCEED = 1;
    private final int MSG_UPDATE_TIME = 2;
    private final int MSG_SEND_SMS_ERROR = 3;
    private final int MSG_SEND_SMS_SUCCEED = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_phone);
        BannerUtils.setTitle(mActivity, "绑定手机号", true);
    }

    @Override
    public void initViewAndEvent() {
        userInfo = MyApplication.getInstance().getUserInfo();

        et_phone = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        btn_send_code = findViewById(R.id.btn_send_code);
        btn_send_code.setOnClickListener(this);
        btn_bind = findViewById(R.id.btn_bind);
        btn_bind.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_code:
                // The field is assigned before validation, so even a rejected number replaces the
                // one stored earlier.
                phone = et_phone.getText().toString();
                if(TextUtils.isEmpty(phone) || !ParserUtils.checkPhone(phone)) {
                    ToastUtils.show(mContext, R.string.phonenum_not_match);
                    return;
                }
                et_code.requestFocus();
                // Stays disabled until the countdown reaches zero or the send fails.
                btn_send_code.setEnabled(false);
                getSmsCode(phone);

                timeCount = 60;
                // Removing pending ticks first keeps a single tick chain, so a repeated send does
                // not make the countdown run twice as fast.
                mHandler.removeMessages(MSG_UPDATE_TIME);
                // The first tick runs right away and shows 59; after that one tick per second
                // reaches 0 about 59 seconds later.
                mHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                break;
            case R.id.btn_bind:
                // This local phone shadows the field; this.phone below is the number the code was
                // requested for.
                String phone = et_phone.getText().toString();
                String code = et_code.getText().toString();
                if(TextUtils.isEmpty(phone) || !ParserUtils.checkPhone(phone)) {
                    ToastUtils.show(mContext, R.string.phonenum_not_match);
                    return;
                }

                // Rejects a number edited after the code was requested.
                if(!phone.equals(this.phone)) {
                    ToastUtils.show(mContext, "验证码和手机号不匹配");
                    return;
                }

                if(TextUtils.isEmpty(code)) {
                    ToastUtils.show(mContext, R.string.verify_code_not_match);
                    return;
                }

                // Disabled to block duplicate bind requests; it is re-enabled only on
                // MSG_BIND_ERROR.
                btn_bind.setEnabled(false);
                bindPhone(phone, code);
                break;
        }
    }

    private void getSmsCode(String phone) {
        new SendSmsRequest.Builder(mContext)
                .setPhone(phone)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response.isSuccess()) {
                            mHandler.sendEmptyMessage(MSG_SEND_SMS_SUCCEED);
                        } else {
                            // A server error message travels in obj; onError sends none, so the
                            // handler falls back to a resource string.
                            Message message = new Message();
                            message.what = MSG_SEND_SMS_ERROR;
                            message.obj = response.getMsg();
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(MSG_SEND_SMS_ERROR);
                    }
                });
    }


    private void bindPhone(final String phone, final String code) {
        // Reuses a dialog that is already showing instead of stacking a second one; it is
        // indeterminate and cancelable.
        if(progressDialog == null) {
            progressDialog = ProgressDialog.show(mContext, "", "绑定中...", true, true);
        }
        new BindPhoneRequest.Builder(mContext)
                .setToken(userInfo.token)
                .setPhone(phone)
                .setCaptcha(code)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response.isSuccess()) {
                            // Updates the application's shared UserInfo with the new phone and
                            // stores it back before the success message is sent.
                            UserInfo userInfo = MyApplication.getInstance().getUserInfo();
                            userInfo.phone = phone;
                            MyApplication.getInstance().setUserInfo(userInfo);

                            Message message = new Message();
                            message.what = MSG_BIND_SUCCEED;
                            mHandler.sendMessage(message);
                        } else {
                            Message message = new Message();
                            message.what = MSG_BIND_ERROR;
                            message.obj = response.getMsg();
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        mHandler.sendEmptyMessage(MSG_BIND_ERROR);
                    }
                });
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * UI updates from network callbacks are made on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_TIME:
                    // Decrements first, then shows the value: 60 shows as 59 on the first tick. At
                    // 0 the button is re-enabled with the resend label.
                    timeCount--;
                    btn_send_code.setText(mContext.getString(R.string.btn_verify_code_sended, timeCount));
                    if(timeCount <= 0) {
                        btn_send_code.setEnabled(true);
                        btn_send_code.setText(R.string.btn_verify_code_resend);
                    } else {
                        // Keeps at most one pending tick before scheduling the next one, one
                        // second later.
                        mHandler.removeMessages(MSG_UPDATE_TIME);
                        mHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    }
                    break;
                case MSG_SEND_SMS_SUCCEED:
                    ToastUtils.show(mContext, R.string.sms_code_succeed);
                    break;
                case MSG_SEND_SMS_ERROR:
                    // A failed send stops the countdown and re-enables the button at once.
                    mHandler.removeMessages(MSG_UPDATE_TIME);
                    if(msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.sms_code_error);
                    }
                    btn_send_code.setEnabled(true);
                    btn_send_code.setText("点击获取");
                    break;
                case MSG_BIND_SUCCEED:
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Tells other receivers that user data changed, before the screen closes.
                    mContext.sendBroadcast(new Intent("UPDATE_USER_UI"));
                    ToastUtils.show(mContext, "绑定成功");
                    finish();
                    break;
                case MSG_BIND_ERROR:
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Allows the user to retry after a failure.
                    btn_bind.setEnabled(true);
                    if(msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, "绑定失败");
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes pending countdown ticks so none run after the activity is destroyed.
        mHandler.removeMessages(MSG_UPDATE_TIME);
        super.onDestroy();
    }
}
