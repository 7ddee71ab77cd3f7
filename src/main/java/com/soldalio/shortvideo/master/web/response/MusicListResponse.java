/*
 * Turns a server reply into a list of MusicInfo. It keeps the raw text, msg and code, then maps
 * the list array.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.model.MusicInfo;

public class MusicListResponse extends BaseResponse<MusicInfo> {


    public MusicListResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        if (result != null) {
            setMsg(result.getString("msg"));
            setResultCode(result.getIntValue("code"));
            if (getResultCode() == STATUS_OK){
                // Runs only when the code is 200. On other codes, or a null parse result, listData
                // remains null.
                listData = JSON.parseArray(result.getString("list"), MusicInfo.class);
            }
        }
    }

}
