/*
 * Stand-in (com.lansosdk.box) for the unnamed listener type of LanSong's LSOAexPlayerView.setOnAexImageChangedListener:
 * the AE template slot now playing. The project passes a lambda; the name is the stand-in's.
 */
package com.lansosdk.box;

import com.lansosdk.aex.LSOAexImage;

public interface OnAexImageChangedListener {
    void onAexImageChanged(int index, LSOAexImage image);
}
