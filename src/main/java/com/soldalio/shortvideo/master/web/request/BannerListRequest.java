package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.BannerListResponse;

import java.util.HashMap;

public class BannerListRequest extends BaseRequest<BannerListResponse> {

    protected Context mContext;


    public BannerListRequest(Context context) {
        TAG = "BannerListRequest";
        this.mContext = context;
    }

    public BannerListRequest(Context context, BannerListRequest request) {
        TAG = "BannerListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<BannerListResponse> getResponseType() {
        return BannerListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_BANNER_LIST;
    }

    public static class Builder extends BannerListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public BannerListRequest build() {
            return new BannerListRequest(mContext, this);
        }
    }
}
