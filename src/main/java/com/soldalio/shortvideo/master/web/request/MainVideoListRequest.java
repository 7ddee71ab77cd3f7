/*
 * Describes the main video list call, which adds no parameters beyond those BaseRequest supplies.
 * The call targets RequestConstants.URL_MAIN_VIDEO_LIST and is parsed into MainVideoListResponse.
 * The nested Builder carries only the context, and build() turns it into a plain
 * MainVideoListRequest.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MainVideoListResponse;

import java.util.HashMap;

public class MainVideoListRequest extends BaseRequest<MainVideoListResponse> {

    protected Context mContext;


    public MainVideoListRequest(Context context) {
        TAG = "MainVideoListRequest";
        this.mContext = context;
    }

    /**
     * With no request fields to copy, only the context argument and the tag are set here.
     */
    public MainVideoListRequest(Context context, MainVideoListRequest request) {
        TAG = "MainVideoListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<MainVideoListResponse> getResponseType() {
        return MainVideoListResponse.class;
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
        return RequestConstants.URL_MAIN_VIDEO_LIST;
    }

    public static class Builder extends MainVideoListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public MainVideoListRequest build()
        {
            return new MainVideoListRequest(mContext,this);
        }

    }

}
