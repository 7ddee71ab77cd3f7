/*
 * Stand-in for LanSong's OnLanSongSDKLayerTouchEventListener (com.lansosdk.box): touch gestures on a layer of the composition view.
 */
package com.lansosdk.box;

public interface OnLanSongSDKLayerTouchEventListener {
    void onLayerTouchDown(LSOLayer layer);

    void onLayerTouchMove(LSOLayer layer, float x, float y);

    void onLayerTouchScale(LSOLayer layer, float scaleX, float scaleY);

    void onLayerTouchRotate(LSOLayer layer, float rotate);

    void onLayerTouchRotate3D(LSOLayer layer, float rotateX, float rotateY, float rotateZ);

    void onLayerTouchUp();
}
