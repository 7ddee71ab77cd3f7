package com.shuyu.gsyvideoplayer.utils;

/**
 * Stand-in for GSYVideoPlayer's display settings (com.shuyu.gsyvideoplayer, no registry serves it).
 * The show type is shared by all players and read when a player's video view is measured; -4
 * stretches the video over the whole view.
 */
public class GSYVideoType {
    /** Whole video inside the view, keeping its aspect ratio. */
    public static final int SCREEN_TYPE_DEFAULT = 0;
    public static final int SCREEN_TYPE_16_9 = 1;
    public static final int SCREEN_TYPE_4_3 = 2;
    /** Video covers the whole view, keeping its aspect ratio; the overflow is cropped. */
    public static final int SCREEN_TYPE_FULL = 4;
    public static final int SCREEN_TYPE_18_9 = 6;

    private static int sShowType = SCREEN_TYPE_DEFAULT;

    public static int getShowType() {
        return sShowType;
    }

    public static void setShowType(int type) {
        sShowType = type;
    }
}
