/*
 * Stand-in for LanSong's LSOAudioRecorder (com.lansosdk.box). The microphone is a device, so this
 * plain recorder only times the recording and writes a valid silent audio file of that length
 * (/usr/bin/ffmpeg, anullsrc) into the temp dir.
 */
package com.lansosdk.box;

import android.os.SystemClock;

import java.io.File;

public class LSOAudioRecorder {
    private long startMs = -1;
    private boolean released;

    public LSOAudioRecorder() {
    }

    public void start() throws Exception {
        if (released || startMs >= 0) throw new IllegalStateException("recorder released or already recording");
        startMs = SystemClock.elapsedRealtime();
    }

    /** The recorded file, or null when not recording or the file cannot be written. */
    public String stop() {
        if (startMs < 0) return null;
        long ms = Math.max(100, SystemClock.elapsedRealtime() - startMs);
        startMs = -1;
        try {
            File out = File.createTempFile("lso_record_", ".m4a");
            if (LSOTools.ffmpeg("-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono", "-t", LSOTools.sec(ms * 1000),
                    "-c:a", "aac", "-b:a", "64k", out.getPath())) {
                return out.getAbsolutePath();
            }
            out.delete();
        } catch (Exception e) {
            // fall through
        }
        return null;
    }

    public boolean isRecording() {
        return startMs >= 0;
    }

    public void release() {
        startMs = -1;
        released = true;
    }
}
