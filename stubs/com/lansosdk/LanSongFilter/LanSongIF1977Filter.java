/*
 * Stand-in for LanSong's LanSongIF1977Filter (com.lansosdk.LanSongFilter): the Instagram-style "1977" filter,
 * kept by name; not drawn.
 */
package com.lansosdk.LanSongFilter;

import android.content.Context;

public class LanSongIF1977Filter extends LanSongFilter {

    /**
     * context is ignored here; LanSong's filter loads its resources through it.
     */
    public LanSongIF1977Filter(Context context, String name) {
        super(name);
    }
}
