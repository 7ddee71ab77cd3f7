/*
 * Describes one membership privilege with its name, description and icon.
 */
package com.soldalio.shortvideo.master.model;

public class PrivilegeInfo {

    public String name;
    public String desc;
    public int icon;
}
