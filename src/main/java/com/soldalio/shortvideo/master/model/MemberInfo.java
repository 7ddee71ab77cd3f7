/*
 * Describes one membership plan offer with its prices, texts and local display styling.
 */
package com.soldalio.shortvideo.master.model;

import android.graphics.drawable.Drawable;
import java.io.Serializable;

public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    //1 年卡, 2 季卡, 3 月卡
    public int level;
    public String name;
    public String current_price;
    public String original_price;
    public String desc;
    public String tips;
    //本地显示用
    public int textColor;
    /**
     * Transient, so a deserialized copy comes back with vipBg null and the drawable must be set
     * again.
     */
    public transient Drawable vipBg;
}
