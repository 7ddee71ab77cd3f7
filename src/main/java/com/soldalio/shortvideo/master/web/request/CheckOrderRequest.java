package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.CheckOrderResponse;

import java.util.HashMap;

public class CheckOrderRequest extends BaseRequest<CheckOrderResponse> {

    protected Context mContext;

    protected String token;
    protected String order_id;
    protected int pay_type;

    public CheckOrderRequest(Context context) {
        TAG = "CheckOrderRequest";
        this.mContext = context;
    }

    public CheckOrderRequest(Context context, CheckOrderRequest request) {
        TAG = "CheckOrderRequest";
        this.mContext = context;
        this.token = request.token;
        this.order_id = request.order_id;
        this.pay_type = request.pay_type;
    }

    @Override
    protected Class<CheckOrderResponse> getResponseType() {
        return CheckOrderResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("token", token);
        params.put("order_id", order_id);
        params.put("pay_type", String.valueOf(pay_type));
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_CHECK_ORDER;
    }

    public static class Builder extends CheckOrderRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setOrderId(String order_id) {
            this.order_id = order_id;
            return this;
        }

        public Builder setPayType(int pay_type) {
            this.pay_type = pay_type;
            return this;
        }

        public CheckOrderRequest build() {
            return new CheckOrderRequest(mContext, this);
        }
    }
}
