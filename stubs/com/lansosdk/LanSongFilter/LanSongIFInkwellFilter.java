/*
 * Stand-in for LanSong's LanSongIFInkwellFilter (com.lansosdk.LanSongFilter): the Instagram-style "Inkwell" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFInkwellFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFInkwellFilter(Context context, String name) {
        super(name);
    }
}
