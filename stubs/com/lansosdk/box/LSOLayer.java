/*
 * Stand-in for LanSong's LSOLayer (com.lansosdk.box): one layer of a composition. It keeps its
 * state for real (times, cut range, speed, reverse, geometry, volume, filter, effects, animations,
 * transition); the export (LSOTools.compositionCommand) reads it. Thumbnails are frames that
 * /usr/bin/ffmpeg extracts. Filters, beauty, effects, animations and transitions are kept, not drawn.
 * A plain LSOLayer is a picture clip of the concat track; subclasses are the other kinds.
 */
package com.lansosdk.box;

import android.graphics.Bitmap;

import com.lansosdk.LanSongFilter.LanSongFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LSOLayer {
    static final int CONCAT_VIDEO = 1, CONCAT_IMAGE = 2, BITMAP = 3, BITMAP_LIST = 4, MV = 5;
    /** A picture clip lasts this long until it is cut or given a duration. */
    static final long IMAGE_US = 3_000_000L;

    final int kind;
    String path;
    boolean hasAudio;
    Bitmap bitmap;
    Runnable onChange;

    long mediaUs, startUs, cutStartUs, cutEndUs;
    /** Set display duration; -1 means it follows the cut range and speed. */
    long displayUs = -1;
    float speed = 1f, rotation, opacity = 1f, volume = 1f, beauty;
    boolean reverse, mirrorX, mirrorY, selected, touchEnable = true, looping;
    int compW, compH;
    float layerW, layerH, scaleW, scaleH, posX, posY;
    String tag;
    LanSongFilter filter;
    final List<LSOEffect> effects = new ArrayList<>();
    final List<LSOAnimation> animations = new ArrayList<>();
    String transitionMask;
    long transitionUs;
    boolean transitionPlaying;

    private List<Bitmap> thumbs;
    private String thumbsKey;

    LSOLayer(int kind) {
        this.kind = kind;
    }

    /** Natural size: the media fitted into the composition, centred. */
    void fit(int w, int h, int cw, int ch) {
        float s = w > 0 && h > 0 ? Math.min(cw / (float) w, ch / (float) h) : 1f;
        size(w * s, h * s, cw, ch);
    }

    void size(float w, float h, int cw, int ch) {
        compW = cw;
        compH = ch;
        layerW = scaleW = w;
        layerH = scaleH = h;
        posX = cw / 2f;
        posY = ch / 2f;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    // ------------------------------------------------------------------ time

    public long getDisplayDurationUs() {
        return displayUs >= 0 ? displayUs : (long) ((cutEndUs - cutStartUs) / speed);
    }

    public void setDisplayDurationUs(long us) {
        displayUs = Math.max(0, us);
        changed();
    }

    public long getStartTimeOfComp() {
        return startUs;
    }

    public void setStartTimeOfComp(long us) {
        startUs = Math.max(0, us);
    }

    public long getDurationUs() {
        return kind == BITMAP || kind == BITMAP_LIST ? getDisplayDurationUs() : mediaUs;
    }

    /** A video keeps its media length and is cut to us from its cut start; other layers take us as their length. */
    public void setDurationUs(long us) {
        if (us <= 0) return;
        if (kind == CONCAT_VIDEO) {
            cutEndUs = Math.min(mediaUs, cutStartUs + us);
            displayUs = -1;
        } else if (kind == CONCAT_IMAGE) {
            mediaUs = cutEndUs = us;
            cutStartUs = 0;
            displayUs = -1;
        } else {
            mediaUs = displayUs = us;
        }
        changed();
    }

    public void setCutDurationUs(long fromUs, long toUs) {
        long from = Math.max(0, fromUs);
        long to = kind == CONCAT_VIDEO ? Math.min(mediaUs, toUs) : toUs;
        if (to <= from) return;
        if (kind == CONCAT_IMAGE) mediaUs = Math.max(mediaUs, to);
        cutStartUs = from;
        cutEndUs = to;
        displayUs = -1;
        changed();
    }

    /** The time the display thumbnails cover: the display duration. */
    public long getThumbnailDurationUs() {
        return getDisplayDurationUs();
    }

    // ------------------------------------------------------------------ geometry

    public float getLayerWidth() {
        return layerW;
    }

    public float getLayerHeight() {
        return layerH;
    }

    public float getPositionX() {
        return posX;
    }

    public float getPositionY() {
        return posY;
    }

    /** Centre of the layer in composition pixels. */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setPosition(LSOLayerPosition p) {
        int col = p.ordinal() % 3, row = p.ordinal() / 3;
        posX = col == 0 ? scaleW / 2 : col == 1 ? compW / 2f : compW - scaleW / 2;
        posY = row == 0 ? scaleH / 2 : row == 1 ? compH / 2f : compH - scaleH / 2;
    }

    public float getOpacityPercent() {
        return opacity;
    }

    public void setOpacityPercent(float percent) {
        opacity = Math.max(0f, Math.min(1f, percent));
    }

    public float getRotation() {
        return rotation;
    }

    /** Clockwise degrees. */
    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /** The angle a touch gesture gave the layer; the same rotation as setRotation. */
    public void setTouchRotateAngle(float degrees) {
        rotation = degrees;
    }

    public float getScaleWidth() {
        return scaleW;
    }

    public float getScaleHeight() {
        return scaleH;
    }

    /** Shown size in composition pixels. */
    public void setScaledValue(float w, float h) {
        scaleW = w;
        scaleH = h;
    }

    public void setScaleFactor(float f) {
        scaleW = layerW * f;
        scaleH = layerH * f;
    }

    public boolean isMirrorX() {
        return mirrorX;
    }

    public boolean isMirrorY() {
        return mirrorY;
    }

    public void cancelLayerMirror() {
        mirrorX = mirrorY = false;
    }

    public void setLayerMirror(boolean x, boolean y) {
        mirrorX = x;
        mirrorY = y;
    }

    // ------------------------------------------------------------------ animation, transition, effect

    public LSOAnimation setAnimationAtLayerHead(String jsonPath) {
        return animation(jsonPath, 0);
    }

    public LSOAnimation setAnimationAtLayerEnd(String jsonPath) {
        LSOAnimation a = animation(jsonPath, 0);
        if (a != null) a.atEnd = true;
        return a;
    }

    /** compTimeUs is a composition time; the animation keeps it relative to the layer. */
    public LSOAnimation addAnimationAtCompTimeUs(String jsonPath, long compTimeUs) {
        LSOAnimation a = animation(jsonPath, Math.max(0, compTimeUs - startUs));
        if (a != null) a.inList = true;
        return a;
    }

    private LSOAnimation animation(String path, long offsetUs) {
        if (path == null || !new File(path).isFile()) return null;
        LSOAnimation a = new LSOAnimation(path, offsetUs);
        animations.add(a);
        return a;
    }

    public void playAnimation(LSOAnimation a) {
        if (a == null) return;
        if (!animations.contains(a)) animations.add(a);
        a.playing = true;
    }

    public void removeAnimation(LSOAnimation a) {
        animations.remove(a);
    }

    /** Removes the animations added at composition times; the head and end animations stay. */
    public void removeAllAnimationList() {
        animations.removeIf(a -> a.inList);
    }

    public void cancelTransition() {
        transitionMask = null;
        transitionUs = 0;
        transitionPlaying = false;
    }

    public void setTransitionMaskPath(String path) throws Exception {
        if (path == null || !new File(path).isFile()) throw new Exception("no transition mask: " + path);
        transitionMask = path;
    }

    public void setTransitionDurationUs(long us) {
        transitionUs = Math.max(0, us);
    }

    public void playTransition() {
        transitionPlaying = transitionMask != null;
    }

    /** An effect from compTimeUs to the end of the layer, or null when the file is missing or the time is outside the layer. */
    public LSOEffect addEffectAtCompTimeUs(String path, long compTimeUs) {
        long left = startUs + getDisplayDurationUs() - compTimeUs;
        if (path == null || !new File(path).isFile() || left <= 0) return null;
        LSOTools.Probe p = LSOTools.probe(path);
        long d = p != null && p.durationUs > 0 ? Math.min(p.durationUs, left) : left;
        LSOEffect e = new LSOEffect(path, Math.max(compTimeUs, startUs), d);
        effects.add(e);
        return e;
    }

    public void playEffect(LSOEffect e) {
        if (e == null) return;
        if (!effects.contains(e)) effects.add(e);
        e.playing = true;
    }

    public void removeEffect(LSOEffect e) {
        effects.remove(e);
    }

    // ------------------------------------------------------------------ thumbnails

    /** One square frame per second of display time; the last is cut to its share of a second. */
    public List<Bitmap> getDisplayThumbnailList() {
        if (bitmap != null) return new ArrayList<>(Collections.singletonList(bitmap));
        long d = getDisplayDurationUs();
        String key = path + cutStartUs + "/" + cutEndUs + "/" + speed + "/" + reverse + "/" + d;
        if (!key.equals(thumbsKey)) {
            List<Bitmap> list = new ArrayList<>();
            int n = (int) Math.max(1, (d + 999_999) / 1_000_000);
            for (int i = 0; i < n; i++) {
                Bitmap b = thumbAt(i * 1_000_000L, LSOTools.THUMB, true);
                long left = d - i * 1_000_000L;
                if (left < 1_000_000L) {
                    b = Bitmap.createBitmap(b, 0, 0, Math.max(1, (int) (b.getWidth() * left / 1_000_000L)), b.getHeight());
                }
                list.add(b);
            }
            thumbs = list;
            thumbsKey = key;
        }
        return new ArrayList<>(thumbs);
    }

    /** count frames spread evenly over the display time. */
    public List<Bitmap> getThumbnailListWithCount(int count) {
        List<Bitmap> list = new ArrayList<>();
        long d = getDisplayDurationUs();
        for (int i = 0; i < count; i++) {
            list.add(bitmap != null ? bitmap : thumbAt(d * i / Math.max(1, count), LSOTools.THUMB, false));
        }
        return list;
    }

    /** Frame shown at displayUs into the layer; a blank square when ffmpeg gives none. */
    private Bitmap thumbAt(long atUs, int size, boolean square) {
        long src = kind == CONCAT_IMAGE ? 0 : reverse ? cutEndUs - (long) (atUs * speed) : cutStartUs + (long) (atUs * speed);
        src = Math.max(0, Math.min(src, mediaUs - 50_000));
        Bitmap b = path == null ? null : LSOTools.frame(path, src, size, square);
        return b != null ? b : Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    }

    // ------------------------------------------------------------------ state

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setTouchEnable(boolean enable) {
        touchEnable = enable;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public float getAudioVolume() {
        return volume;
    }

    public void setAudioVolume(float volume) {
        this.volume = Math.max(0f, volume);
    }

    public void setVideoReverse(boolean reverse) {
        this.reverse = kind == CONCAT_VIDEO && reverse;
    }

    public void setVideoSpeed(float speed) {
        if (speed <= 0 || kind != CONCAT_VIDEO && kind != CONCAT_IMAGE) return;
        this.speed = speed;
        displayUs = -1;
        changed();
    }

    public void setBeautyLevel(float level) {
        beauty = level;
    }

    public void setFilter(LanSongFilter filter) {
        this.filter = filter;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
