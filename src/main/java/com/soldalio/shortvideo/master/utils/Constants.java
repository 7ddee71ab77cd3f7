/*
 * Computes the app's storage folders once, in a static block, and builds unique output file names.
 * All folders sit under BASE_PATH, which is the external files dir, else the internal files dir,
 * else the JVM temp dir when there is no application. dir() creates its folder on every call.
 * uniqueStamp gives strictly increasing millisecond values that serve as names for exported and
 * temporary files.
 */
package com.soldalio.shortvideo.master.utils;

import android.content.Context;
import android.os.Environment;

import com.soldalio.shortvideo.master.application.MyApplication;

import java.io.File;

/**
 * 全局常量：素材下载目录、缓存目录和输出路径
 */
public class Constants {

    /** App-private root: the external files dir, else the internal files dir. */
    private static final String BASE_PATH;
    public static final String AE_PATH;
    public static final String CANVAS_PATH;
    public static final String MUSIC_PATH;
    public static final String MV_PATH;
    public static final String SOUND_PATH;
    public static final String STICKER_PATH;
    /** Working folders of the video merge (deleted after each merge). */
    public static final String VIDEO_PATH;
    public static final String IMAGECACHE_PATH;
    /** Temporary export files, kept until the preview screen saves them. */
    static final String TEMP_PATH;

    private static long lastStamp;

    static {
        File base = null;
        Context context = MyApplication.getInstance();
        if (context != null) {
            base = context.getExternalFilesDir(null);
            if (base == null) {
                base = context.getFilesDir();
            }
        }
        if (base == null) {
            // No application yet (e.g. plain unit tests): use the JVM temp dir.
            base = new File(System.getProperty("java.io.tmpdir"), "shortvideo");
        }
        // Must be assigned before the dir() calls below, because dir reads BASE_PATH.
        BASE_PATH = base.getAbsolutePath();
        AE_PATH = dir("ae");
        CANVAS_PATH = dir("canvas");
        MUSIC_PATH = dir("music");
        MV_PATH = dir("mv");
        SOUND_PATH = dir("sound");
        STICKER_PATH = dir("sticker");
        VIDEO_PATH = dir("video");
        IMAGECACHE_PATH = dir("imagecache");
        TEMP_PATH = dir("temp");
    }

    private static String dir(String name) {
        File file = new File(BASE_PATH, name);
        // The mkdirs result is ignored. Calling dir again later recreates a folder that was
        // removed after class setup.
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Milliseconds stamp that never repeats within the process, so two calls in the same
     * millisecond still give different file names.
     */
    private static synchronized long uniqueStamp() {
        // Takes the clock unless it is not ahead of the last value. For example, two calls at 1000
        // ms give 1000 and 1001, and a clock stepped back to 990 still gives 1002. synchronized
        // keeps concurrent callers from getting the same value.
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    /**
     * 保存到相册的目标路径：DCIM/Camera/<毫秒>.mp4
     */
    public static String getCameraTargetPath() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // mkdirs may fail without an exception, so success is judged by isDirectory right after
        // it.
        folder.mkdirs();
        if (!folder.isDirectory()) {
            // Public album not writable: keep the works in the app dir (never cleaned as cache).
            folder = new File(dir("works"));
        }
        return new File(folder, uniqueStamp() + ".mp4").getAbsolutePath();
    }

    /**
     * 视频临时文件
     */
    public static String getVideoTempPath() {
        // Goes through dir() rather than TEMP_PATH, so the folder exists again even after
        // CacheUtils has deleted it.
        return new File(dir("temp"), uniqueStamp() + ".mp4").getAbsolutePath();
    }

    /**
     * 音频临时文件
     */
    public static String getAudioTempPath() {
        return new File(dir("temp"), uniqueStamp() + ".mp3").getAbsolutePath();
    }
}
