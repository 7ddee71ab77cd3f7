/*
 * Describes the member info list call, which sends only the base parameters because fillParams
 * adds nothing of its own. The call targets RequestConstants.URL_MEMBER_INFO_LIST and is parsed
 * into MemberInfoListResponse. The Builder holds just a context, and build() hands it to a new
 * MemberInfoListRequest.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MemberInfoListResponse;

import java.util.HashMap;

public class MemberInfoListRequest extends BaseRequest<MemberInfoListResponse> {

    protected Context mContext;


    public MemberInfoListRequest(Context context) {
        TAG = "MemberInfoListRequest";
        this.mContext = context;
    }

    /**
     * The class holds no request fields, so nothing is read from the source request and only the
     * given context is stored.
     */
    public MemberInfoListRequest(Context context, MemberInfoListRequest request) {
        TAG = "MemberInfoListRequest";
        this.mContext = context;
    }

    @Override
    protected Class<MemberInfoListResponse> getResponseType() {
        return MemberInfoListResponse.class;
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
        return RequestConstants.URL_MEMBER_INFO_LIST;
    }

    public static class Builder extends MemberInfoListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public MemberInfoListRequest build()
        {
            return new MemberInfoListRequest(mContext,this);
        }

    }

}
