/*
 * Stand-in for LanSong's LSOAexPlayerView (com.lansosdk.videoeditor), written from the project's
 * calls. The SDK renders After Effects templates on the GPU; this stand-in draws no frames. It plays
 * an LSOAexModule by advancing a clock on the main thread every 40 ms (time, slot-changed and
 * completed listeners); slot k plays after the slots before it, for its durationS. startExport runs
 * /usr/bin/ffmpeg on a worker thread (LSOTools.aexCommand): the slot media in order, each for its
 * slot time, over the template's music, scaled/padded to w x h into an mp4 in the cache dir.
 * The template's background video and MV are kept on the module, not drawn.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.box.LSOAexModule;
import com.lansosdk.box.LSOTools;
import com.lansosdk.box.OnAexImageChangedListener;
import com.lansosdk.box.OnLanSongSDKCompressListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKPlayCompletedListener;
import com.lansosdk.box.OnLanSongSDKTimeChangedListener;

import java.io.File;
import java.util.List;

public class LSOAexPlayerView extends View {
    private static final long TICK_MS = 40;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LSOAexModule module;
    private int viewW, viewH, slot = -1;
    private long timeUs;
    private boolean running, playing, disableTouchAdjust;
    private Thread exportThread;

    private OnAexImageChangedListener imageChangedListener;
    private OnLanSongSDKTimeChangedListener timeChangedListener;
    private OnLanSongSDKPlayCompletedListener playCompletedListener;
    private OnLanSongSDKErrorListener errorListener;
    /** Kept only: the stand-in compresses no media, so it is never called. */
    private OnLanSongSDKCompressListener compressListener;
    private OnLanSongSDKExportProgressListener exportProgressListener;
    private OnLanSongSDKExportCompletedListener exportCompletedListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            long d = getDurationUs();
            timeUs = Math.min(d, timeUs + TICK_MS * 1000);
            report();
            if (timeUs < d) {
                handler.postDelayed(this, TICK_MS);
            } else {
                playing = false;
                if (playCompletedListener != null) playCompletedListener.onLanSongSDKPlayCompleted();
            }
        }
    };

    public LSOAexPlayerView(Context context) {
        super(context);
    }

    public LSOAexPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAexPlayerViewSizeAsync(int w, int h, final OnCompositionSizeReadyListener listener) {
        viewW = w;
        viewH = h;
        handler.post(() -> {
            if (listener != null) listener.onSizeReady();
        });
    }

    public boolean isLayoutValid() {
        return viewW > 0 && viewH > 0;
    }

    public void addAeModule(LSOAexModule module) throws Exception {
        if (module == null || module.getAexImageList().isEmpty()) throw new Exception("no AE template slots");
        this.module = module;
        running = true;
        timeUs = 0;
        slot = -1;
    }

    public void setDisableTouchAdjust(boolean disable) {
        disableTouchAdjust = disable;
    }

    // ------------------------------------------------------------------ playback

    public boolean isPlaying() {
        return playing;
    }

    public boolean isRunning() {
        return running;
    }

    public void startPreview() {
        if (module == null) return;
        if (timeUs >= getDurationUs()) timeUs = 0;
        playing = true;
        report();
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    public void resume() {
        if (running) startPreview();
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void release() {
        pause();
        running = false;
        module = null;
        if (exportThread != null) exportThread.interrupt();
        exportThread = null;
    }

    public void seekToTimeUs(long us) {
        timeUs = Math.max(0, Math.min(us, getDurationUs()));
        report();
    }

    public long getDurationUs() {
        return module != null ? module.getDurationUs() : 0;
    }

    /** Moves to the start of the image's slot. */
    public void seekToAexImage(LSOAexImage image) {
        if (module == null) return;
        long at = 0;
        for (LSOAexImage i : module.getAexImageList()) {
            if (i == image) {
                seekToTimeUs(at);
                return;
            }
            at += (long) (i.durationS * 1e6);
        }
    }

    private void report() {
        long d = getDurationUs();
        if (timeChangedListener != null) {
            timeChangedListener.onLanSongSDKTimeChanged(timeUs, d > 0 ? (int) (timeUs * 100 / d) : 0);
        }
        List<LSOAexImage> images = module != null ? module.getAexImageList() : null;
        if (images == null || images.isEmpty()) return;
        int now = images.size() - 1;
        long end = 0;
        for (int i = 0; i < images.size(); i++) {
            end += (long) (images.get(i).durationS * 1e6);
            if (timeUs < end) {
                now = i;
                break;
            }
        }
        if (now != slot) {
            slot = now;
            if (imageChangedListener != null) imageChangedListener.onAexImageChanged(now, images.get(now));
        }
    }

    // ------------------------------------------------------------------ export

    public void startExport(int w, int h) {
        File dir = new File(getContext().getCacheDir(), "lansosdk");
        dir.mkdirs();
        File out = new File(dir, "aex_" + System.currentTimeMillis() + ".mp4");
        long total = 0;
        List<String> cmd = null;
        if (module != null) {
            for (LSOAexImage i : module.getAexImageList()) total += (long) (i.durationS * 1e6);
            cmd = LSOTools.aexCommand(module, w, h);
        }
        if (exportThread != null) exportThread.interrupt();
        exportThread = LSOTools.exportAsync(cmd, out, total, exportProgressListener, exportCompletedListener, errorListener);
    }

    // ------------------------------------------------------------------ listeners

    public void setOnAexImageChangedListener(OnAexImageChangedListener l) {
        imageChangedListener = l;
    }

    public void setOnLanSongSDKTimeChangedListener(OnLanSongSDKTimeChangedListener l) {
        timeChangedListener = l;
    }

    public void setOnLanSongSDKPlayCompletedListener(OnLanSongSDKPlayCompletedListener l) {
        playCompletedListener = l;
    }

    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l) {
        errorListener = l;
    }

    public void setOnLanSongSDKCompressListener(OnLanSongSDKCompressListener l) {
        compressListener = l;
    }

    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener l) {
        exportProgressListener = l;
    }

    public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener l) {
        exportCompletedListener = l;
    }
}
