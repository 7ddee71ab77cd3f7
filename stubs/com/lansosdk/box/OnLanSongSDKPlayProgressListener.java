/*
 * Stand-in for LanSong's OnLanSongSDKPlayProgressListener (com.lansosdk.box): preview progress (composition time, percent).
 */
package com.lansosdk.box;

public interface OnLanSongSDKPlayProgressListener {
    void onLanSongSDKPlayProgress(long ptsUs, int percent);
}
