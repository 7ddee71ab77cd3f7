/*
 * Holds one home menu tile: title, icon, background and the Intent it launches.
 */
package com.soldalio.shortvideo.master.model;

import android.content.Intent;

public class HomeMenu {

    public String title;
    public int icon;
    public int bgRes;
    public Intent intent;
}
