/*
 * Stand-in for LanSong's LSOAexModule (com.lansosdk.box): an AE template with its image slots and
 * their replaced media. The real SDK reads After Effects JSON; this stand-in reads the plainest JSON
 * that lists the slots:
 *
 *   {"w":720, "h":1280, "fps":25, "duration":6.0,
 *    "images":[{"id":"image_0", "w":720, "h":1280, "start":0, "end":3}, ...]}
 *
 * w/h: template size in pixels; fps: optional; duration: seconds (default: the latest slot end);
 * images: the slots in play order, id plus start/end in seconds (the slot lasts end - start; w/h
 * optional). The background video and MV are kept, not drawn; the music is used by the export.
 */
package com.lansosdk.box;

import android.content.Context;

import com.lansosdk.aex.LSOAexImage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LSOAexModule {
    private final int width, height;
    private final long durationUs;
    private final List<LSOAexImage> images = new ArrayList<>();
    String bgVideo, mvColor, mvMask, music;

    public LSOAexModule(String aeJsonPath) throws Exception {
        JSONObject o = new JSONObject(new String(Files.readAllBytes(new File(aeJsonPath).toPath()), StandardCharsets.UTF_8));
        width = o.getInt("w");
        height = o.getInt("h");
        JSONArray a = o.optJSONArray("images");
        double end = 0;
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject s = a.getJSONObject(i);
            double from = s.optDouble("start", 0), to = s.getDouble("end");
            if (to <= from) throw new Exception("slot " + i + " ends before it starts");
            images.add(new LSOAexImage(i, s.optString("id", "image_" + i), (float) (to - from)));
            end = Math.max(end, to);
        }
        durationUs = (long) (o.optDouble("duration", end) * 1e6);
        if (width <= 0 || height <= 0 || durationUs <= 0) throw new Exception("bad template size or duration");
    }

    public void setBackGroundVideo(String path) {
        bgVideo = fileOrNull(path);
    }

    public void setMvVideo(String colorPath, String maskPath) {
        mvColor = fileOrNull(colorPath);
        mvMask = fileOrNull(maskPath);
    }

    public void addAudioPath(String path) {
        music = fileOrNull(path);
    }

    /** Checks the music on a worker thread and reports there. */
    public void prepareAsync(Context context, final OnAexJsonPrepareListener listener) {
        new Thread(() -> {
            if (music != null) {
                LSOTools.Probe p = LSOTools.probe(music);
                if (p == null || !p.hasAudio) music = null;
            }
            if (listener != null) {
                listener.onPrepared(!images.isEmpty(), images.isEmpty() ? "template has no image slot" : images.size() + " image slots");
            }
        }, "lso-aex-prepare").start();
    }

    public List<LSOAexImage> getAexImageList() {
        return images;
    }

    public long getDurationUs() {
        return durationUs;
    }

    public int getWith() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private static String fileOrNull(String path) {
        return path != null && new File(path).isFile() ? path : null;
    }
}
