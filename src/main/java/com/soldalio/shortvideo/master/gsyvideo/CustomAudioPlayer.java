/*
 * A StandardGSYVideoPlayer that inflates layout_custom_audio and, during init, resets the player
 * library's show type to default and re-applies it to the texture view.
 */
package com.soldalio.shortvideo.master.gsyvideo;

import android.content.Context;
import android.util.AttributeSet;

import com.soldalio.shortvideo.master.R;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class CustomAudioPlayer extends StandardGSYVideoPlayer {

    public CustomAudioPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public CustomAudioPlayer(Context context) {
        super(context);
    }

    public CustomAudioPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // GSYVideoType.setShowType is a static setting shared by all GSY players, so creating this
        // view also resets any scale mode chosen in another player.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        //由于切换了渲染模式，因此需要重新配置渲染相关的view的属性内容
        changeTextureViewShowType();
        if (mTextureView != null)
            mTextureView.requestLayout();

    }

    @Override
    public int getLayoutId() {
        return R.layout.layout_custom_audio;
    }

}
