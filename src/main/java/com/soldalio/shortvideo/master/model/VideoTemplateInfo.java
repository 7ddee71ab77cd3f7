/*
 * Describes one video template: remote thumbnail, preview video, material zip, play count and VIP
 * flag, or an assets folder for a built-in template. aePath and aeConfig are filled locally.
 */
package com.soldalio.shortvideo.master.model;

import java.io.Serializable;

public class VideoTemplateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String description;
    public String thumb;
    public String video_url;
    //素材zip
    public String source_url;
    public int play_count;
    public boolean vip;
    //内置模板的assets目录名
    public String assetsName;
    //本地: 解压目录和解析后的配置
    public String aePath;
    public AEConfig aeConfig;
}
