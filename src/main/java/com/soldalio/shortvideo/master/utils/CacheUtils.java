/*
 * Measures and empties the app's cache folders. cacheDirs lists the roots. getCacheSize sums file
 * lengths recursively and formats the total, while cleanCache deletes each root's contents but
 * keeps the roots. Deletion treats symbolic links as leaves, so only the link itself is removed.
 * Reading the Constants paths runs that class's static setup, which creates the folders.
 */
package com.soldalio.shortvideo.master.utils;

import android.content.Context;

import com.soldalio.shortvideo.master.application.MyApplication;
import com.zz.utils.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 缓存大小统计与清理。只处理缓存目录，不碰用户保存的作品（相册）和已下载的素材。
 */
public class CacheUtils {

    /**
     * Cache roots: cacheDir (includes Glide's disk cache), externalCacheDir, the image cache,
     * the export temp files and the merge work folders.
     */
    private static List<File> cacheDirs() {
        List<File> dirs = new ArrayList<>();
        Context context = MyApplication.getInstance();
        if (context != null) {
            // getExternalCacheDir may return null when external storage is unavailable; sizeOf and
            // cleanCache both skip null entries.
            dirs.add(context.getCacheDir());
            dirs.add(context.getExternalCacheDir());
        }
        dirs.add(new File(Constants.IMAGECACHE_PATH));
        dirs.add(new File(Constants.TEMP_PATH));
        dirs.add(new File(Constants.VIDEO_PATH));
        return dirs;
    }

    /**
     * 缓存大小，如 "12.3MB"（会遍历文件，调用方放在子线程）
     */
    public static String getCacheSize() {
        long size = 0;
        for (File dir : cacheDirs()) {
            size += sizeOf(dir);
        }
        return FormatUtils.formatBytesInByte(size);
    }

    /**
     * 清除缓存。只删除目录里的内容，目录本身保留（其他代码直接往里写文件）。
     */
    public static void cleanCache() {
        for (File dir : cacheDirs()) {
            File[] children = dir == null ? null : dir.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        // Directories count only through their files. For example, a folder holding files of 2 KB
        // and 3 KB plus an empty subfolder gives 5 KB.
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles returns null for an unreadable folder or on an I/O error, and such a folder
        // then counts as 0.
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void delete(File file) {
        // A symbolic link is removed itself; what it points to is never walked into.
        File[] children = isLink(file) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Runs after the children are gone, because a non-empty directory cannot be deleted. A
        // failed delete is ignored.
        file.delete();
    }

    private static boolean isLink(File file) {
        try {
            // Only the parent is canonicalized, so links higher up the path resolve the same on
            // both sides. A link in the last name makes the file's own canonical path differ.
            File parent = file.getAbsoluteFile().getParentFile().getCanonicalFile();
            return !file.getCanonicalFile().equals(new File(parent, file.getName()));
        } catch (IOException e) {
            // When the paths cannot be resolved, the file is treated as a link: it is deleted
            // without descending into it.
            return true;
        }
    }
}
