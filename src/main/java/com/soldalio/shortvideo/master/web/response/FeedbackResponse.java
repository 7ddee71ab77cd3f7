/*
 * Parses the answer to a feedback submission, which carries only code and msg; the raw JSON is
 * kept through setResponse even when it parses to null.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class FeedbackResponse extends BaseResponse<String> {


    public FeedbackResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        if (result != null) {
            setResultCode(result.getIntValue("code"));
            setMsg(result.getString("msg"));
        }
    }

}
