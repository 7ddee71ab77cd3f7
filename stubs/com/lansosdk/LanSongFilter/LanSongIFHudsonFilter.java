/*
 * Stand-in for LanSong's LanSongIFHudsonFilter (com.lansosdk.LanSongFilter): the Instagram-style "Hudson" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFHudsonFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFHudsonFilter(Context context, String name) {
        super(name);
    }
}
