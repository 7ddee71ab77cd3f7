/*
 * Collects feedback text and an optional contact and refuses empty text. It then sends a
 * FeedbackRequest while a non-cancelable progress dialog is showing and the submit button is
 * disabled. The request callbacks only post to mHandler. On the main thread, mHandler dismisses
 * the dialog for any outcome, then either toasts and finishes on success or re-enables the button
 * and shows the server's message or a default error. onDestroy drops pending messages and closes
 * the dialog.
 */
package com.soldalio.shortvideo.master.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.FeedbackRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.zz.ui.toast.ToastUtils;

/**
 * Sends the user's feedback text and optional contact; the token goes along only when logged in.
 * Opened from MeFragment's settings list and from AboutActivity.
 */
public class FeedbackActivity extends BaseFragmentActivity {

    private EditText et_content;
    private EditText et_contact;
    private TextView btn_submit;
    /**
     * Non-null only while a submission is waiting; dismissProgress resets it to null, so the next
     * submit shows a new dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * mHandler codes; an error message carries the server text in obj when there is one.
     */
    private final int MSG_SUBMIT_ERROR = 0;
    private final int MSG_SUBMIT_SUCCEED = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        BannerUtils.setTitle(mActivity, R.string.settings_feedback, true);
    }

    @Override
    public void initViewAndEvent() {
        et_content = findViewById(R.id.et_content);
        et_contact = findViewById(R.id.et_contact);
        btn_submit = findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(v -> submit());
    }

    private void submit() {
        // Trimmed, so text made only of spaces counts as empty and is refused.
        String content = et_content.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils.show(mContext, R.string.feedback_content_empty);
            return;
        }
        // Stays disabled until an error re-enables it, so repeated taps cannot send the same
        // feedback twice.
        btn_submit.setEnabled(false);
        if (progressDialog == null) {
            // Empty title, indeterminate, and not cancelable, so the user waits for the answer.
            progressDialog = ProgressDialog.show(mContext, "", getString(R.string.submitting), true, false);
        }
        UserInfo userInfo = MyApplication.getInstance().getUserInfo();
        // A logged-out user sends a null token. The contact is trimmed and may be empty.
        new FeedbackRequest.Builder(mContext)
                .setToken(userInfo.isLogin ? userInfo.token : null)
                .setContent(content)
                .setContact(et_contact.getText().toString().trim())
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if (response.isSuccess()) {
                            mHandler.sendEmptyMessage(MSG_SUBMIT_SUCCEED);
                        } else {
                            // The server's text is passed in obj and shown in place of the default
                            // error.
                            mHandler.obtainMessage(MSG_SUBMIT_ERROR, response.getMsg()).sendToTarget();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // Network failures carry no text, so the default feedback_error string is
                        // shown.
                        mHandler.sendEmptyMessage(MSG_SUBMIT_ERROR);
                    }
                });
    }

    /**
     * Does nothing when no dialog is up, which lets both handleMessage and onDestroy call it.
     */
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
            // Every outcome ends the wait, so the dialog goes before the switch.
            dismissProgress();
            switch (msg.what) {
                case MSG_SUBMIT_SUCCEED:
                    ToastUtils.show(mContext, R.string.feedback_succeed);
                    finish();
                    break;
                case MSG_SUBMIT_ERROR:
                    btn_submit.setEnabled(true);
                    if (msg.obj != null) {
                        ToastUtils.show(mContext, (String) msg.obj);
                    } else {
                        ToastUtils.show(mContext, R.string.feedback_error);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removes queued results first, so none of them can act on a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        dismissProgress();
        super.onDestroy();
    }
}
