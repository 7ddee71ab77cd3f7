/*
 * Copies assets and files, creates and deletes folders, and reads or writes UTF-8 text. The public
 * methods share three private helpers: mkParent creates a missing parent folder, copy moves bytes
 * in 8 KB blocks until end of stream, and delete removes a tree depth first. Failures are logged
 * through DLog and reported as null or not at all, except in copyFile, which throws.
 */
package com.zz.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 文件工具类
 */
public class FileUtils {
    private static final String TAG = "FileUtils";

    /** Null-safe existence test. */
    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Copies an asset to dest (parent folders created). The copy goes through a temporary file
     * and replaces dest only when complete, so a reader of an older copy is not disturbed.
     *
     * @return dest as an absolute path, or null on failure
     */
    public static String copyAssetFile(Context context, String assetName, String dest) {
        File target = new File(dest);
        File tmp = new File(target.getAbsolutePath() + ".tmp");
        // The asset is opened before anything is created, so a missing asset leaves no folder or
        // .tmp behind.
        try (InputStream in = context.getAssets().open(assetName)) {
            mkParent(target);
            try (OutputStream out = new FileOutputStream(tmp)) {
                // The inner try closes the .tmp before the rename, so every byte is written before
                // it takes dest's place.
                copy(in, out);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("rename failed: " + target);
            }
            return target.getAbsolutePath();
        } catch (IOException e) {
            DLog.e(TAG, "copyAssetFile " + assetName + ": " + e);
            tmp.delete();
            return null;
        }
    }

    /**
     * Copies an asset folder recursively into destDir.
     */
    public static void copyAssetsFolder(Context context, String assetDir, String destDir) {
        AssetManager assets = context.getAssets();
        try {
            // list gives the children of a folder; a plain file has none, and an empty asset
            // folder looks the same and is then tried as a file.
            String[] names = assets.list(assetDir);
            if (names == null || names.length == 0) {
                // No children: a plain file
                copyAssetFile(context, assetDir, destDir);
                return;
            }
            new File(destDir).mkdirs();
            for (String name : names) {
                // Recurses with the child's asset path and a matching destination, so the folder
                // tree under destDir mirrors the assets.
                copyAssetsFolder(context, assetDir + "/" + name, new File(destDir, name).getAbsolutePath());
            }
        } catch (IOException e) {
            DLog.e(TAG, "copyAssetsFolder " + assetDir + ": " + e);
        }
    }

    /**
     * Copies src over dest, creating dest's parent folder.
     */
    public static void copyFile(File src, File dest) throws IOException {
        mkParent(dest);
        // Unlike the other methods, failures here reach the caller; dest is overwritten, and a
        // failed copy can leave it partly written.
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
        }
    }

    /** Creates the folder and its parents. */
    public static void createMediaFolder(String path) {
        if (!TextUtils.isEmpty(path)) {
            new File(path).mkdirs();
        }
    }

    /** Deletes a file, or a folder with everything in it. Null-safe. */
    public static void deleteFileByPath(String path) {
        if (!TextUtils.isEmpty(path)) {
            delete(new File(path));
        }
    }

    /**
     * @return the file read as UTF-8, or null if it cannot be read
     */
    public static String getFileString(Context context, File file) {
        // The whole file is read into memory before decoding, so multi-byte characters are never
        // split across blocks.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            DLog.e(TAG, "getFileString " + file + ": " + e);
            return null;
        }
    }

    /** Writes text as UTF-8, replacing the file. */
    public static void write(String path, String text) {
        File file = new File(path);
        mkParent(file);
        try (OutputStream out = new FileOutputStream(file)) {
            // A null text writes an empty file, and an existing file is truncated first.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DLog.e(TAG, "write " + path + ": " + e);
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; a folder is emptied
        // first because a folder with content cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void mkParent(File file) {
        // getAbsoluteFile makes a relative path still have a parent folder, so a bare file name
        // does not skip the check.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // Reads until -1, writing only the n bytes each read returned.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }
}
