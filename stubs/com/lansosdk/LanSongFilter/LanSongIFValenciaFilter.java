/*
 * Stand-in for LanSong's LanSongIFValenciaFilter (com.lansosdk.LanSongFilter): the Instagram-style "Valencia" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFValenciaFilter extends LanSongFilter {

    /**
     * The context is ignored in this stub, while the real filter loads its lookup pictures through
     * it.
     */
    public LanSongIFValenciaFilter(Context context, String name) {
        super(name);
    }
}
