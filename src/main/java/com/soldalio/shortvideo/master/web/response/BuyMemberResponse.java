/*
 * Parses the reply to a membership purchase into an OrderInfo. It also records the raw text, code
 * and msg.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.model.OrderInfo;

public class BuyMemberResponse extends BaseResponse<OrderInfo> {


    public BuyMemberResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        if (result != null) {
            setResultCode(result.getIntValue("code"));
            setMsg(result.getString("msg"));
            // The whole top-level object, not a nested field, is mapped to OrderInfo. This happens
            // whatever the code, so data is filled on failure replies too.
            data = JSON.parseObject(result.toString(), OrderInfo.class);
        }
    }

}
