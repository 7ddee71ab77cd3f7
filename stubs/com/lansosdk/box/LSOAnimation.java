/*
 * Stand-in for LanSong's LSOAnimation (com.lansosdk.box): an animation file on a layer, at its
 * head, its end or an offset into it. Kept, not drawn by the export.
 */
package com.lansosdk.box;

public class LSOAnimation {
    final String path;
    final long offsetUs;
    boolean atEnd, playing, inList;
    long displayUs = 1_000_000L;

    LSOAnimation(String path, long offsetUs) {
        this.path = path;
        this.offsetUs = offsetUs;
    }

    public void setDisplayDurationUs(long us) {
        displayUs = Math.max(0, us);
    }
}
