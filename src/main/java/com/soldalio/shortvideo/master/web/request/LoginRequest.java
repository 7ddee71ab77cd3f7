/*
 * Builds the parameters for the login call. A Builder collects a numeric type and either a phone
 * number with a captcha or the avatar, user_name, openid and unionid fields. build() copies them
 * into a new LoginRequest. fillParams then writes the type, the fields for that type and a fixed
 * set of device details before passing the map to BaseRequest.fillParams. The call targets
 * RequestConstants.URL_LOGIN and is parsed into LoginResponse.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;
import android.os.Build;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.web.response.LoginResponse;
import com.zz.utils.DeviceUtils;

import java.util.HashMap;

public class LoginRequest extends BaseRequest<LoginResponse> {

    protected Context mContext;

    /**
     * Chooses which credential fields are sent: 1 sends phone and captcha, and any other value,
     * including the default 0, sends the avatar, user_name, openid and unionid fields instead.
     */
    protected int type;
    protected String captcha;
    protected String phone;
    protected String user_name;
    protected String avatar;
    protected String openid;
    protected String unionid;

    public LoginRequest(Context context) {
        TAG = "LoginRequest";
        this.mContext = context;
    }

    /**
     * Builder.build() uses this to copy every login field, but the context comes from the argument
     * rather than from the source request.
     */
    public LoginRequest(Context context, LoginRequest request) {
        TAG = "LoginRequest";
        this.mContext = context;
        this.type = request.type;
        this.captcha = request.captcha;
        this.phone = request.phone;
        this.user_name = request.user_name;
        this.avatar = request.avatar;
        this.openid = request.openid;
        this.unionid = request.unionid;
    }

    @Override
    protected Class<LoginResponse> getResponseType() {
        return LoginResponse.class;
    }

    /**
     * Fields of the branch not taken never enter the map, so type 2 sends no phone key. Every
     * entry goes in before super.fillParams, so if the base writes a key with the same name, its
     * value replaces this one.
     */
    @Override
    protected void fillParams(HashMap<String, String> params) {
        //登录相关
        params.put("type", String.valueOf(type));
        //type=1的时候
        if (type == 1) {
            params.put("phone", phone);
            params.put("captcha", captcha);
        } else   //其他类型的时候
        {
            params.put("avatar", avatar);
            params.put("user_name", user_name);
            params.put("openid", openid);
            params.put("unionid", unionid);

        }


        //设备相关信息
        params.put("device_imei", DeviceUtils.getImei(mContext));
        params.put("device_imsi", DeviceUtils.getImsi(mContext));
        params.put("device_id", DeviceUtils.getAndroidId(mContext));
        params.put("device_mac", DeviceUtils.getMac(mContext));
        params.put("device_model", Build.MODEL);
        params.put("device_brand", Build.BRAND);
        // Height comes first, so a screen 1920 high and 1080 wide gives "1920x1080"; both sizes
        // are read through the application instance, not mContext.
        params.put("screen_size", DeviceUtils.getDeviceHeight(MyApplication.getInstance()) + "x" + DeviceUtils.getDeviceWidth(MyApplication.getInstance()));
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("os_version_code", String.valueOf(Build.VERSION.SDK_INT));
        super.fillParams(params);
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_LOGIN;
    }

    /**
     * Builder is itself a LoginRequest, and each setter changes it and returns it for chaining.
     */
    public static class Builder extends LoginRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        //登录相关
        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        public Builder setCaptcha(String captcha) {
            this.captcha = captcha;
            return this;
        }

        public Builder setAvatar(String avatar) {
            this.avatar = avatar;
            return this;
        }

        public Builder setUser_name(String user_name) {
            this.user_name = user_name;
            return this;
        }

        public Builder setUnionid(String unionid) {
            this.unionid = unionid;
            return this;
        }

        public Builder setOpenid(String openid) {
            this.openid = openid;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }


        public LoginRequest build() {
            return new LoginRequest(mContext, this);
        }

    }

}
