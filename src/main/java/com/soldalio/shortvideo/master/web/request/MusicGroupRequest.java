/*
 * Describes the music group list call, which has no parameters of its own, so fillParams only
 * delegates to BaseRequest. The call targets RequestConstants.URL_GET_MUSIC_GROUP_LIST and is
 * parsed into MusicGroupResponse. The Builder holds nothing but a context, and build() wraps that
 * context in a new request.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MusicGroupResponse;

import java.util.HashMap;

public class MusicGroupRequest extends BaseRequest<MusicGroupResponse> {

    protected Context mContext;


    public MusicGroupRequest(Context context) {
        TAG = "MusicGroupRequest";
        this.mContext = context;
    }

    /**
     * With no fields to copy, this sets only the tag and the context passed in.
     */
    public MusicGroupRequest(Context context, MusicGroupRequest request) {
        TAG = "MusicGroupRequest";
        this.mContext = context;
    }

    @Override
    protected Class<MusicGroupResponse> getResponseType() {
        return MusicGroupResponse.class;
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
        return RequestConstants.URL_GET_MUSIC_GROUP_LIST;
    }

    public static class Builder extends MusicGroupRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public MusicGroupRequest build()
        {
            return new MusicGroupRequest(mContext,this);
        }

    }

}
