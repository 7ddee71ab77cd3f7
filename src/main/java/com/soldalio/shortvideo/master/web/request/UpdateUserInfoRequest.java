/*
 * Describes the request that updates a user's name and avatar. A Builder collects the token, name
 * and avatar path, then build() copies them into a fresh request. That request's overrides supply
 * BaseRequest with the form fields, the upload file, the method code, the URL and the response
 * class to parse into. The Builder is itself a subclass of this request, so its setters write the
 * same protected fields that the copy constructor later reads.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;
import android.text.TextUtils;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.UpdateUserInfoResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UpdateUserInfoRequest extends BaseRequest<UpdateUserInfoResponse> {

    protected String token;

    protected String user_name;

    protected String avatarFile;


    protected Context mContext;

    public UpdateUserInfoRequest(Context context) {
        TAG = "UpdateUserInfoRequest";
        mContext = context;
    }

    /**
     * Copy constructor used by Builder.build(). The token, avatar path and name come from the
     * given request, while the context comes from the argument.
     */
    public UpdateUserInfoRequest(Context context, UpdateUserInfoRequest request) {
        TAG = "UpdateUserInfoRequest";
        mContext = context;
        this.token = request.token;
        this.avatarFile = request.avatarFile;
        this.user_name = request.user_name;
    }

    @Override
    protected Class<UpdateUserInfoResponse> getResponseType() {
        return UpdateUserInfoResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // A null or empty name is left out, so the form has no user_name key. The token is always
        // put, even when it is null.
        if (!TextUtils.isEmpty(user_name)) {
            params.put("user_name", user_name);
        }
        params.put("token", token);
        super.fillParams(params);
    }

    @Override
    protected void fillFiles(HashMap<String, List<File>> files) {
        // Only a non-empty path becomes a one-element list under the avatar key. The File is built
        // from the path as given, with no check that it exists.
        if (!TextUtils.isEmpty(avatarFile)) {
            List<File> file = new ArrayList<>();
            file.add(new File(avatarFile));
            files.put("avatar", file);
        }
        super.fillFiles(files);
    }

    @Override
    protected int getMethod() {
        return 3;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_UPDATE_USERINFO;
    }

    public static class Builder extends UpdateUserInfoRequest {
        public Builder(Context context) {
            super(context);
            mContext = context;
        }

        public UpdateUserInfoRequest.Builder setAvatarFile(String avatarFile) {
            this.avatarFile = avatarFile;
            return this;
        }

        public UpdateUserInfoRequest.Builder setUserName(String userName) {
            this.user_name = userName;
            return this;
        }

        public UpdateUserInfoRequest.Builder setToken(String token) {
            this.token = token;
            return this;
        }


        /**
         * Returns a separate instance holding a snapshot of the current fields, so setter calls
         * made later on this Builder do not change it.
         */
        public UpdateUserInfoRequest build() {
            return new UpdateUserInfoRequest(mContext, this);
        }
    }
}
