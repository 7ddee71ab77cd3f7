package com.shuyu.gsyvideoplayer.player;

/**
 * Stand-in for GSYVideoPlayer's ijkplayer engine (com.shuyu.gsyvideoplayer, no registry serves it).
 * Only its class is named, as the argument of PlayerFactory.setPlayManager.
 */
public class IjkPlayerManager {
}
