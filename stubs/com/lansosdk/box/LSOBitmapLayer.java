/*
 * Stand-in for LanSong's LSOBitmapLayer (com.lansosdk.box): a picture (sticker, subtitle,
 * watermark, background) over the composition for its time.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public class LSOBitmapLayer extends LSOLayer {

    LSOBitmapLayer(Bitmap bitmap) {
        super(BITMAP);
        this.bitmap = bitmap;
    }

    /** Shows another picture at the same scale factor; recycle frees the old one. */
    public void switchBitmapWithRecycle(Bitmap bmp, boolean recycle) {
        if (bmp == null || bmp == bitmap) return;
        float fx = layerW > 0 ? scaleW / layerW : 1f, fy = layerH > 0 ? scaleH / layerH : 1f;
        Bitmap old = bitmap;
        bitmap = bmp;
        layerW = bmp.getWidth();
        layerH = bmp.getHeight();
        scaleW = layerW * fx;
        scaleH = layerH * fy;
        if (recycle && old != null && !old.isRecycled()) old.recycle();
    }
}
