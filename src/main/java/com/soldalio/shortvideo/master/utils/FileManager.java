/*
 * Keeps the last scanned video and image lists in one lazily created instance, so screens can
 * share them without scanning again. release drops both lists, which makes the next screen scan
 * again. A static extension check tells image paths apart.
 */
package com.soldalio.shortvideo.master.utils;

import com.soldalio.shortvideo.master.model.MediaData;

import java.util.List;
import java.util.Locale;

/**
 * 扫描到的媒体列表在界面之间的缓存
 */
public class FileManager {

    private static final String[] IMAGE_EXTENSIONS = {".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif"};

    private static FileManager instance;

    private List<MediaData> videoList;
    private List<MediaData> imageList;

    /**
     * synchronized so that two threads making the first call cannot create two instances.
     */
    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Returns the stored list object itself; it is null before any set and after release.
     */
    public List<MediaData> getVideoList() {
        return videoList;
    }

    public void setVideoList(List<MediaData> videoList) {
        this.videoList = videoList;
    }

    public List<MediaData> getImageList() {
        return imageList;
    }

    public void setImageList(List<MediaData> imageList) {
        this.imageList = imageList;
    }

    /**
     * 清空缓存的列表，下次进入时重新扫描
     */
    public void release() {
        videoList = null;
        imageList = null;
    }

    /**
     * 按扩展名判断是否为图片
     */
    public static boolean isImage(String path) {
        if (path == null) {
            return false;
        }
        // Locale.ROOT makes the lowercasing independent of the device language. For example,
        // "IMG.JPG" becomes "img.jpg" and matches, while "a.jpg.mp4" does not.
        String lower = path.toLowerCase(Locale.ROOT);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }
}
