/*
 * Describes the template group list call, which adds no parameters, so fillParams leaves the whole
 * map to BaseRequest. The call targets RequestConstants.URL_GET_TEMPLATE_GROUP_LIST and is parsed
 * into TemplateGroupListResponse. The nested Builder holds only a context, and build() turns it
 * into a new TemplateGroupListRequest.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.TemplateGroupListResponse;

import java.util.HashMap;

public class TemplateGroupListRequest extends BaseRequest<TemplateGroupListResponse> {

    protected Context mContext;


    public TemplateGroupListRequest(Context context) {
        TAG = "TemplateGroupListRequest";
        this.mContext = context;
    }

    /**
     * The class defines no request fields, so the source request contributes nothing and only the
     * given context is stored.
     */
    public TemplateGroupListRequest(Context context, TemplateGroupListRequest request) {
        TAG = "TemplateGroupListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<TemplateGroupListResponse> getResponseType() {
        return TemplateGroupListResponse.class;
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
        return RequestConstants.URL_GET_TEMPLATE_GROUP_LIST;
    }

    public static class Builder extends TemplateGroupListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public TemplateGroupListRequest build()
        {
            return new TemplateGroupListRequest(mContext,this);
        }

    }

}
