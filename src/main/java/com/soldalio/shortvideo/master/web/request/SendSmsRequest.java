/*
 * Describes the SMS sending call, which carries a single phone number. The Builder sets phone, and
 * build() copies it into a new SendSmsRequest. fillParams puts phone into the map and then lets
 * BaseRequest add its entries. The call targets RequestConstants.URL_SEND_SMS and is parsed into
 * SendSmsResponse.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.SendSmsResponse;

import java.util.HashMap;

public class SendSmsRequest extends BaseRequest<SendSmsResponse> {

    protected Context mContext;
    /**
     * Has no default, so a request built without setPhone sends phone with a null value.
     */
    protected String phone;


    public SendSmsRequest(Context context) {
        TAG = "SendSmsRequest";
        this.mContext = context;
    }

    public SendSmsRequest(Context context, SendSmsRequest request) {
        TAG = "SendSmsRequest";
        this.mContext = context;
        this.phone = request.phone;
    }

    @Override
    protected Class<SendSmsResponse> getResponseType() {
        return SendSmsResponse.class;
    }

    /**
     * phone is written before super.fillParams, so if the base also writes phone, the base value
     * is the one that stays.
     */
    @Override
    protected void fillParams(HashMap<String, String> params) {
        params.put("phone", phone);
        super.fillParams(params);
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_SEND_SMS;
    }

    public static class Builder extends SendSmsRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public SendSmsRequest build()
        {
            return new SendSmsRequest(mContext,this);
        }

    }

}
