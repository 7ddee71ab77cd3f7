/*
 * Parses the reply to a user-info update. It stores the raw text, code and msg, and keeps the
 * returned avatar string in its own field rather than in data.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UpdateUserInfoResponse extends BaseResponse<String> {

    private String avatar;

    public UpdateUserInfoResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        if (result != null) {
            setResultCode(result.getIntValue("code"));
            setMsg(result.getString("msg"));
            // avatar is read whatever the code, so it is null whenever the key is missing. data is
            // never set here.
            avatar = result.getString("avatar");
        }
    }

    public String getAvatar() {
        return avatar;
    }
}
