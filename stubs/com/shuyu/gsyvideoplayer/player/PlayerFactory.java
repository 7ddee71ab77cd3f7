package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for GSYVideoPlayer's engine switch (com.shuyu.gsyvideoplayer, no registry serves it).
 * The stand-in players always play through android.media.MediaPlayer, so the choice is ignored.
 */
public class PlayerFactory {

    public static void setPlayManager(Class<?> playManager) {
    }
}
