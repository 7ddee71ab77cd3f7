/*
 * Stand-in for LanSong's MediaInfo (com.lansosdk.videoeditor): media facts by /usr/bin/ffprobe.
 */
package com.lansosdk.videoeditor;

import android.util.Log;

import com.lansosdk.box.LSOTools;

public class MediaInfo {

    /** Logs the file's facts; false when it is no readable media file. */
    public static boolean checkFile(String path) {
        LSOTools.Probe p = LSOTools.probe(path);
        if (p == null) {
            Log.w("MediaInfo", "not a media file: " + path);
            return false;
        }
        Log.i("MediaInfo", path + ": " + p.width + "x" + p.height + ", " + p.durationUs + " us, " + p.fps
                + " fps, audio=" + p.hasAudio);
        return true;
    }
}
