/*
 * Stand-in for LanSong's LSOVideoAsset (com.lansosdk.box): a video file whose size, duration,
 * frame rate and audio track are read by /usr/bin/ffprobe. Throws when the file is no readable video.
 */
package com.lansosdk.box;

public class LSOVideoAsset extends LSOAsset {

    public LSOVideoAsset(String path) throws Exception {
        super(path, true);
        if (info.isImage || info.durationUs <= 0) {
            throw new Exception("not a video: " + path);
        }
    }

    public int getWidth() {
        return info.width;
    }

    public int getHeight() {
        return info.height;
    }
}
