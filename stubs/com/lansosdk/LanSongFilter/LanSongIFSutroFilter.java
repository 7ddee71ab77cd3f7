/*
 * Stand-in for LanSong's LanSongIFSutroFilter (com.lansosdk.LanSongFilter): the Instagram-style "Sutro" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFSutroFilter extends LanSongFilter {

    /**
     * The context is ignored in this stub, while the real filter loads its lookup pictures through
     * it.
     */
    public LanSongIFSutroFilter(Context context, String name) {
        super(name);
    }
}
