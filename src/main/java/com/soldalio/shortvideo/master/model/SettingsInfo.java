/*
 * One settings row: label, value, reminder text, icon, target Intent and flags for the big divider
 * and the red dot.
 */
package com.soldalio.shortvideo.master.model;

import android.content.Intent;

public class SettingsInfo {

    public String name;
    public String value;
    public String remind;
    public int icon;
    public Intent intent;
    public boolean showBigLine;
    public boolean showRedPoint;
}
