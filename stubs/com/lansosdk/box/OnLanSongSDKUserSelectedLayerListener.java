/*
 * Stand-in for LanSong's OnLanSongSDKUserSelectedLayerListener (com.lansosdk.box): the layer a touch selected, or a touch that selected none.
 */
package com.lansosdk.box;

public interface OnLanSongSDKUserSelectedLayerListener {
    void onSelected(LSOLayer layer);

    void onCancel();
}
