package com.zz.ui.keyboard;

/**
 * Receives soft-keyboard height changes from {@link KeyboardHeightProvider}, on the main thread.
 */
public interface KeyboardHeightObserver {

    /**
     * @param height      keyboard height in px; 0 when hidden, and it can be negative when the
     *                    visible frame reaches past the display size (navigation bar offset)
     * @param orientation Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
