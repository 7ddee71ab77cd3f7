/*
 * Wraps the raw Alipay result map and keeps only resultStatus and memo.
 */
package com.soldalio.shortvideo.master.model;

import java.util.Map;

/**
 * 支付宝 payV2 返回结果, resultStatus 为 "9000" 表示支付成功
 */
public class PayResult {

    /**
     * Starts as "" and stays that way when the map or its resultStatus entry is null, so
     * getResultStatus never returns null. memo has no default and may be null.
     */
    private String resultStatus = "";
    private String memo;

    public PayResult(Map<String, String> rawResult) {
        if (rawResult != null && rawResult.get("resultStatus") != null) {
            resultStatus = rawResult.get("resultStatus");
        }
        if (rawResult != null) {
            memo = rawResult.get("memo");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }
}
