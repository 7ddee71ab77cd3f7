/*
 * Describes a paged recharge record call that also carries a token. The Builder sets token, page
 * and size, and build() copies them into a new request. fillParams writes those three keys and
 * then calls BaseRequest.fillParams. The call targets RequestConstants.URL_RECHARGE_RECORD and is
 * parsed into RechargeRecordListResponse.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.RechargeRecordListResponse;

import java.util.HashMap;

public class RechargeRecordListRequest extends BaseRequest<RechargeRecordListResponse> {

    protected Context mContext;

    /**
     * Sent as given; a token that was never set goes into the map as a null value.
     */
    protected String token;
    /**
     * Defaults are page 1 and size 20, used whenever setPage or setSize is not called.
     */
    protected int page = 1;
    protected int size = 20;


    public RechargeRecordListRequest(Context context) {
        TAG = "RechargeRecordListRequest";
        this.mContext = context;
    }

    public RechargeRecordListRequest(Context context, RechargeRecordListRequest request) {
        TAG = "RechargeRecordListRequest";
        this.mContext = context;
        this.token = request.token;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<RechargeRecordListResponse> getResponseType() {
        return RechargeRecordListResponse.class;
    }

    /**
     * Unlike the list requests, this writes its own keys before super.fillParams, so a key with
     * the same name written by the base would replace token, page or size.
     */
    @Override
    protected void fillParams(HashMap<String, String> params) {

        params.put("token", token);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));

        super.fillParams(params);
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_RECHARGE_RECORD;
    }

    public static class Builder extends RechargeRecordListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public RechargeRecordListRequest build()
        {
            return new RechargeRecordListRequest(mContext,this);
        }

    }

}
