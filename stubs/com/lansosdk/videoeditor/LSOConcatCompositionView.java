/*
 * Stand-in for LanSong's LSOConcatCompositionView (com.lansosdk.videoeditor), written from the
 * project's calls. The SDK is a GPU renderer; this stand-in draws no frames. It keeps the
 * composition for real: concat clips laid end to end (each starts where the previous one's display
 * duration ends, and the composition lasts their sum), picture/subtitle/MV overlays, audio layers,
 * background colour or picture. Preview advances the composition clock on the main thread every
 * 40 ms and calls the frame, progress, duration-changed and completed listeners; a touch selects
 * the layer under the point and drags it.
 * startExport runs /usr/bin/ffmpeg on a worker thread (LSOTools.compositionCommand): the clips in
 * order with their cut range, speed, reverse, rotation, mirror, opacity, size and position over the
 * background; picture and subtitle layers overlaid at their positions for their times; audio layers
 * mixed at their start times and volumes; scaled/padded to w x h into an mp4 in the cache dir.
 * Not drawn (kept on the layers only): filters, beauty, effects, MV layers, transitions, animations.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lansosdk.box.LSOAsset;
import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOBitmapLayer;
import com.lansosdk.box.LSOBitmapListLayer;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOMVAsset;
import com.lansosdk.box.LSOMVLayer;
import com.lansosdk.box.LSOTools;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.box.OnLanSongSDKBeforeRenderFrameListener;
import com.lansosdk.box.OnLanSongSDKCompDurationChangedListener;
import com.lansosdk.box.OnLanSongSDKErrorListener;
import com.lansosdk.box.OnLanSongSDKExportCompletedListener;
import com.lansosdk.box.OnLanSongSDKExportProgressListener;
import com.lansosdk.box.OnLanSongSDKLayerTouchEventListener;
import com.lansosdk.box.OnLanSongSDKPlayCompletedListener;
import com.lansosdk.box.OnLanSongSDKPlayProgressListener;
import com.lansosdk.box.OnLanSongSDKUserSelectedLayerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LSOConcatCompositionView extends View {
    private static final long TICK_MS = 40;

    public interface onViewAvailable {
        void viewAvailable(LSOConcatCompositionView view);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private int compW, compH;
    private final List<LSOLayer> clips = new ArrayList<>();
    /** Overlays in drawing order (last on top): pictures, subtitles, MV layers. */
    private final List<LSOLayer> overlays = new ArrayList<>();
    private final List<LSOAudioLayer> audios = new ArrayList<>();
    private LSOLayer background;
    private int backgroundColor = Color.BLACK;
    private long timeUs, durationUs;
    private boolean running, playing, looping, touchEnable = true;
    private Thread exportThread;
    private LSOLayer touched;
    private float lastX, lastY;

    private OnLanSongSDKCompDurationChangedListener durationChangedListener;
    private OnLanSongSDKBeforeRenderFrameListener beforeRenderFrameListener;
    private OnLanSongSDKErrorListener errorListener;
    private OnLanSongSDKPlayProgressListener playProgressListener;
    private OnLanSongSDKPlayCompletedListener playCompletedListener;
    private OnLanSongSDKExportProgressListener exportProgressListener;
    private OnLanSongSDKExportCompletedListener exportCompletedListener;
    private OnLanSongSDKUserSelectedLayerListener userSelectedLayerListener;
    private OnLanSongSDKLayerTouchEventListener layerTouchEventListener;

    private final Runnable relayout = this::relayout;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!playing) return;
            relayout();
            long next = timeUs + TICK_MS * 1000;
            if (next < durationUs) {
                timeUs = next;
                frame(true);
                handler.postDelayed(this, TICK_MS);
                return;
            }
            timeUs = durationUs;
            frame(true);
            playing = looping;
            if (playCompletedListener != null) playCompletedListener.onLanSongSDKPlayCompleted();
            if (looping && timeUs >= durationUs) timeUs = 0;
            if (playing) schedule();
        }
    };

    public LSOConcatCompositionView(Context context) {
        super(context);
    }

    public LSOConcatCompositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // ------------------------------------------------------------------ preview

    public boolean isPlaying() {
        return playing;
    }

    public boolean isRunning() {
        return running;
    }

    public void startPreview() {
        startPreview(false);
    }

    /** Starts the preview; with pauseAfterFirstFrame it shows the current frame and stays paused. */
    public void startPreview(boolean pauseAfterFirstFrame) {
        running = true;
        relayout();
        frame(false);
        playing = !pauseAfterFirstFrame;
        if (playing) schedule();
    }

    public void resume() {
        if (!running) return;
        playing = true;
        schedule();
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public void release() {
        pause();
        running = false;
        clips.clear();
        overlays.clear();
        audios.clear();
        background = null;
        timeUs = durationUs = 0;
    }

    /** Cancels a running export; its listeners are not called. */
    public void cancel() {
        if (exportThread != null) exportThread.interrupt();
        exportThread = null;
    }

    public void seekToTimeUs(long us) {
        relayout();
        timeUs = Math.max(0, Math.min(us, durationUs));
        frame(false);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setAllLayerTouchEnable(boolean enable) {
        touchEnable = enable;
    }

    private void schedule() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, TICK_MS);
    }

    private void frame(boolean progress) {
        if (beforeRenderFrameListener != null) beforeRenderFrameListener.onBeforeRenderFrame(timeUs);
        if (progress && playProgressListener != null) {
            playProgressListener.onLanSongSDKPlayProgress(timeUs, durationUs > 0 ? (int) (timeUs * 100 / durationUs) : 0);
        }
    }

    /** Lays the clips end to end; a changed total is reported on the main thread. */
    private void relayout() {
        long t = 0;
        for (LSOLayer l : clips) {
            l.setStartTimeOfComp(t);
            t += l.getDisplayDurationUs();
        }
        if (t != durationUs) {
            durationUs = t;
            timeUs = Math.min(timeUs, t);
            final long d = t;
            handler.post(() -> {
                if (durationChangedListener != null) durationChangedListener.onLanSongSDKDurationChanged(d);
            });
        }
    }

    // ------------------------------------------------------------------ size and time

    public void setCompositionSizeAsync(int w, int h, final OnCompositionSizeReadyListener listener) {
        compW = w;
        compH = h;
        handler.post(() -> {
            if (listener != null) listener.onSizeReady();
        });
    }

    public int getCompWidth() {
        return compW;
    }

    public int getCompHeight() {
        return compH;
    }

    public long getCurrentTimeUs() {
        return timeUs;
    }

    public long getDurationUs() {
        relayout();
        return durationUs;
    }

    public void updateDurationUi() {
        relayout();
    }

    // ------------------------------------------------------------------ export

    public void startExport(int w, int h) {
        relayout();
        File dir = new File(getContext().getCacheDir(), "lansosdk");
        dir.mkdirs();
        File out = new File(dir, "export_" + System.currentTimeMillis() + ".mp4");
        List<LSOLayer> drawn = new ArrayList<>();
        for (LSOLayer l : overlays) if (!(l instanceof LSOMVLayer)) drawn.add(l);
        List<String> cmd = LSOTools.compositionCommand(clips, drawn, audios, background, backgroundColor,
                compW, compH, w, h, durationUs, dir);
        cancel();
        exportThread = LSOTools.exportAsync(cmd, out, durationUs, exportProgressListener, exportCompletedListener, errorListener);
    }

    // ------------------------------------------------------------------ listeners

    public void setOnLanSongSDKCompDurationChangedListener(OnLanSongSDKCompDurationChangedListener l) {
        durationChangedListener = l;
    }

    public void setOnLanSongSDKBeforeRenderFrameListener(OnLanSongSDKBeforeRenderFrameListener l) {
        beforeRenderFrameListener = l;
    }

    public void setOnLanSongSDKErrorListener(OnLanSongSDKErrorListener l) {
        errorListener = l;
    }

    public void setOnLanSongSDKPlayProgressListener(OnLanSongSDKPlayProgressListener l) {
        playProgressListener = l;
    }

    public void setOnLanSongSDKPlayCompletedListener(OnLanSongSDKPlayCompletedListener l) {
        playCompletedListener = l;
    }

    public void setOnLanSongSDKExportProgressListener(OnLanSongSDKExportProgressListener l) {
        exportProgressListener = l;
    }

    public void setOnLanSongSDKExportCompletedListener(OnLanSongSDKExportCompletedListener l) {
        exportCompletedListener = l;
    }

    public void setOnLanSongSDKUserSelectedLayerListener(OnLanSongSDKUserSelectedLayerListener l) {
        userSelectedLayerListener = l;
    }

    public void setOnLanSongSDKLayerTouchEventListener(OnLanSongSDKLayerTouchEventListener l) {
        layerTouchEventListener = l;
    }

    /** The view draws on no surface of its own, so it is available at once: the listener is called on the main thread. */
    public void setOnViewAvailable(final onViewAvailable l) {
        handler.post(() -> {
            if (l != null) l.viewAvailable(this);
        });
    }

    // ------------------------------------------------------------------ layers

    public void addConcatLayerListAsync(List<LSOAsset> assets, final OnLanSongSDKAddVideoProgressListener listener) {
        final List<LSOLayer> added = new ArrayList<>();
        for (LSOAsset a : assets) added.add(LSOTools.concatLayer(a, compW, compH, relayout));
        clips.addAll(added);
        handler.post(() -> {
            if (listener != null) {
                for (int i = 0; i < added.size(); i++) {
                    listener.onAddVideoProgress((i + 1) * 100 / added.size(), i + 1, added.size());
                }
                listener.onAddVideoCompleted(added, true);
            }
            relayout();
        });
    }

    /** Puts a new clip from asset in the place of old. */
    public void replaceConcatLayerListAsync(LSOAsset asset, LSOLayer old, final OnLanSongSDKAddVideoProgressListener listener) {
        int i = clips.indexOf(old);
        final LSOLayer layer = LSOTools.concatLayer(asset, compW, compH, relayout);
        if (i >= 0) clips.set(i, layer);
        final boolean ok = i >= 0;
        handler.post(() -> {
            if (listener != null) {
                listener.onAddVideoProgress(100, 1, 1);
                listener.onAddVideoCompleted(ok ? Collections.singletonList(layer) : new ArrayList<>(), ok);
            }
            relayout();
        });
    }

    public void removeLayerAsync(LSOLayer layer) {
        if (layer == null) return;
        if (layer == background) background = null;
        overlays.remove(layer);
        if (clips.remove(layer)) relayout();
    }

    public void removeAudioLayerAsync(LSOAudioLayer layer) {
        audios.remove(layer);
    }

    /** A picture from startUs to the end of the composition; null for no picture. */
    public LSOBitmapLayer addBitmapLayer(Bitmap bitmap, long startUs) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        relayout();
        LSOBitmapLayer l = LSOTools.bitmapLayer(bitmap, startUs, durationUs - startUs, compW, compH);
        overlays.add(l);
        return l;
    }

    /** Subtitle pictures keyed by microseconds from the start of layer, shown over its time. */
    public LSOBitmapListLayer addVoiceRecognitionFromLayer(Map<Long, Bitmap> bitmaps, LSOLayer layer) {
        relayout();
        LSOBitmapListLayer l = LSOTools.bitmapListLayer(bitmaps, layer, compW, compH);
        overlays.add(l);
        return l;
    }

    /** Audio from startUs; null when the file has no readable audio. */
    public LSOAudioLayer addAudioLayer(String path, long startUs) {
        LSOAudioLayer l = LSOTools.audioLayer(path, startUs);
        if (l != null) audios.add(l);
        return l;
    }

    public void addMVLayerAsync(LSOMVAsset asset, long startUs, final OnLanSongSDKAddVideoProgressListener listener) {
        final LSOMVLayer l = LSOTools.mvLayer(asset, startUs, compW, compH);
        overlays.add(l);
        handler.post(() -> {
            if (listener != null) {
                listener.onAddVideoProgress(100, 1, 1);
                listener.onAddVideoCompleted(Collections.singletonList(l), true);
            }
        });
    }

    /** A picture under the clips for the whole composition; it replaces the colour until removed. */
    public LSOLayer setBackGroundBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return null;
        relayout();
        background = LSOTools.bitmapLayer(bitmap, 0, durationUs, compW, compH);
        background.setScaledValue(compW, compH);
        return background;
    }

    public LSOLayer setBackGroundBitmapPath(String path) {
        return path == null ? null : setBackGroundBitmap(LSOTools.decode(path));
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        backgroundColor = color;
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!touchEnable || compW <= 0 || compH <= 0) return super.onTouchEvent(e);
        float s = Math.min(getWidth() / (float) compW, getHeight() / (float) compH);
        if (s <= 0) s = 1;
        float x = (e.getX() - (getWidth() - compW * s) / 2) / s;
        float y = (e.getY() - (getHeight() - compH * s) / 2) / s;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                List<LSOLayer> order = new ArrayList<>(overlays);
                Collections.reverse(order);
                order.addAll(clips);
                touched = LSOTools.layerAt(order, x, y, timeUs);
                if (userSelectedLayerListener != null) {
                    if (touched != null) userSelectedLayerListener.onSelected(touched);
                    else userSelectedLayerListener.onCancel();
                }
                if (touched != null && layerTouchEventListener != null) layerTouchEventListener.onLayerTouchDown(touched);
                break;
            case MotionEvent.ACTION_MOVE:
                if (touched != null) {
                    touched.setPosition(touched.getPositionX() + x - lastX, touched.getPositionY() + y - lastY);
                    if (layerTouchEventListener != null) {
                        layerTouchEventListener.onLayerTouchMove(touched, touched.getPositionX(), touched.getPositionY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touched != null && layerTouchEventListener != null) layerTouchEventListener.onLayerTouchUp();
                touched = null;
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        return true;
    }
}
