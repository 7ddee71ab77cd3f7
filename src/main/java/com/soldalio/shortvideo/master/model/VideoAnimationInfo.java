/*
 * Pairs a video animation's title and thumbnail resource with its file path. The constructor sets
 * all three fields.
 */
package com.soldalio.shortvideo.master.model;

public class VideoAnimationInfo {

    public String title;
    public int imageRes;
    public String path;

    public VideoAnimationInfo(String title, int imageRes, String path) {
        this.title = title;
        this.imageRes = imageRes;
        this.path = path;
    }
}
