/*
 * Holds the user's profile, token and membership state, plus local login and logout flags. It is
 * Serializable with a fixed version id.
 */
package com.soldalio.shortvideo.master.model;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String token;
    public String user_name;
    public String avatar;
    public String phone;
    public String openid;
    public boolean isVip;
    //1 年卡, 2 季卡, 3 月卡
    public int vipLevel;
    public String vipDueTime;
    //本地状态
    public boolean isLogin;
    public boolean isLogout;
}
