/*
 * Describes one video operation button: name, icon and type code, all set by the constructor.
 */
package com.soldalio.shortvideo.master.model;

public class VideoOperateInfo {

    public String name;
    public int icon;
    public int type;

    public VideoOperateInfo(String name, int icon, int type) {
        this.name = name;
        this.icon = icon;
        this.type = type;
    }
}
