/*
 * Pairs a filter's display name with its icon resource.
 */
package com.soldalio.shortvideo.master.model;

public class LanSongFilterInfo {

    public String name;
    public int icon;
}
