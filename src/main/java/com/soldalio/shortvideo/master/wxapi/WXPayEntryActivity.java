/*
 * Receives the intents WeChat sends back to the app and turns each answer into an in-app
 * broadcast. onCreate and onNewIntent both pass the current intent to handle, which lets the
 * IWXAPI dispatch it to onReq or onResp. onResp broadcasts the error code and finishes the
 * activity.
 */
package com.soldalio.shortvideo.master.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat returns the payment result to this activity (the name is fixed by the SDK). It hands the
 * error code to VipActivity as the "WX_PAY_RESULT" broadcast with extra "resultCode", then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The api must exist before handle runs, because both entry points call it.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent now being handled when the activity is
        // relaunched while still alive.
        setIntent(intent);
        handle(intent);
    }

    /** An intent that does not come from WeChat carries no result: just close. */
    private void handle(Intent intent) {
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent("WX_PAY_RESULT").putExtra("resultCode", resp.errCode).setPackage(getPackageName()));
        finish();
    }
}
