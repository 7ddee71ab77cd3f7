/*
 * Stand-in for LanSong's LSOMVAsset (com.lansosdk.box): an MV effect made of a colour video and a
 * mask video. Throws when either file is not a readable video.
 */
package com.lansosdk.box;

public class LSOMVAsset {
    final String colorPath;
    final String maskPath;
    final LSOTools.Probe info;

    public LSOMVAsset(String colorPath, String maskPath) throws Exception {
        this.colorPath = colorPath;
        this.maskPath = maskPath;
        this.info = LSOTools.probe(colorPath);
        if (info == null || !info.hasVideo || LSOTools.probe(maskPath) == null) {
            throw new Exception("unreadable MV: " + colorPath + ", " + maskPath);
        }
    }
}
