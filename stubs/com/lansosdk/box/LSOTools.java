/*
 * Stand-in glue for the LanSong SDK stand-in (com.lansosdk). Not part of the SDK's API: only the
 * stand-in classes call it. It runs /usr/bin/ffprobe and /usr/bin/ffmpeg, builds layers for the
 * composition view and builds the ffmpeg command lines of the two exports.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lansosdk.aex.LSOAexImage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LSOTools {
    private static final String TAG = "LSOTools";
    private static final String FFMPEG = "/usr/bin/ffmpeg";
    private static final String FFPROBE = "/usr/bin/ffprobe";
    /** Frame rate of previews and exports. */
    public static final int FPS = 25;
    /** Side of the square timeline thumbnails. */
    static final int THUMB = 100;
    private static Handler main;

    private LSOTools() {
    }

    /** Media facts read by ffprobe. */
    public static final class Probe {
        public long durationUs;
        public int width, height;
        public float fps;
        public boolean hasVideo, hasAudio, isImage;
    }

    public static void post(Runnable r) {
        synchronized (LSOTools.class) {
            if (main == null) main = new Handler(Looper.getMainLooper());
        }
        main.post(r);
    }

    /** Facts of a media file, or null when ffprobe cannot read it. Width and height follow the display rotation. */
    public static Probe probe(String path) {
        if (path == null || !new File(path).isFile()) return null;
        List<String> lines = new ArrayList<>();
        if (exec(Arrays.asList(FFPROBE, "-v", "error", "-show_entries",
                "stream=codec_type,width,height,avg_frame_rate:stream_side_data=rotation:format=duration,format_name",
                "-of", "flat", path), lines) != 0) return null;
        Map<String, String> m = new HashMap<>();
        for (String l : lines) {
            int eq = l.indexOf('=');
            if (eq > 0) m.put(l.substring(0, eq), l.substring(eq + 1).replace("\"", ""));
        }
        Probe p = new Probe();
        for (int i = 0; m.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String s = "streams.stream." + i + ".";
            String type = m.get(s + "codec_type");
            if ("audio".equals(type)) p.hasAudio = true;
            if ("video".equals(type) && !p.hasVideo) {
                p.hasVideo = true;
                p.width = parseInt(m.get(s + "width"));
                p.height = parseInt(m.get(s + "height"));
                String[] fr = String.valueOf(m.get(s + "avg_frame_rate")).split("/");
                if (fr.length == 2 && parseInt(fr[1]) > 0) p.fps = parseInt(fr[0]) / (float) parseInt(fr[1]);
                if (Math.abs(parseInt(m.get(s + "side_data_list.side_data.0.rotation"))) % 180 == 90) {
                    int w = p.width;
                    p.width = p.height;
                    p.height = w;
                }
            }
        }
        String format = String.valueOf(m.get("format.format_name"));
        p.isImage = format.equals("image2") || format.endsWith("_pipe");
        try {
            p.durationUs = p.isImage ? 0 : (long) (Double.parseDouble(m.get("format.duration")) * 1e6);
        } catch (Exception e) {
            p.durationUs = 0;
        }
        return p.hasVideo || p.hasAudio ? p : null;
    }

    /** Runs ffmpeg with the given arguments and waits; true on success. */
    public static boolean ffmpeg(String... args) {
        List<String> cmd = new ArrayList<>(Arrays.asList(FFMPEG, "-v", "error", "-y", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        List<String> out = new ArrayList<>();
        int rc = exec(cmd, out);
        if (rc != 0) Log.w(TAG, "ffmpeg failed (" + rc + "): " + out);
        return rc == 0;
    }

    /** One frame at atUs, scaled to size px wide (square-cropped when square), or null. */
    public static Bitmap frame(String path, long atUs, int size, boolean square) {
        File tmp = null;
        try {
            tmp = File.createTempFile("lso_frame", ".jpg");
            String vf = square ? "scale=" + size + ":" + size + ":force_original_aspect_ratio=increase,crop=" + size + ":" + size
                    : "scale=" + size + ":-2";
            if (!ffmpeg("-ss", sec(Math.max(0, atUs)), "-i", path, "-frames:v", "1", "-vf", vf, "-q:v", "3", tmp.getPath())) {
                return null;
            }
            return decode(tmp.getPath());
        } catch (IOException e) {
            return null;
        } finally {
            if (tmp != null) tmp.delete();
        }
    }

    /** A picture file as a Bitmap (read as bytes, so no file descriptor is handed to the decoder), or null. */
    public static Bitmap decode(String path) {
        try {
            byte[] b = Files.readAllBytes(new File(path).toPath());
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        } catch (Exception e) {
            return null;
        }
    }

    /** Runs an export command on a worker thread; listeners are called on the main thread. Interrupt the thread to cancel. */
    public static Thread exportAsync(final List<String> cmd, final File out, final long totalUs,
                                     final OnLanSongSDKExportProgressListener progress,
                                     final OnLanSongSDKExportCompletedListener completed,
                                     final OnLanSongSDKErrorListener error) {
        Thread t = new Thread(() -> {
            boolean ok = false;
            if (cmd != null) {
                List<String> full = new ArrayList<>(Arrays.asList(FFMPEG, "-v", "error", "-y", "-nostdin", "-nostats", "-progress", "pipe:1"));
                full.addAll(cmd);
                full.add(out.getPath());
                List<String> log = new ArrayList<>();
                ok = run(full, log, line -> {
                    if (line.startsWith("out_time_us=") && progress != null && totalUs > 0) {
                        long us = parseLong(line.substring(12));
                        int pct = (int) Math.max(0, Math.min(100, us * 100 / totalUs));
                        post(() -> progress.onLanSongSDKExportProgress(us, pct));
                    }
                }) == 0;
                if (!ok) Log.w(TAG, "export failed: " + log);
            }
            if (Thread.currentThread().isInterrupted()) {
                out.delete();
                return;
            }
            if (!ok) out.delete();
            final boolean success = ok;
            post(() -> {
                if (!success && error != null) error.onLanSongSDKError(-1);
                if (completed != null) completed.onLanSongSDKExportCompleted(out.getAbsolutePath());
            });
        }, "lso-export");
        t.start();
        return t;
    }

    // ---------------------------------------------------------------- layers for the composition view

    /** A clip of the concat track: an LSOConcatVideoLayer for a video, a plain LSOLayer for a picture. */
    public static LSOLayer concatLayer(LSOAsset asset, int compW, int compH, Runnable onChange) {
        LSOLayer l = asset instanceof LSOVideoAsset ? new LSOConcatVideoLayer() : new LSOLayer(LSOLayer.CONCAT_IMAGE);
        l.path = asset.path;
        l.hasAudio = asset.info.hasAudio;
        l.mediaUs = asset.info.isImage ? LSOLayer.IMAGE_US : asset.info.durationUs;
        l.cutEndUs = l.mediaUs;
        l.fit(asset.info.width, asset.info.height, compW, compH);
        l.onChange = onChange;
        return l;
    }

    public static LSOBitmapLayer bitmapLayer(Bitmap bmp, long startUs, long durationUs, int compW, int compH) {
        LSOBitmapLayer l = new LSOBitmapLayer(bmp);
        l.startUs = startUs;
        l.displayUs = Math.max(0, durationUs);
        l.size(bmp.getWidth(), bmp.getHeight(), compW, compH);
        return l;
    }

    public static LSOBitmapListLayer bitmapListLayer(Map<Long, Bitmap> bitmaps, LSOLayer from, int compW, int compH) {
        LSOBitmapListLayer l = new LSOBitmapListLayer(bitmaps);
        l.startUs = from.getStartTimeOfComp();
        l.displayUs = from.getDisplayDurationUs();
        int w = 1, h = 1;
        for (Bitmap b : l.bitmaps.values()) {
            w = Math.max(w, b.getWidth());
            h = Math.max(h, b.getHeight());
        }
        l.size(w, h, compW, compH);
        l.setPosition(LSOLayerPosition.BOTTOM);
        return l;
    }

    public static LSOMVLayer mvLayer(LSOMVAsset asset, long startUs, int compW, int compH) {
        LSOMVLayer l = new LSOMVLayer(asset);
        l.startUs = startUs;
        l.mediaUs = asset.info.durationUs;
        l.cutEndUs = l.mediaUs;
        l.fit(asset.info.width, asset.info.height, compW, compH);
        return l;
    }

    /** An audio layer, or null when the file has no readable audio. */
    public static LSOAudioLayer audioLayer(String path, long startUs) {
        Probe p = probe(path);
        return p == null || !p.hasAudio || p.durationUs <= 0 ? null : new LSOAudioLayer(path, p.durationUs, startUs);
    }

    /** The first touch-enabled layer of the list whose box holds (x, y) at timeUs; concat clips count only while shown. */
    public static LSOLayer layerAt(List<LSOLayer> topFirst, float x, float y, long timeUs) {
        for (LSOLayer l : topFirst) {
            if (!l.touchEnable || timeUs < l.startUs || timeUs > l.startUs + l.getDisplayDurationUs()) continue;
            if (Math.abs(x - l.posX) <= l.scaleW / 2 && Math.abs(y - l.posY) <= l.scaleH / 2) return l;
        }
        return null;
    }

    // ---------------------------------------------------------------- export command lines

    /**
     * ffmpeg arguments (without the output path) drawing the composition at its own size, then
     * scaled and padded to w x h; null when there is nothing to export.
     */
    public static List<String> compositionCommand(List<LSOLayer> clips, List<LSOLayer> overlays, List<LSOAudioLayer> audios,
                                                  LSOLayer background, int bgColor, int compW, int compH,
                                                  int w, int h, long totalUs, File dir) {
        if (clips.isEmpty() || totalUs <= 0) return null;
        int cw = even(compW), ch = even(compH);
        String total = sec(totalUs);
        List<String> in = new ArrayList<>();
        StringBuilder g = new StringBuilder();
        StringBuilder vcat = new StringBuilder(), acat = new StringBuilder();
        for (int i = 0; i < clips.size(); i++) {
            LSOLayer c = clips.get(i);
            String d = sec(c.getDisplayDurationUs());
            int k = count(in);
            boolean video = c.kind == LSOLayer.CONCAT_VIDEO;
            if (video) {
                in.addAll(Arrays.asList("-ss", sec(c.cutStartUs), "-t", sec(c.cutEndUs - c.cutStartUs), "-i", c.path));
            } else {
                in.addAll(Arrays.asList("-loop", "1", "-framerate", "" + FPS, "-t", d, "-i", c.path));
            }
            List<String> f = new ArrayList<>();
            if (video && c.reverse) f.add("reverse");
            f.add(video ? "setpts=(PTS-STARTPTS)/" + num(c.speed) : "setpts=PTS-STARTPTS");
            int r = ((Math.round(c.rotation) % 360) + 360) % 360;
            if (r == 90) f.add("transpose=1");
            if (r == 270) f.add("transpose=2");
            if (r == 180 || c.mirrorX) f.add("hflip");
            if (r == 180 || c.mirrorY) f.add("vflip");
            boolean swap = r == 90 || r == 270;
            float sw = Math.max(2f, swap ? c.scaleH : c.scaleW), sh = Math.max(2f, swap ? c.scaleW : c.scaleH);
            float fit = Math.min(1f, Math.min(cw / sw, ch / sh));
            int bw = Math.min(cw, even(Math.round(sw * fit))), bh = Math.min(ch, even(Math.round(sh * fit)));
            f.add("scale=" + bw + ":" + bh);
            f.add("setsar=1");
            f.add("format=rgba");
            if (c.opacity < 1f) f.add("colorchannelmixer=aa=" + num(Math.max(0f, c.opacity)));
            if (r % 90 != 0) f.add("rotate=" + r + "*PI/180:c=none");
            int x = Math.max(0, Math.min(cw - bw, Math.round(c.posX - bw / 2f)));
            int y = Math.max(0, Math.min(ch - bh, Math.round(c.posY - bh / 2f)));
            f.add("pad=" + cw + ":" + ch + ":" + x + ":" + y + ":color=black@0");
            f.add("fps=" + FPS);
            f.add("tpad=stop_mode=clone:stop_duration=" + d);
            f.add("trim=duration=" + d);
            f.add("setpts=PTS-STARTPTS");
            g.append('[').append(k).append(":v]").append(String.join(",", f)).append("[v").append(i).append("];");
            if (video && c.hasAudio) {
                g.append('[').append(k).append(":a]").append(c.reverse ? "areverse," : "").append(atempo(c.speed))
                        .append("volume=").append(num(c.volume)).append(",").append(AFMT).append(",apad,atrim=duration=").append(d);
            } else {
                g.append("anullsrc=r=44100:cl=stereo,").append(AFMT).append(",atrim=duration=").append(d);
            }
            g.append(",asetpts=PTS-STARTPTS[a").append(i).append("];");
            vcat.append("[v").append(i).append(']');
            acat.append("[a").append(i).append(']');
        }
        g.append(vcat).append("concat=n=").append(clips.size()).append(":v=1:a=0[cv];");
        g.append(acat).append("concat=n=").append(clips.size()).append(":v=0:a=1[ca];");
        if (background != null && background.bitmap != null) {
            int k = count(in);
            in.addAll(Arrays.asList("-loop", "1", "-framerate", "" + FPS, "-t", total, "-i", png(background.bitmap, dir)));
            g.append('[').append(k).append(":v]scale=").append(cw).append(':').append(ch).append(",setsar=1,format=rgba[bg];");
        } else {
            g.append(String.format(Locale.US, "color=c=0x%06X:s=%dx%d:r=%d:d=%s,format=rgba[bg];",
                    bgColor & 0xFFFFFF, cw, ch, FPS, total));
        }
        g.append("[bg][cv]overlay=0:0:shortest=1[m0];");
        int m = 0;
        for (LSOLayer o : overlays) {
            if (o instanceof LSOBitmapListLayer) {
                List<Map.Entry<Long, Bitmap>> e = new ArrayList<>(((LSOBitmapListLayer) o).bitmaps.entrySet());
                long end = o.startUs + o.getDisplayDurationUs();
                for (int j = 0; j < e.size(); j++) {
                    long s = o.startUs + e.get(j).getKey();
                    long t = j + 1 < e.size() ? o.startUs + e.get(j + 1).getKey() : end;
                    m = overlay(in, g, m, o, e.get(j).getValue(), s, Math.min(t, end), total, dir);
                }
            } else if (o.bitmap != null) {
                m = overlay(in, g, m, o, o.bitmap, o.startUs, o.startUs + o.getDisplayDurationUs(), total, dir);
            }
        }
        g.append("[m").append(m).append(']').append(fitTo(w, h)).append("[vout];");
        StringBuilder mix = new StringBuilder("[ca]");
        int na = 0;
        for (LSOAudioLayer a : audios) {
            int k = count(in);
            if (a.looping) in.addAll(Arrays.asList("-stream_loop", "-1"));
            in.addAll(Arrays.asList("-i", a.path));
            long delayMs = Math.max(0, a.startUs / 1000);
            g.append('[').append(k).append(":a]atrim=start=").append(sec(a.cutStartUs)).append(":duration=").append(sec(a.getDisplayDurationUs()))
                    .append(",asetpts=PTS-STARTPTS,volume=").append(num(a.volume)).append(',').append(AFMT)
                    .append(",adelay=delays=").append(delayMs).append(":all=1[x").append(na).append("];");
            mix.append("[x").append(na++).append(']');
        }
        if (na > 0) {
            g.append(mix).append("amix=inputs=").append(na + 1).append(":duration=first:dropout_transition=0:normalize=0[aout]");
        } else {
            g.append("[ca]anull[aout]");
        }
        in.addAll(Arrays.asList("-filter_complex", g.toString()));
        in.addAll(output(total));
        return in;
    }

    /**
     * ffmpeg arguments (without the output path) for an AE template: the slot media in order, each
     * for its slot time (a missing one is black), scaled and padded to w x h, over the template's music.
     */
    public static List<String> aexCommand(LSOAexModule module, int w, int h) {
        List<LSOAexImage> slots = module.getAexImageList();
        if (slots.isEmpty()) return null;
        int ow = even(w), oh = even(h);
        long totalUs = 0;
        List<String> in = new ArrayList<>();
        StringBuilder g = new StringBuilder(), cat = new StringBuilder();
        for (int i = 0; i < slots.size(); i++) {
            LSOAexImage img = slots.get(i);
            long dUs = (long) (img.durationS * 1e6);
            totalUs += dUs;
            String d = sec(dUs), p = img.getUpdatePath();
            int k = count(in);
            if (p == null || !new File(p).isFile()) {
                in.addAll(Arrays.asList("-f", "lavfi", "-t", d, "-i", "color=c=black:s=" + ow + "x" + oh + ":r=" + FPS));
            } else if (img.isVideo()) {
                in.addAll(Arrays.asList("-ss", sec(img.getCutStartUs()), "-t", d, "-i", p));
            } else {
                in.addAll(Arrays.asList("-loop", "1", "-framerate", "" + FPS, "-t", d, "-i", p));
            }
            g.append('[').append(k).append(":v]setpts=PTS-STARTPTS,").append(fitTo(ow, oh)).append(",fps=").append(FPS)
                    .append(",tpad=stop_mode=clone:stop_duration=").append(d).append(",trim=duration=").append(d)
                    .append(",setpts=PTS-STARTPTS[v").append(i).append("];");
            cat.append("[v").append(i).append(']');
        }
        String total = sec(totalUs);
        g.append(cat).append("concat=n=").append(slots.size()).append(":v=1:a=0[vout];");
        if (module.music != null) {
            int k = count(in);
            in.addAll(Arrays.asList("-stream_loop", "-1", "-i", module.music));
            g.append('[').append(k).append(":a]atrim=duration=").append(total).append(",asetpts=PTS-STARTPTS,").append(AFMT).append("[aout]");
        } else {
            g.append("anullsrc=r=44100:cl=stereo,").append(AFMT).append(",atrim=duration=").append(total).append("[aout]");
        }
        in.addAll(Arrays.asList("-filter_complex", g.toString()));
        in.addAll(output(total));
        return in;
    }

    // ---------------------------------------------------------------- internals

    private static final String AFMT = "aresample=44100,aformat=sample_fmts=fltp:channel_layouts=stereo";

    private static int overlay(List<String> in, StringBuilder g, int m, LSOLayer o, Bitmap bmp, long fromUs, long toUs,
                               String total, File dir) {
        if (toUs <= fromUs || bmp == null || bmp.isRecycled()) return m;
        int k = count(in);
        in.addAll(Arrays.asList("-loop", "1", "-framerate", "" + FPS, "-t", total, "-i", png(bmp, dir)));
        float fx = o.layerW > 0 ? o.scaleW / o.layerW : 1f, fy = o.layerH > 0 ? o.scaleH / o.layerH : 1f;
        List<String> f = new ArrayList<>();
        f.add("scale=" + Math.max(1, Math.round(bmp.getWidth() * fx)) + ":" + Math.max(1, Math.round(bmp.getHeight() * fy)));
        f.add("format=rgba");
        if (o.opacity < 1f) f.add("colorchannelmixer=aa=" + num(Math.max(0f, o.opacity)));
        if (o.mirrorX) f.add("hflip");
        if (o.mirrorY) f.add("vflip");
        int r = ((Math.round(o.rotation) % 360) + 360) % 360;
        if (r != 0) f.add("rotate=" + r + "*PI/180:ow=rotw(" + r + "*PI/180):oh=roth(" + r + "*PI/180):c=none");
        g.append('[').append(k).append(":v]").append(String.join(",", f)).append("[o").append(m).append("];");
        g.append("[m").append(m).append("][o").append(m).append("]overlay=x=").append(num(o.posX)).append("-w/2:y=")
                .append(num(o.posY)).append("-h/2:enable='between(t,").append(sec(fromUs)).append(',').append(sec(toUs))
                .append(")'[m").append(m + 1).append("];");
        return m + 1;
    }

    private static String fitTo(int w, int h) {
        w = even(w);
        h = even(h);
        return "scale=" + w + ":" + h + ":force_original_aspect_ratio=decrease,pad=" + w + ":" + h
                + ":(ow-iw)/2:(oh-ih)/2:color=black,setsar=1,format=yuv420p";
    }

    private static List<String> output(String total) {
        return Arrays.asList("-map", "[vout]", "-map", "[aout]", "-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p",
                "-r", "" + FPS, "-c:a", "aac", "-b:a", "128k", "-t", total, "-movflags", "+faststart");
    }

    private static String atempo(float speed) {
        StringBuilder b = new StringBuilder();
        double s = speed;
        while (s < 0.5) {
            b.append("atempo=0.5,");
            s /= 0.5;
        }
        if (Math.abs(s - 1) > 1e-3) b.append("atempo=").append(num((float) s)).append(',');
        return b.toString();
    }

    private static String png(Bitmap bmp, File dir) {
        File f = new File(dir, "layer_" + System.nanoTime() + ".png");
        try (OutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        } catch (IOException e) {
            Log.w(TAG, "cannot write " + f, e);
        }
        return f.getPath();
    }

    private static int count(List<String> in) {
        int n = 0;
        for (String s : in) if (s.equals("-i")) n++;
        return n;
    }

    interface LineSink {
        void line(String s);
    }

    private static int exec(List<String> cmd, List<String> out) {
        return run(cmd, out, null);
    }

    private static int run(List<String> cmd, List<String> out, LineSink sink) {
        Process p = null;
        try {
            p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (Thread.currentThread().isInterrupted()) {
                        p.destroy();
                        return -2;
                    }
                    if (sink != null) sink.line(line);
                    if (!line.contains("=") || sink == null) out.add(line);
                }
            }
            return p.waitFor();
        } catch (IOException e) {
            out.add(e.toString());
            return -1;
        } catch (InterruptedException e) {
            p.destroy();
            Thread.currentThread().interrupt();
            return -2;
        }
    }

    static int even(int v) {
        return Math.max(2, v & ~1);
    }

    static String sec(long us) {
        return String.format(Locale.US, "%.3f", us / 1e6);
    }

    private static String num(float v) {
        return String.format(Locale.US, "%.4f", v);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
