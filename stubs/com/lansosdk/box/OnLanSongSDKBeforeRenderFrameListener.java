/*
 * Stand-in for LanSong's OnLanSongSDKBeforeRenderFrameListener (com.lansosdk.box): called with the composition time before each preview frame.
 */
package com.lansosdk.box;

public interface OnLanSongSDKBeforeRenderFrameListener {
    void onBeforeRenderFrame(long timeUs);
}
