/*
 * Describes the sound group list call, which adds no parameters and leaves the map to BaseRequest.
 * The call targets RequestConstants.URL_GET_SOUND_GROUP_LIST and is parsed into
 * SoundGroupResponse. The Builder stores only a context, and build() creates a new
 * SoundGroupRequest from it.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.SoundGroupResponse;

import java.util.HashMap;

public class SoundGroupRequest extends BaseRequest<SoundGroupResponse> {

    protected Context mContext;


    public SoundGroupRequest(Context context) {
        TAG = "SoundGroupRequest";
        this.mContext = context;
    }

    /**
     * There are no request fields here, so only the tag and the context argument are set.
     */
    public SoundGroupRequest(Context context, SoundGroupRequest request) {
        TAG = "SoundGroupRequest";
        this.mContext = context;
    }

    @Override
    protected Class<SoundGroupResponse> getResponseType() {
        return SoundGroupResponse.class;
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
        return RequestConstants.URL_GET_SOUND_GROUP_LIST;
    }

    public static class Builder extends SoundGroupRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public SoundGroupRequest build()
        {
            return new SoundGroupRequest(mContext,this);
        }

    }

}
