/*
 * Describes a paged MV list call filtered by group. The Builder sets page, size and group_id, and
 * build() carries them into a new request through the copy constructor. fillParams adds them as
 * strings after BaseRequest has written its own entries. The call targets
 * RequestConstants.URL_GET_MV_LIST and is parsed into MVListResponse.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MVListResponse;

import java.util.HashMap;

public class MVListRequest extends BaseRequest<MVListResponse> {

    protected Context mContext;

    /**
     * Defaults are page 1 and 20 items, so a request built without setPage or setSize sends page=1
     * and size=20.
     */
    protected int page = 1;
    protected int size = 20;
    /**
     * Has no default; if it is never set, group_id is stored in the map with a null value.
     */
    protected String group_id;


    public MVListRequest(Context context) {
        TAG = "MVListRequest";
        this.mContext = context;
    }

    public MVListRequest(Context context, MVListRequest request) {
        TAG = "MVListRequest";
        this.mContext = context;
        this.page = request.page;
        this.size = request.size;
        this.group_id = request.group_id;
    }

    @Override
    protected Class<MVListResponse> getResponseType() {
        return MVListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // Base parameters go in first, so page, size and group_id replace any key with the same
        // name that the base wrote.
        super.fillParams(params);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
        params.put("group_id", group_id);
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_MV_LIST;
    }

    public static class Builder extends MVListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setGroup_id(String group_id) {
            this.group_id = group_id;
            return this;
        }

        public MVListRequest build()
        {
            return new MVListRequest(mContext,this);
        }

    }

}
