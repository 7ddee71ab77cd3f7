/*
 * Picks an image from the gallery and returns it either as a scaled-down bitmap or as a file path.
 * getByAlbum starts a picker under the class's own request code. The activity must then pass its
 * onActivityResult arguments to onActivityResult here, which ignores other codes and decodes the
 * chosen Uri in two passes. getFilePathByUri works alone on any picked Uri: it tries the Uri's
 * path, then the MediaStore DATA column, then a copy in the cache folder.
 */
package com.zz.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 相册选图工具类
 */
public class SelectPicUtil {
    private static final String TAG = "SelectPicUtil";
    /** Request code of the album pick; distinct from the app's own 1000-1002 and PictureSelector's 188. */
    private static final int REQUEST_ALBUM = 2101;
    /** Longest side of the bitmap returned by onActivityResult. */
    private static final int MAX_SIDE = 1280;

    /**
     * Opens the system image picker; the result comes back to the activity's onActivityResult.
     */
    public static void getByAlbum(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_ALBUM);
        } catch (ActivityNotFoundException e) {
            Intent content = new Intent(Intent.ACTION_GET_CONTENT);
            content.setType("image/*");
            try {
                activity.startActivityForResult(content, REQUEST_ALBUM);
            } catch (ActivityNotFoundException e2) {
                DLog.e(TAG, "getByAlbum: no image picker");
            }
        }
    }

    /**
     * @return the picked image (longest side at most 1280px) for this class's own request with
     * RESULT_OK, otherwise null
     */
    public static Bitmap onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // With this guard the caller can forward every result unfiltered; results for other
        // requests or cancelled picks give null.
        if (requestCode != REQUEST_ALBUM || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        ContentResolver resolver = activity.getContentResolver();
        Uri uri = data.getData();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only width and height, without allocating pixels. It uses up
            // the stream, so a second stream is opened for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = resolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            int sample = 1;
            // Doubles the sample until the longest side fits. A 4000x3000 image gives 4000, then
            // 2000, then 1000 at sample 4, so about 1000x750 pixels. Powers of two match what the
            // decoder honours. If the bounds pass failed, outWidth and outHeight are -1 and the
            // sample stays 1.
            while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
                sample *= 2;
            }
            // Fresh options, so inJustDecodeBounds is false again and the pixels are decoded.
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            try (InputStream in = resolver.openInputStream(uri)) {
                // decodeStream returns null for data it cannot decode, and that null is passed on
                // to the caller.
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            DLog.e(TAG, "onActivityResult: " + e);
            return null;
        }
    }

    /**
     * Resolves a picked Uri to a readable file path: a file Uri directly, a MediaStore Uri
     * through its DATA column, anything else by copying it into the cache folder.
     *
     * @return the path, or null if the Uri cannot be read
     */
    public static String getFilePathByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Only content Uris go past this point; any other scheme gives null.
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // The DATA column may be null or name a file this app cannot read, so the path is
                // used only if it can be read; otherwise, or when the query throws, the content is
                // copied.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (Exception e) {
            DLog.d(TAG, "getFilePathByUri query: " + e);
        }
        // After a successful copy the file stays in the cache folder; deleting it is up to the
        // caller.
        File copy = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis());
        try (InputStream in = resolver.openInputStream(uri)) {
            // A null stream returns before the copy file is created, so there is nothing to clean
            // up.
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(copy)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return copy.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            DLog.e(TAG, "getFilePathByUri copy: " + e);
            // A failed copy removes the partly written file.
            copy.delete();
            return null;
        }
    }
}
