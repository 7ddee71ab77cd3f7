/*
 * Stand-in for LanSong's LSOAexImage (com.lansosdk.aex): one image slot of an AE template and the
 * picture or video the user put in it. Video facts and thumbnails come from /usr/bin/ffprobe and
 * /usr/bin/ffmpeg.
 */
package com.lansosdk.aex;

import android.graphics.Bitmap;

import com.lansosdk.box.LSOTools;
import com.lansosdk.box.OnLanSongSDKThumbnailBitmapListener;

public class LSOAexImage {
    public int index;
    public String imageId;
    /** Slot length in seconds. */
    public float durationS;

    private String path;
    private LSOAexOption option;
    private Boolean video;

    /** Stand-in glue: made by LSOAexModule. */
    public LSOAexImage(int index, String imageId, float durationS) {
        this.index = index;
        this.imageId = imageId;
        this.durationS = durationS;
    }

    /** Puts a file in the slot (null empties it); option may be null. */
    public void updatePath(String path, LSOAexOption option) {
        if (path == null || !path.equals(this.path)) video = null;
        this.path = path;
        this.option = option;
    }

    public String getUpdatePath() {
        return path;
    }

    /** Stand-in glue for the export: where the slot's video starts. */
    public long getCutStartUs() {
        return option != null ? Math.max(0, option.startTimeUs) : 0;
    }

    public boolean isVideo() {
        if (path == null) return false;
        if (video == null) {
            LSOTools.Probe p = LSOTools.probe(path);
            video = p != null && p.hasVideo && !p.isImage && p.durationUs > 0;
        }
        return video;
    }

    /** count frames spread over the whole video, handed back one by one on the main thread. */
    public void getVideoThumbnailAsync(final int count, final OnLanSongSDKThumbnailBitmapListener listener) {
        final String src = path;
        new Thread(() -> {
            LSOTools.Probe p = LSOTools.probe(src);
            boolean ok = p != null && p.hasVideo;
            for (int i = 0; ok && i < count; i++) {
                final Bitmap b = LSOTools.frame(src, p.durationUs * i / Math.max(1, count), 120, true);
                if (b != null) LSOTools.post(() -> listener.onThumbnailBitmap(b));
            }
            final boolean done = ok;
            LSOTools.post(() -> listener.onCompleted(done));
        }, "lso-aex-thumbs").start();
    }
}
