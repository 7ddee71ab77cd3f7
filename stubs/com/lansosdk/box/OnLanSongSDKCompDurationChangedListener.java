/*
 * Stand-in for LanSong's OnLanSongSDKCompDurationChangedListener (com.lansosdk.box): called when the composition duration changes.
 */
package com.lansosdk.box;

public interface OnLanSongSDKCompDurationChangedListener {
    void onLanSongSDKDurationChanged(long durationUs);
}
