/*
 * Stand-in for LanSong's LanSongIFLomofiFilter (com.lansosdk.LanSongFilter): the Instagram-style "Lomofi" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFLomofiFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFLomofiFilter(Context context, String name) {
        super(name);
    }
}
