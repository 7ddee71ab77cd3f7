/*
 * Standard GSY player reduced to its video surface: it swaps in its own layout, resets the shared
 * show type when built and routes every tap on the video to the start-icon action.
 */
package com.soldalio.shortvideo.master.gsyvideo;

import android.content.Context;
import android.util.AttributeSet;

import com.soldalio.shortvideo.master.R;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * Player with no visible controls: its layout holds only the video and the cover. A tap on the
 * video plays, pauses, resumes or replays it.
 */
public class NoControllerViewPlayer extends StandardGSYVideoPlayer {

    public NoControllerViewPlayer(Context context, AttributeSet attrs) {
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
    protected void onClickUiToggle() {
        // Replaces the control bar's show/hide toggle, so a tap acts like pressing the start
        // button.
        clickStartIcon();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_no_controller_player;
    }

}
