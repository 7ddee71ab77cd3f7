/*
 * Holds one downloadable MV effect: its zip URL and preview, then after download the paths of the
 * extracted color and mask videos and the download state.
 */
package com.soldalio.shortvideo.master.model;

public class MvEffectsInfo {

    public String name;
    //zip, 内含 color.mp4 和 mask.mp4
    public String url;
    public String preview;
    public boolean isVip;
    //本地状态: 0 未下载, 1 下载中, 2 已下载
    public String path;
    public String mvColorPath;
    public String mvMaskPath;
    public int status;
    public int progress;
}
