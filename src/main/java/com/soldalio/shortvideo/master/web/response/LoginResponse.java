/*
 * Parses a login reply. It stores the raw text, code and msg, and keeps the returned token string
 * as data.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class LoginResponse extends BaseResponse<String> {


    public LoginResponse() {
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
                // The token is taken only on code 200. On any other code data stays null.
                data = result.getString("token");
            }
        }
    }

}
