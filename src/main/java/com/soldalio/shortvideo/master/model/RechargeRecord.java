/*
 * One recharge history row: title, time text, amount text and payment type.
 */
package com.soldalio.shortvideo.master.model;

public class RechargeRecord {

    public String title;
    public String time;
    public String money;
    //1 微信, 2 支付宝
    public int payType;
}
