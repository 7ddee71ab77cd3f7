/*
 * Stand-in for LanSong's LSOLayerPosition (com.lansosdk.box): the nine places a layer can be put
 * (row by row, three a row; LSOLayer.setPosition relies on this order).
 */
package com.lansosdk.box;

public enum LSOLayerPosition {
    LEFT_TOP, TOP, RIGHT_TOP,
    LEFT, CENTER, RIGHT,
    LEFT_BOTTOM, BOTTOM, RIGHT_BOTTOM
}
