/*
 * Stand-in for LanSong's OnLanSongSDKCompressListener (com.lansosdk.box): progress of preparing an AE template's media.
 */
package com.lansosdk.box;

public interface OnLanSongSDKCompressListener {
    void onCompressProgress(int percent, int index, int total);

    void onCompressCompleted();
}
