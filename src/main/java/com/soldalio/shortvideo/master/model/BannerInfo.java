/*
 * Holds one home banner entry: remote image, title, link target and a fallback drawable resource.
 */
package com.soldalio.shortvideo.master.model;

public class BannerInfo {

    public String image;
    public String title;
    //http开头用WebView打开, 否则按deep link打开
    public String url;
    //本地默认图
    public int imageRes;
}
