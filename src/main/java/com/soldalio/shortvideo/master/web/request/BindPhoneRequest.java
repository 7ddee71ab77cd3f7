package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.BindPhoneResponse;

import java.util.HashMap;

public class BindPhoneRequest extends BaseRequest<BindPhoneResponse> {

    protected Context mContext;

    protected String token;
    protected String phone;
    protected String captcha;

    public BindPhoneRequest(Context context) {
        TAG = "BindPhoneRequest";
        this.mContext = context;
    }

    public BindPhoneRequest(Context context, BindPhoneRequest request) {
        TAG = "BindPhoneRequest";
        this.mContext = context;
        this.token = request.token;
        this.phone = request.phone;
        this.captcha = request.captcha;
    }

    @Override
    protected Class<BindPhoneResponse> getResponseType() {
        return BindPhoneResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("token", token);
        params.put("phone", phone);
        params.put("captcha", captcha);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_BIND_PHONE;
    }

    public static class Builder extends BindPhoneRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public BindPhoneRequest build() {
            return new BindPhoneRequest(mContext, this);
        }
    }
}
