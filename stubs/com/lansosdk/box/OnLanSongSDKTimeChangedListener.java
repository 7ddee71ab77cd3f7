/*
 * Stand-in (com.lansosdk.box) for the unnamed listener type of LanSong's LSOAexPlayerView.setOnLanSongSDKTimeChangedListener:
 * the AE player's time and percent. The project passes a lambda; the name is the stand-in's.
 */
package com.lansosdk.box;

public interface OnLanSongSDKTimeChangedListener {
    void onLanSongSDKTimeChanged(long ptsUs, int percent);
}
