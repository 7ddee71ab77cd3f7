/*
 * A StandardGSYVideoPlayer with extra controls: speed and scale pickers shown as QuickAction2
 * popups, a mute toggle, and a picture-in-picture button on Android O and later. init looks these
 * views up in layout_custom_video, resets the shared show type, builds both popups and then labels
 * them from the current state. Popup choices go through updateScaleType or updateSpeedText.
 * setInPictureInPictureMode records a flag that changeUiToPlayingShow reads to decide whether the
 * controls and the lock button are hidden or the lock button is shown.
 */
package com.soldalio.shortvideo.master.gsyvideo;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Rational;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldalio.shortvideo.master.R;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.zz.ui.menu.ActionItem2;
import com.zz.ui.menu.QuickAction2;

public class CustomViewPlayer extends StandardGSYVideoPlayer {

    private TextView speedView;
    private TextView scaleView;
    private ImageView smallImageView;
    /**
     * Popups anchored to scaleView and speedView; built in init before the click listeners that
     * show them are attached.
     */
    private QuickAction2 scaleQuickAction2;
    private QuickAction2 speedQuickAction2;
    private ImageView muteImageView;
    /**
     * Set only through setInPictureInPictureMode and read by changeUiToPlayingShow.
     */
    private boolean isInPictureInPictureMode;

    public CustomViewPlayer(Context context, Boolean fullFlag) {
        super(context, fullFlag);
    }

    public CustomViewPlayer(Context context) {
        super(context);
    }

    public CustomViewPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // These lookups rely on super.init having inflated the layout from getLayoutId; all four
        // views are used later without null checks.
        speedView = findViewById(R.id.speed);
        scaleView = findViewById(R.id.scale);
        muteImageView = findViewById(R.id.mute);
        smallImageView = findViewById(R.id.small_screen);
        // Resets the shared show type, so the updateScaleType call below sees the default: it
        // writes the "默认" label and changes nothing else, because the type equals the current one.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        //由于切换了渲染模式，因此需要重新配置渲染相关的view的属性内容
        changeTextureViewShowType();
        if (mTextureView != null)
            mTextureView.requestLayout();

        // Both popups are built before the label updates and the click listeners that reference
        // them.
        initScaleSettings();
        updateScaleType(GSYVideoType.getShowType());

        initSpeedSettings();
        // Passing 0 only labels the current speed from getSpeed() without changing playback; for
        // example, a speed of 1.0 gives "1.0倍速".
        updateSpeedText(0);

        // Mute state lives in the GSYVideoManager singleton, so the icon reflects a choice made in
        // an earlier player.
        muteImageView.setImageResource(GSYVideoManager.instance().isNeedMute() ? R.drawable.ic_bar_mute:R.drawable.ic_bar_sound);
        speedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.show();
            }
        });
        scaleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.show();
            }
        });
        // PictureInPictureParams exists only from API 26 (O), so the button is hidden on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            smallImageView.setVisibility(View.VISIBLE);
        }else {
            smallImageView.setVisibility(View.GONE);
        }
        smallImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterPicInPic();
            }
        });
        muteImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared mute flag, then reads it back to choose the icon.
                GSYVideoManager.instance().setNeedMute(!GSYVideoManager.instance().isNeedMute());
                muteImageView.setImageResource(GSYVideoManager.instance().isNeedMute() ? R.drawable.ic_bar_mute:R.drawable.ic_bar_sound);
            }
        });
        // init ends with the lock button visible; showLockView also marks the player as needing a
        // full-screen lock and as full screen.
        showLockView();
    }

    public void setInPictureInPictureMode(boolean inPictureInPictureMode) {
        isInPictureInPictureMode = inPictureInPictureMode;
    }

    /**
     * Runs each time the playing controls are shown: in PiP mode all widgets and the lock button
     * are hidden, otherwise the lock button is shown again.
     */
    @Override
    protected void changeUiToPlayingShow() {
        super.changeUiToPlayingShow();
        if (isInPictureInPictureMode){
            hideAllWidget();
            hideLockView();
        }else {
            showLockView();
        }
    }

    /**
     * Requires the player's context to be an Activity, since it is cast directly; the version
     * check repeats the button's visibility rule.
     */
    private void enterPicInPic() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Activity activity = (Activity)getContext();
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // Rational(10, 5) requests a 2:1 width-to-height window.
            Rational aspectRatio = new Rational(10, 5);
            builder.setAspectRatio(aspectRatio);
            activity.enterPictureInPictureMode(builder.build());
        }
    }
    
    /**
     * Writes the label for the type, then applies the type only when it differs from the shared
     * show type. An unmatched type keeps the old label but is still applied. -4 is the value the
     * stretch item passes.
     */
    private void updateScaleType(int type) {
        if (type == GSYVideoType.SCREEN_TYPE_DEFAULT) {
            scaleView.setText("默认");
        } else if (type == GSYVideoType.SCREEN_TYPE_16_9) {
            scaleView.setText("16:9");
        } else if (type == GSYVideoType.SCREEN_TYPE_4_3) {
            scaleView.setText("4:3");
        } else if (type == GSYVideoType.SCREEN_TYPE_18_9) {
            scaleView.setText("18:9");
        } else if (type == GSYVideoType.SCREEN_TYPE_FULL) {
            scaleView.setText("裁剪");
        } else if (type == -4) {
            scaleView.setText("拉伸");
        }
        // Example: with the default active, choosing 16:9 sets the label, stores the new type,
        // reconfigures the texture view and relays it out; choosing the default again while it is
        // active only rewrites the label.
        if (type != GSYVideoType.getShowType()) {
            GSYVideoType.setShowType(type);
            //由于切换了渲染模式，因此需要重新配置渲染相关的view的属性内容
            changeTextureViewShowType();
            if (mTextureView != null)
                mTextureView.requestLayout();
        }

    }


    /**
     * Builds six items in popup order; each one dismisses the popup and then passes its type to
     * updateScaleType.
     */
    private void initScaleSettings() {
        scaleQuickAction2 = new QuickAction2(scaleView);
        ActionItem2 defaultItem = new ActionItem2();
        defaultItem.setTitle("默认");
        defaultItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(GSYVideoType.SCREEN_TYPE_DEFAULT);
            }
        });
        scaleQuickAction2.addActionItem(defaultItem);
        ActionItem2 ratio16x9Item = new ActionItem2();
        ratio16x9Item.setTitle("16:9");
        ratio16x9Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(GSYVideoType.SCREEN_TYPE_16_9);
            }
        });
        scaleQuickAction2.addActionItem(ratio16x9Item);
        ActionItem2 ratio4x3Item = new ActionItem2();
        ratio4x3Item.setTitle("4:3");
        ratio4x3Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(GSYVideoType.SCREEN_TYPE_4_3);
            }
        });
        scaleQuickAction2.addActionItem(ratio4x3Item);

        ActionItem2 ratio18x9Item = new ActionItem2();
        ratio18x9Item.setTitle("18:9");
        ratio18x9Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(GSYVideoType.SCREEN_TYPE_18_9);
            }
        });
        scaleQuickAction2.addActionItem(ratio18x9Item);

        ActionItem2 cropItem = new ActionItem2();
        cropItem.setTitle("裁剪");
        cropItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(GSYVideoType.SCREEN_TYPE_FULL);
            }
        });
        scaleQuickAction2.addActionItem(cropItem);

        ActionItem2 stretchItem = new ActionItem2();
        stretchItem.setTitle("拉伸");
        stretchItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scaleQuickAction2.dismiss();
                updateScaleType(-4);
            }
        });
        scaleQuickAction2.addActionItem(stretchItem);
    }

    /**
     * 0 is the "label only" case used by init; any other value is applied with setSpeedPlaying and
     * shown through float-to-string concatenation, so 0.5f gives "0.5倍速" and 2.0f gives "2.0倍速".
     */
    private void updateSpeedText(float speed) {
        if (speed != 0){
            setSpeedPlaying(speed, false);
            speedView.setText(speed + "倍速");
        } else {
            speedView.setText(getSpeed() + "倍速");
        }
    }

    /**
     * Builds six speed items from 0.5 to 2.0; each one dismisses the popup and then applies its
     * speed through updateSpeedText.
     */
    private void initSpeedSettings() {
        speedQuickAction2 = new QuickAction2(speedView);
        ActionItem2 speed050Item = new ActionItem2();
        speed050Item.setTitle("0.5倍速");
        speed050Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(0.5f);
            }
        });
        speedQuickAction2.addActionItem(speed050Item);
        ActionItem2 speed075Item = new ActionItem2();
        speed075Item.setTitle("0.75倍速");
        speed075Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(0.75f);
            }
        });
        speedQuickAction2.addActionItem(speed075Item);
        ActionItem2 speed100Item = new ActionItem2();
        speed100Item.setTitle("1.0倍速");
        speed100Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(1.0f);
            }
        });
        speedQuickAction2.addActionItem(speed100Item);
        ActionItem2 speed125Item = new ActionItem2();
        speed125Item.setTitle("1.25倍速");
        speed125Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(1.25f);
            }
        });
        speedQuickAction2.addActionItem(speed125Item);
        ActionItem2 speed150Item = new ActionItem2();
        speed150Item.setTitle("1.5倍速");
        speed150Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(1.5f);
            }
        });
        speedQuickAction2.addActionItem(speed150Item);
        ActionItem2 speed200Item = new ActionItem2();
        speed200Item.setTitle("2.0倍速");
        speed200Item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                speedQuickAction2.dismiss();
                updateSpeedText(2.0f);
            }
        });
        speedQuickAction2.addActionItem(speed200Item);
    }

    /**
     * Sets the lock-full and full-screen flags and shows mLockScreen; hideLockView clears all
     * three. init and changeUiToPlayingShow call them.
     */
    public void showLockView(){
        setNeedLockFull(true);
        setIfCurrentIsFullscreen(true);
        setViewShowState(mLockScreen, View.VISIBLE);
    }
    public void hideLockView(){
        setNeedLockFull(false);
        setIfCurrentIsFullscreen(false);
        setViewShowState(mLockScreen, View.GONE);
    }

    /**
     * This layout must contain the speed, scale, mute and small_screen views that init looks up.
     */
    @Override
    public int getLayoutId() {
        return R.layout.layout_custom_video;
    }

}
