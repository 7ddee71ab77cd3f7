/*
 * Stand-in for LanSong's OnCompositionSizeReadyListener (com.lansosdk.videoeditor): called on the
 * main thread once a view has taken its composition size.
 */
package com.lansosdk.videoeditor;

public interface OnCompositionSizeReadyListener {
    void onSizeReady();
}
