/*
 * Stand-in for LanSong's LanSongIFHefeFilter (com.lansosdk.LanSongFilter): the Instagram-style "Hefe" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFHefeFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFHefeFilter(Context context, String name) {
        super(name);
    }
}
