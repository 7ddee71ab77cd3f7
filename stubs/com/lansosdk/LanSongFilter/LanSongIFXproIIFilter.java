/*
 * Stand-in for LanSong's LanSongIFXproIIFilter (com.lansosdk.LanSongFilter): the Instagram-style "XproII" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFXproIIFilter extends LanSongFilter {

    /**
     * The context is ignored in this stub, while the real filter loads its lookup pictures through
     * it.
     */
    public LanSongIFXproIIFilter(Context context, String name) {
        super(name);
    }
}
