/*
 * Stand-in for LanSong's OnLanSongSDKErrorListener (com.lansosdk.box): called with an error code (-1: export failed).
 */
package com.lansosdk.box;

public interface OnLanSongSDKErrorListener {
    void onLanSongSDKError(int code);
}
