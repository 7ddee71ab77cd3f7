/*
 * Stand-in for LanSong's LSOAudioLayer (com.lansosdk.box): an audio file mixed into the
 * composition from its start time, for its cut range, at its volume (looping repeats the file).
 */
package com.lansosdk.box;

public class LSOAudioLayer {
    final String path;
    final long mediaUs;
    long startUs, cutStartUs, cutEndUs;
    boolean looping;
    float volume = 1f;
    String tag;

    LSOAudioLayer(String path, long mediaUs, long startUs) {
        this.path = path;
        this.mediaUs = mediaUs;
        this.startUs = Math.max(0, startUs);
        this.cutEndUs = mediaUs;
    }

    public long getStartTimeOfComp() {
        return startUs;
    }

    public void setStartTimeOfComp(long us) {
        startUs = Math.max(0, us);
    }

    /** The cut length; without looping no longer than what the file holds after the cut start. */
    public long getDisplayDurationUs() {
        long d = cutEndUs - cutStartUs;
        return Math.max(0, looping ? d : Math.min(d, mediaUs - cutStartUs));
    }

    public void setCutDurationUs(long fromUs, long toUs) {
        if (toUs <= fromUs || fromUs < 0) return;
        cutStartUs = looping ? fromUs : Math.min(fromUs, mediaUs);
        cutEndUs = toUs;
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

    public void setTag(String tag) {
        this.tag = tag;
    }
}
