/*
 * Stand-in for LanSong's LanSongIFWaldenFilter (com.lansosdk.LanSongFilter): the Instagram-style "Walden" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFWaldenFilter extends LanSongFilter {

    /**
     * The context is ignored in this stub, while the real filter loads its lookup pictures through
     * it.
     */
    public LanSongIFWaldenFilter(Context context, String name) {
        super(name);
    }
}
