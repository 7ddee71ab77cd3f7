/*
 * Holds one editing-menu entry: type code, icon, background resource, title and description.
 */
package com.soldalio.shortvideo.master.model;

public class EditModel {

    public int type;
    public int icon;
    public int bgRes;
    public String title;
    public String desc;
}
