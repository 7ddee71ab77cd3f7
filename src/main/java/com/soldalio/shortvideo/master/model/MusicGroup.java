/*
 * Groups music tracks under a server-side group id and name.
 */
package com.soldalio.shortvideo.master.model;

import java.util.List;

public class MusicGroup {

    public String group_id;
    public String group_name;
    public List<MusicInfo> items;
}
