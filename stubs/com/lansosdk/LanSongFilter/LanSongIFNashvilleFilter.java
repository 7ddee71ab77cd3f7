/*
 * Stand-in for LanSong's LanSongIFNashvilleFilter (com.lansosdk.LanSongFilter): the Instagram-style "Nashville" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFNashvilleFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFNashvilleFilter(Context context, String name) {
        super(name);
    }
}
