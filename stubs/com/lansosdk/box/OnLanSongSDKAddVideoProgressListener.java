/*
 * Stand-in for LanSong's OnLanSongSDKAddVideoProgressListener (com.lansosdk.box): progress and result of adding clips or an MV layer (main thread).
 */
package com.lansosdk.box;

import java.util.List;

public interface OnLanSongSDKAddVideoProgressListener {
    void onAddVideoProgress(int percent, int current, int total);

    void onAddVideoCompleted(List<LSOLayer> layers, boolean success);
}
