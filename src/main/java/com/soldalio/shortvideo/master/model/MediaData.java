/*
 * Describes one scanned media file: its path, name, size, modification time, duration and whether
 * it is video or audio. It is Serializable with a fixed version id.
 */
package com.soldalio.shortvideo.master.model;

import java.io.Serializable;

public class MediaData implements Serializable {

    private static final long serialVersionUID = 1L;

    public long id;
    public String path;
    public String name;
    public long lastModified;
    public long size;
    //毫秒
    public long duration;
    public boolean isVideo;
    public boolean isAudio;
}
