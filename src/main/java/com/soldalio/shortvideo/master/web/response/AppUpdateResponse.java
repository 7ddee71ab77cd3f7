/*
 * Parses the app-update answer: besides code and msg, it reads the newest version's code, name,
 * download url and description from the top-level JSON object.
 */
package com.soldalio.shortvideo.master.web.response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class AppUpdateResponse extends BaseResponse<Object> {

    public int versionCode;
    public String versionName;
    //新版本下载地址
    public String url;
    public String desc;

    public AppUpdateResponse() {
        super();
    }

    @Override
    public void parseData(String json) {
        setResponse(json);
        JSONObject result = JSON.parseObject(json);
        // JSON that parses to null leaves every field at its default, and a missing version_code
        // reads as 0.
        if (result != null) {
            setResultCode(result.getIntValue("code"));
            setMsg(result.getString("msg"));
            versionCode = result.getIntValue("version_code");
            versionName = result.getString("version_name");
            url = result.getString("url");
            desc = result.getString("desc");
        }
    }
}
