/*
 * Stand-in for LanSong's AudioEditor (com.lansosdk.videoeditor): audio conversion with /usr/bin/ffmpeg.
 */
package com.lansosdk.videoeditor;

import com.lansosdk.box.LSOTools;

import java.io.File;

public class AudioEditor {

    public AudioEditor() {
    }

    /** The audio of srcPath as 16 kHz mono 16-bit WAV (what XunFei speech recognition takes), or null. */
    public String executeConvertToXunFeiAudio(String srcPath) {
        LSOTools.Probe p = LSOTools.probe(srcPath);
        if (p == null || !p.hasAudio) return null;
        try {
            File out = File.createTempFile("lso_xunfei_", ".wav");
            if (LSOTools.ffmpeg("-i", srcPath, "-vn", "-ac", "1", "-ar", "16000", "-c:a", "pcm_s16le", out.getPath())) {
                return out.getAbsolutePath();
            }
            out.delete();
        } catch (Exception e) {
            // fall through
        }
        return null;
    }
}
