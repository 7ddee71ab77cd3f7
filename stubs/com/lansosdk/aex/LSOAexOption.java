/*
 * Stand-in for LanSong's LSOAexOption (com.lansosdk.aex): how a video fills an AE slot (from where).
 */
package com.lansosdk.aex;

public class LSOAexOption {
    /** Where in the video the slot starts. */
    public long startTimeUs;

    public LSOAexOption() {
    }
}
