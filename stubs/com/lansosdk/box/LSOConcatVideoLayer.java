/*
 * Stand-in for LanSong's LSOConcatVideoLayer (com.lansosdk.box): a video clip of the concat track.
 */
package com.lansosdk.box;

public class LSOConcatVideoLayer extends LSOLayer {

    LSOConcatVideoLayer() {
        super(CONCAT_VIDEO);
    }

    public boolean isVideoReverse() {
        return reverse;
    }
}
