package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.BindWeChatResponse;

import java.util.HashMap;

public class BindWeChatRequest extends BaseRequest<BindWeChatResponse> {

    protected Context mContext;

    protected String token;
    protected String openid;
    protected String unionid;
    protected String user_name;
    protected String avatar;

    public BindWeChatRequest(Context context) {
        TAG = "BindWeChatRequest";
        this.mContext = context;
    }

    public BindWeChatRequest(Context context, BindWeChatRequest request) {
        TAG = "BindWeChatRequest";
        this.mContext = context;
        this.token = request.token;
        this.openid = request.openid;
        this.unionid = request.unionid;
        this.user_name = request.user_name;
        this.avatar = request.avatar;
    }

    @Override
    protected Class<BindWeChatResponse> getResponseType() {
        return BindWeChatResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("token", token);
        params.put("openid", openid);
        params.put("unionid", unionid);
        params.put("user_name", user_name);
        params.put("avatar", avatar);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_BIND_WECHAT;
    }

    public static class Builder extends BindWeChatRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setOpenid(String openid) {
            this.openid = openid;
            return this;
        }

        public Builder setUnionid(String unionid) {
            this.unionid = unionid;
            return this;
        }

        public Builder setUser_name(String user_name) {
            this.user_name = user_name;
            return this;
        }

        public Builder setAvatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public BindWeChatRequest build() {
            return new BindWeChatRequest(mContext, this);
        }
    }
}
