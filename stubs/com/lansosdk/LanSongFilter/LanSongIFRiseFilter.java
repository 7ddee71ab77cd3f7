/*
 * Stand-in for LanSong's LanSongIFRiseFilter (com.lansosdk.LanSongFilter): the Instagram-style "Rise" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFRiseFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFRiseFilter(Context context, String name) {
        super(name);
    }
}
