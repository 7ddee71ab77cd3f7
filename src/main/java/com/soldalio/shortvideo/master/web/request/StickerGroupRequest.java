/*
 * Describes the sticker group list call, which contributes no parameters of its own, so fillParams
 * only forwards to BaseRequest. The call targets RequestConstants.URL_GET_STICKER_GROUP_LIST and
 * is parsed into StickerGroupResponse. The Builder carries only a context, and build() wraps it in
 * a new StickerGroupRequest.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.StickerGroupResponse;

import java.util.HashMap;

public class StickerGroupRequest extends BaseRequest<StickerGroupResponse> {

    protected Context mContext;


    public StickerGroupRequest(Context context) {
        TAG = "StickerGroupRequest";
        this.mContext = context;
    }

    /**
     * Nothing is copied from the source request because the class has no fields, so only the
     * context and the tag are set.
     */
    public StickerGroupRequest(Context context, StickerGroupRequest request) {
        TAG = "StickerGroupRequest";
        this.mContext = context;
    }

    @Override
    protected Class<StickerGroupResponse> getResponseType() {
        return StickerGroupResponse.class;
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
        return RequestConstants.URL_GET_STICKER_GROUP_LIST;
    }

    public static class Builder extends StickerGroupRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public StickerGroupRequest build()
        {
            return new StickerGroupRequest(mContext,this);
        }

    }

}
