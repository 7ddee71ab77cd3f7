/*
 * Stand-in for LanSong's LanSongIFLordKelvinFilter (com.lansosdk.LanSongFilter): the Instagram-style "LordKelvin" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFLordKelvinFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFLordKelvinFilter(Context context, String name) {
        super(name);
    }
}
