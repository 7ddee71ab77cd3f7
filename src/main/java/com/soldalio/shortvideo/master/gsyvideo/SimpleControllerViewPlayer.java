/*
 * Standard GSY player with its own slimmer layout; initialisation resets the shared show type to
 * the default, while taps keep the standard control-bar toggle.
 */
package com.soldalio.shortvideo.master.gsyvideo;

import android.content.Context;
import android.util.AttributeSet;

import com.soldalio.shortvideo.master.R;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Player with a minimal control bar: start button, progress and times; no title, back, menus or
 * full-screen button.
 */
public class SimpleControllerViewPlayer extends StandardGSYVideoPlayer {

    public SimpleControllerViewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The show type is static in GSYVideoType, so a scale picked in another player is reset.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        changeTextureViewShowType();
    }

    @Override
    public int getLayoutId() {
        // The standard player inflates this layout in place of its own, so the controls present
        // are the ones this layout defines.
        return R.layout.layout_simple_controller_player;
    }

}
