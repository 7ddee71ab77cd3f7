/*
 * Stand-in for LanSong's TextureRenderView (com.lansosdk.videoeditor): a TextureView the project
 * renders a MediaPlayer into.
 */
package com.lansosdk.videoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class TextureRenderView extends TextureView {

    public TextureRenderView(Context context) {
        super(context);
    }

    public TextureRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
