/*
 * Stand-in for LanSong's LanSongIFBrannanFilter (com.lansosdk.LanSongFilter): the Instagram-style "Brannan" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFBrannanFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFBrannanFilter(Context context, String name) {
        super(name);
    }
}
