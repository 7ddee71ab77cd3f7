/*
 * Stand-in for LanSong's LanSongFilter (com.lansosdk.LanSongFilter): a GPU colour filter, kept on
 * the layer by name; the stand-in renderer does not draw filters.
 */
package com.lansosdk.LanSongFilter;

public class LanSongFilter {
    private final String name;

    public LanSongFilter(String name) {
        this.name = name;
    }
}
