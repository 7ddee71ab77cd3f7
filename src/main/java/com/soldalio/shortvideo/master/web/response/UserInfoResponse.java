/*
 * Parses a reply carrying a user profile into a UserInfo. It records the raw text, code and msg.
 * On success it maps the user_info object and attaches the locally cached token to the result.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;

public class UserInfoResponse extends BaseResponse<UserInfo> {


    public UserInfoResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        if (result != null) {
            setResultCode(result.getIntValue("code"));
            setMsg(result.getString("msg"));
            if (getResultCode() == STATUS_OK){
                data = JSON.parseObject(result.getString("user_info"), UserInfo.class);
                // The token field is always overwritten with the cached token, so it never comes
                // from the reply. The application instance is used as the context for that lookup.
                data.token = UserCacheUtils.getToken(MyApplication.getInstance());
            }
        }
    }

}
