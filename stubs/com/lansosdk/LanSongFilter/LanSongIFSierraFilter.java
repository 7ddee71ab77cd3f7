/*
 * Stand-in for LanSong's LanSongIFSierraFilter (com.lansosdk.LanSongFilter): the Instagram-style "Sierra" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIFSierraFilter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIFSierraFilter(Context context, String name) {
        super(name);
    }
}
