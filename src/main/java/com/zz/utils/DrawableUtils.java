/*
 * Loads bitmaps from a file path or a drawable resource, scales them and saves them as PNG files;
 * each method stands alone and none keeps state.
 */
package com.zz.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片工具类
 */
public class DrawableUtils {
    private static final String TAG = "DrawableUtils";

    /**
     * @return the decoded image file, or null when the path is empty or cannot be decoded
     */
    public static Bitmap getBitmap(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // Decodes at full size with no sampling, so the bitmap has the file's full pixel
        // dimensions.
        return BitmapFactory.decodeFile(path);
    }

    /**
     * @return the drawable resource drawn into a bitmap (bitmap or vector), or null
     */
    public static Bitmap getBitmap(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable == null) {
            return null;
        }
        // A bitmap-backed drawable hands back its own bitmap, not a new one; any other drawable,
        // such as a vector or shape, is drawn into a new bitmap below.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, and the clamp turns that into a 1 by 1
        // bitmap instead of failing.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * @return a new bitmap scaled by sx horizontally and sy vertically
     */
    public static Bitmap scaleTo(Bitmap bitmap, float sx, float sy) {
        Matrix matrix = new Matrix();
        matrix.postScale(sx, sy);
        // Scales the whole source area, with filtering on; a 200x100 bitmap with sx 0.5 and sy 2
        // gives 100x200.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Writes the bitmap as PNG, creating the parent folder.
     *
     * @return true if the file was written
     */
    public static boolean saveToImage(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // If the folder cannot be made, opening the stream below fails and the method returns
            // false.
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect here; the result is
            // compress's own success flag.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DLog.e(TAG, "saveToImage: " + e);
            return false;
        }
    }
}
