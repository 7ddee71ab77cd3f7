/*
 * Stand-in for LanSong's LSOBitmapAsset (com.lansosdk.box): a picture file added as a clip.
 * Throws when /usr/bin/ffprobe cannot read it as a picture.
 */
package com.lansosdk.box;

public class LSOBitmapAsset extends LSOAsset {

    public LSOBitmapAsset(String path) throws Exception {
        super(path, true);
        if (!info.isImage) {
            throw new Exception("not a picture: " + path);
        }
    }
}
