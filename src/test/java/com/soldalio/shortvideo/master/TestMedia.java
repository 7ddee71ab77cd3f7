/*
 * Makes real media files for tests by running ffmpeg and reads them back with ffprobe. It also
 * tells Robolectric's media shadows each file's duration and size, so the app's player and
 * metadata retriever see them. mediaStore() must run before the app looks up media: it registers
 * MediaStoreStandIn as the provider for the media authority and clears FileManager's cached lists.
 * Files go into Movies on external storage. Every external command goes through run, which fails
 * the test on a non-zero exit.
 */
package com.soldalio.shortvideo.master;

import android.media.MediaMetadataRetriever;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.mediastore.MediaStoreStandIn;
import com.soldalio.shortvideo.master.utils.FileManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Inputs a run makes itself with Debian's ffmpeg, the media library that lists them, and ffprobe for checking outputs. */
public final class TestMedia {
    private TestMedia() {
    }

    /**
     * Registers the media-library stand-in for MediaStore's authority, as the device's media provider, and drops the album
     * lists FileManager cached in an earlier test (the singleton outlives a test's app; each test has its own storage).
     */
    public static void mediaStore() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        FileManager.getInstance().release();
    }

    public static File dir() {
        // The folder is created on demand; every call returns the same folder.
        File dir = new File(Environment.getExternalStorageDirectory(), "Movies");
        dir.mkdirs();
        return dir;
    }

    /** A test-pattern clip, with a sine tone when audio is asked for. */
    public static File clip(String name, double seconds, int w, int h, boolean audio) {
        return clip(name, seconds, w, h, audio, 25);
    }

    /** The same at this many frames a second (a low rate makes a long clip fast). */
    public static File clip(String name, double seconds, int w, int h, boolean audio, int rate) {
        File out = new File(dir(), name);
        // -y overwrites an earlier file of the same name; with loglevel error, only errors appear
        // in the output.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=size=" + w + "x" + h + ":rate=" + rate + ":duration=" + seconds));
        // The tone is a second lavfi input of the same length, encoded as AAC.
        if (audio) cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-c:a", "aac"));
        // -shortest ends the output with the shorter of the inputs.
        cmd.addAll(Arrays.asList("-c:v", "libx264", "-pix_fmt", "yuv420p", "-shortest", out.getAbsolutePath()));
        run(cmd);
        return out;
    }

    /** A one-colour picture. */
    public static File picture(String name, int w, int h, String color) {
        File out = new File(dir(), name);
        // One frame of a solid colour; ffmpeg picks the image format from the file name's
        // extension.
        run(Arrays.asList("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "color=c=" + color + ":s=" + w + "x" + h,
                "-frames:v", "1", out.getAbsolutePath()));
        return out;
    }

    /** ffprobe's format and streams of a file. */
    public static JSONObject probe(File file) {
        return JSON.parseObject(run(Arrays.asList("ffprobe", "-v", "error", "-show_format", "-show_streams", "-of", "json",
                file.getAbsolutePath())));
    }

    /** What the device's media framework would know of a file (Robolectric's player and retriever): duration, frame size. */
    public static void deviceKnows(File file) {
        String path = file.getAbsolutePath();
        // ffprobe reports seconds as a decimal, which becomes rounded milliseconds: 2.04 becomes
        // 2040.
        long ms = Math.round(duration(file) * 1000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) ms, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        // Only the first stream is read; a width there marks a video stream, and a file without
        // one gets its duration alone.
        JSONObject v = probe(file).getJSONArray("streams").getJSONObject(0);
        if (v.containsKey("width")) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, v.getString("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, v.getString("height"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        }
    }

    public static double duration(File file) {
        return probe(file).getJSONObject("format").getDoubleValue("duration");
    }

    private static String run(List<String> cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // All output is read before waiting, so a process that fills its pipe cannot stall.
            // stderr is merged in, so a failure message carries the tool's errors.
            String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
            if (p.waitFor() != 0) throw new IllegalStateException(cmd + ": " + out);
            return out;
        } catch (Exception e) {
            // Any failure, including a non-zero exit, reaches the test as an
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
