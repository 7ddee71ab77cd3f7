/*
 * Holds one parsed server reply. Subclasses implement parseData to store the raw text, msg and
 * resultCode. They put a single result in data or a list of results in listData.
 */
package com.soldalio.shortvideo.master.web.response;

import java.util.List;

/**
 * 返回数据基类
 */
public abstract class BaseResponse<T> {

    protected static final int STATUS_OK = 200;

    private String msg;//返回结果描述

    private int resultCode;

    private String response;//服务器返回的数据

    /**
     * data and listData stay null unless a subclass's parseData assigns them. Most list subclasses
     * do so only when the code is 200.
     */
    protected T data;

    protected List<T> listData;

    public BaseResponse() {
    }

    /**
     * A code of 200 means success. resultCode is 0 until parseData sets it, so a response that was
     * never parsed reports failure.
     */
    public boolean isSuccess() {
        return STATUS_OK == resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    public T getData() {
        return data;
    }

    public List<T> getListData() {
        return listData;
    }

    /**
     * 解析数据(子类实现)
     *
     * @param json 服务器返回的json数据
     */
    public abstract void parseData(String json);

}
