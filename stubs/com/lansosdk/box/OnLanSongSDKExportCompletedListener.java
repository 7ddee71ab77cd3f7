/*
 * Stand-in for LanSong's OnLanSongSDKExportCompletedListener (com.lansosdk.box): called on the main thread with the exported file (missing when the export failed).
 */
package com.lansosdk.box;

public interface OnLanSongSDKExportCompletedListener {
    void onLanSongSDKExportCompleted(String dstPath);
}
