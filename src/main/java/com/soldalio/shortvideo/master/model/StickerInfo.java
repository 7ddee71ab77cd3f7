/*
 * Holds one downloadable sticker with its VIP flag, local path and download state.
 */
package com.soldalio.shortvideo.master.model;

public class StickerInfo {

    public String url;
    public boolean isVip;
    //本地状态: 0 未下载, 1 下载中, 2 已下载
    public String path;
    public int status;
    public int progress;
}
