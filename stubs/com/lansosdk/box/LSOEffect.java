/*
 * Stand-in for LanSong's LSOEffect (com.lansosdk.box): an effect on a layer for a time of the
 * composition. Kept, not drawn by the export.
 */
package com.lansosdk.box;

public class LSOEffect {
    final String path;
    long startUs, displayUs;
    boolean playing;
    String tag;

    LSOEffect(String path, long startUs, long displayUs) {
        this.path = path;
        this.startUs = startUs;
        this.displayUs = displayUs;
    }

    public long getStartTimeOfComp() {
        return startUs;
    }

    public void setStartTimeOfComp(long us) {
        startUs = Math.max(0, us);
    }

    public long getDisplayDurationUs() {
        return displayUs;
    }

    public void setDisplayDurationUs(long us) {
        displayUs = Math.max(0, us);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
