package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.AppUpdateResponse;

public class AppUpdateRequest extends BaseRequest<AppUpdateResponse> {

    protected Context mContext;

    public AppUpdateRequest(Context context) {
        TAG = "AppUpdateRequest";
        this.mContext = context;
    }

    @Override
    protected Class<AppUpdateResponse> getResponseType() {
        return AppUpdateResponse.class;
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_APP_UPDATE;
    }
}
