package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.BuyMemberResponse;

import java.util.HashMap;

public class BuyMemberRequest extends BaseRequest<BuyMemberResponse> {

    protected Context mContext;

    protected String token;
    protected int vip_level;
    protected int pay_type;

    public BuyMemberRequest(Context context) {
        TAG = "BuyMemberRequest";
        this.mContext = context;
    }

    public BuyMemberRequest(Context context, BuyMemberRequest request) {
        TAG = "BuyMemberRequest";
        this.mContext = context;
        this.token = request.token;
        this.vip_level = request.vip_level;
        this.pay_type = request.pay_type;
    }

    @Override
    protected Class<BuyMemberResponse> getResponseType() {
        return BuyMemberResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("token", token);
        params.put("vip_level", String.valueOf(vip_level));
        params.put("pay_type", String.valueOf(pay_type));
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_BUY_MEMBER;
    }

    public static class Builder extends BuyMemberRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setVipLevel(int vip_level) {
            this.vip_level = vip_level;
            return this;
        }

        public Builder setPayType(int pay_type) {
            this.pay_type = pay_type;
            return this;
        }

        public BuyMemberRequest build() {
            return new BuyMemberRequest(mContext, this);
        }
    }
}
