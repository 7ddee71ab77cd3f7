/*
 * Stand-in for LanSong's LSOAsset (com.lansosdk.box): a media file added to a composition. The
 * facts come from /usr/bin/ffprobe (LSOTools.probe).
 */
package com.lansosdk.box;

public abstract class LSOAsset {
    final String path;
    final LSOTools.Probe info;

    LSOAsset(String path, boolean needVideo) throws Exception {
        this.path = path;
        this.info = LSOTools.probe(path);
        if (info == null || (needVideo && !info.hasVideo)) {
            throw new Exception("unreadable media: " + path);
        }
    }
}
