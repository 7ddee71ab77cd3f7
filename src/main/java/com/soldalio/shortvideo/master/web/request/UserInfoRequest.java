/*
 * Requests user info from RequestConstants.URL_GET_USERINFO, sending the token as a parameter and
 * parsing the answer as UserInfoResponse. Builder is itself a UserInfoRequest that holds the token
 * until build. A caller chains new Builder(context).setToken(...).build(), and build copies the
 * token into a fresh UserInfoRequest through the copy constructor. A later setToken on the builder
 * therefore leaves a request that was already built unchanged.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;

import java.util.HashMap;

public class UserInfoRequest extends BaseRequest<UserInfoResponse> {

    protected Context mContext;

    protected String token;

    public UserInfoRequest(Context context) {
        TAG = "UserInfoRequest";
        this.mContext = context;
    }

    /**
     * Copies only the token from the given request; the context argument is used instead of the
     * source's.
     */
    public UserInfoRequest(Context context, UserInfoRequest request) {
        TAG = "UserInfoRequest";
        this.mContext = context;
        this.token = request.token;
    }

    @Override
    protected Class<UserInfoResponse> getResponseType() {
        return UserInfoResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        // Put after super.fillParams, so this value replaces any "token" key the base class added;
        // a token never set is put as null.
        params.put("token", token);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_USERINFO;
    }

    public static class Builder extends UserInfoRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public UserInfoRequest build() {
            return new UserInfoRequest(mContext, this);
        }
    }
}
