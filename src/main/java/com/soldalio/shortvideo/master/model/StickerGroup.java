/*
 * Groups stickers under a server-side group id and name.
 */
package com.soldalio.shortvideo.master.model;

import java.util.List;

public class StickerGroup {

    public String group_id;
    public String group_name;
    public List<StickerInfo> items;
}
