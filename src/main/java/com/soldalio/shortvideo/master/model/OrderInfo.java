/*
 * Carries a created payment order: its id plus either WeChat Pay parameters or an Alipay order
 * string.
 */
package com.soldalio.shortvideo.master.model;

public class OrderInfo {

    public String order_id;
    public WXPayInfo wxpay;
    //支付宝订单信息
    public String alipay;

    /**
     * Signed request fields used to launch WeChat Pay for this order.
     */
    public static class WXPayInfo {
        public String partnerid;
        public String prepayid;
        public String noncestr;
        public String timestamp;
        public String sign;
    }
}
