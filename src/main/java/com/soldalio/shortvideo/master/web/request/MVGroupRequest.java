/*
 * Describes the MV group list call, which has no parameters of its own, so fillParams only hands
 * the map to BaseRequest. The call targets RequestConstants.URL_GET_MV_GROUP_LIST and is parsed
 * into MVGroupResponse. The nested Builder holds only a context, and build() wraps that context in
 * a new request.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MVGroupResponse;

import java.util.HashMap;

public class MVGroupRequest extends BaseRequest<MVGroupResponse> {

    protected Context mContext;


    public MVGroupRequest(Context context) {
        TAG = "MVGroupRequest";
        this.mContext = context;
    }

    /**
     * The class has no fields of its own, so the source request adds nothing and only the context
     * argument is kept.
     */
    public MVGroupRequest(Context context, MVGroupRequest request) {
        TAG = "MVGroupRequest";
        this.mContext = context;
    }

    @Override
    protected Class<MVGroupResponse> getResponseType() {
        return MVGroupResponse.class;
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
        return RequestConstants.URL_GET_MV_GROUP_LIST;
    }

    public static class Builder extends MVGroupRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public MVGroupRequest build()
        {
            return new MVGroupRequest(mContext,this);
        }

    }

}
