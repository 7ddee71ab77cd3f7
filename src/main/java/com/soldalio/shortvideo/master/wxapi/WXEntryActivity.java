/*
 * Overrides only the answer path of WXPayEntryActivity, so the WeChat API setup, intent handling
 * and closing on a foreign intent are all inherited unchanged.
 */
package com.soldalio.shortvideo.master.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * WeChat returns the answer to a SendAuth.Req to this activity (the name is fixed by the SDK); it
 * is received as in WXPayEntryActivity. The result goes to the screen that asked (LoginActivity for
 * state "login", BindWechatActivity for "bind") as the "WX_AUTH_RESULT" broadcast with extras
 * "errCode", "code" and "state", then this closes.
 */
public class WXEntryActivity extends WXPayEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        Intent result = new Intent("WX_AUTH_RESULT").putExtra("errCode", resp.errCode).setPackage(getPackageName());
        // Answers that are not SendAuth.Resp still send the broadcast with errCode alone;
        // WeChatOAuth's receiver ignores them, since their state is null.
        if (resp instanceof SendAuth.Resp) {
            result.putExtra("code", ((SendAuth.Resp) resp).code).putExtra("state", ((SendAuth.Resp) resp).state);
        }
        sendBroadcast(result);
        finish();
    }
}
