/*
 * Only a lazily created shared instance holding the mute flag; the library's manager also drives
 * playback.
 */
package com.shuyu.gsyvideoplayer;

/**
 * Stand-in for GSYVideoPlayer's shared manager (com.shuyu.gsyvideoplayer, no registry serves it).
 * It only holds the mute choice shared by all players; each player applies it while it plays.
 */
public class GSYVideoManager {
    private static GSYVideoManager sInstance;
    private boolean mNeedMute;

    public static synchronized GSYVideoManager instance() {
        if (sInstance == null) {
            sInstance = new GSYVideoManager();
        }
        return sInstance;
    }

    public boolean isNeedMute() {
        return mNeedMute;
    }

    public void setNeedMute(boolean needMute) {
        mNeedMute = needMute;
    }
}
