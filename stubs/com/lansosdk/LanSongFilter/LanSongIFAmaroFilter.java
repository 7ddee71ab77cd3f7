/*
 * Stand-in for LanSong's LanSongIFAmaroFilter (com.lansosdk.LanSongFilter): the Instagram-style "Amaro" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFAmaroFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFAmaroFilter(Context context, String name) {
        super(name);
    }
}
