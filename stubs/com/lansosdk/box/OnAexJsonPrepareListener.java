/*
 * Stand-in for LanSong's OnAexJsonPrepareListener (com.lansosdk.box): told when an AE template module is prepared (on a worker thread).
 */
package com.lansosdk.box;

public interface OnAexJsonPrepareListener {
    void onPrepared(boolean success, String msg);
}
