/*
 * Stand-in for LanSong's LanSongIFToasterFilter (com.lansosdk.LanSongFilter): the Instagram-style "Toaster" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFToasterFilter extends LanSongFilter {

    /**
     * The context is ignored in this stub, while the real filter loads its lookup pictures through
     * it.
     */
    public LanSongIFToasterFilter(Context context, String name) {
        super(name);
    }
}
