/*
 * Holds a menu entry's title and tap listener; QuickAction2 reads both through the package-private
 * getters.
 */
package com.zz.ui.menu;

import android.view.View;

/**
 * One entry of a {@link QuickAction2} menu.
 */
public class ActionItem2 {
    private String title;
    private View.OnClickListener onClickListener;

    public ActionItem2() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    /**
     * The listener is read at tap time, so it may change after the item is added, while the title
     * is copied into the view when the item is added.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    View.OnClickListener getOnClickListener() {
        return onClickListener;
    }
}
