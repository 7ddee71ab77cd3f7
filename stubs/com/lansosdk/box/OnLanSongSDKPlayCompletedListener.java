/*
 * Stand-in for LanSong's OnLanSongSDKPlayCompletedListener (com.lansosdk.box): called when the preview reaches the end.
 */
package com.lansosdk.box;

public interface OnLanSongSDKPlayCompletedListener {
    void onLanSongSDKPlayCompleted();
}
