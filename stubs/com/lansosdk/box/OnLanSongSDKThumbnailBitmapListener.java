/*
 * Stand-in for LanSong's OnLanSongSDKThumbnailBitmapListener (com.lansosdk.box): thumbnails handed back one by one, then completion.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

public interface OnLanSongSDKThumbnailBitmapListener {
    void onCompleted(boolean success);

    void onThumbnailBitmap(Bitmap bitmap);
}
