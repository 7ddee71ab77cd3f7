/*
 * Stand-in for LanSong's LSOMVLayer (com.lansosdk.box): an MV effect (colour + mask video) over the
 * composition for its time. Kept with its times, not drawn by the export.
 */
package com.lansosdk.box;

public class LSOMVLayer extends LSOLayer {
    final String maskPath;

    LSOMVLayer(LSOMVAsset asset) {
        super(MV);
        path = asset.colorPath;
        maskPath = asset.maskPath;
    }
}
