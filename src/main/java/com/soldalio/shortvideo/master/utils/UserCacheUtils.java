/*
 * Keeps the signed-in user's data in ConfigUtils storage. The UserInfo object is saved under
 * user_info as JSON encrypted with AesUtils, while the token and the avatar update time are saved
 * as plain values. Clearing writes an empty string rather than removing the key.
 */
package com.soldalio.shortvideo.master.utils;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.zz.utils.AesUtils;
import com.zz.utils.ConfigUtils;
import com.zz.utils.DLog;

/**
 * 用户信息缓存类
 */
public class UserCacheUtils {

    /**
     * 获取保存的用户信息
     */
    public static UserInfo getUserInfo(Context context) {
        DLog.d("UserCacheUtils", "getUserInfo");
        UserInfo userInfo = null;
        String userInfoStr = ConfigUtils.getString(context, "user_info");
        if (!TextUtils.isEmpty(userInfoStr)) {
            //解密获取对应的数据
            userInfoStr = AesUtils.Decrypt(userInfoStr);
            userInfo = JSON.parseObject(userInfoStr, UserInfo.class);
        }
        // Never returns null: a missing or cleared entry, or a parse that yields null, gives an
        // empty UserInfo.
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        return userInfo;
    }

    /**
     * 保存用户信息
     */
    public static void saveUserInfo(Context context, UserInfo userInfo) {
        DLog.d("UserCacheUtils", "saveUserInfo");
        // A null user is ignored, and any stored value stays in place.
        if (userInfo != null) {
            String userInfoStr = JSON.toJSONString(userInfo);
            //加密存储用户信息
            userInfoStr = AesUtils.Encrypt(userInfoStr);
            ConfigUtils.setString(context, "user_info", userInfoStr);
        }
    }

    public static void cleanUserInfo(Context context) {
        DLog.d("UserCacheUtils", "cleanUserInfo");
        // The empty string makes getUserInfo skip decryption and return a new UserInfo.
        ConfigUtils.setString(context, "user_info", "");
    }
    public static String getToken(Context mContext) {
        return ConfigUtils.getString(mContext, "token");
    }
    public static void setToken(Context mContext, String token) {
        ConfigUtils.setString(mContext, "token", token);
    }
    public static void clearToken(Context mContext) {
        ConfigUtils.setString(mContext, "token", "");
    }
    public static String getUpdateTime(Context mContext) {
        return String.valueOf(ConfigUtils.getLong(mContext, "update_avatar_time"));
    }
    public static void setUpdateTime(Context mContext) {
        // Stores the current wall-clock time in milliseconds; getUpdateTime returns that number as
        // a decimal string.
        ConfigUtils.setLong(mContext, "update_avatar_time", System.currentTimeMillis());
    }

}
