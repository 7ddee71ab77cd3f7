/*
 * Stand-in for LanSong's LanSongIFEarlybirdFilter (com.lansosdk.LanSongFilter): the Instagram-style "Earlybird" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFEarlybirdFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFEarlybirdFilter(Context context, String name) {
        super(name);
    }
}
