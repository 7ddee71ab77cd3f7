/*
 * Stand-in for LanSong's OnLanSongSDKExportProgressListener (com.lansosdk.box): export progress on the main thread.
 */
package com.lansosdk.box;

public interface OnLanSongSDKExportProgressListener {
    void onLanSongSDKExportProgress(long ptsUs, int percent);
}
