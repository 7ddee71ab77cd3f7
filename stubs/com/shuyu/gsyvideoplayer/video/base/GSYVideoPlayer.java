package com.shuyu.gsyvideoplayer.video.base;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

import java.io.IOException;
import java.util.Locale;

/**
 * Stand-in for GSYVideoPlayer's player view (com.shuyu.gsyvideoplayer, no registry serves it).
 * A plain view: it inflates getLayoutId() into itself, plays through its own
 * android.media.MediaPlayer into a TextureView, and looks up these views of the layout by id
 * name (only surface_container is required):
 * surface_container (FrameLayout: holds the video), thumb (FrameLayout: holds the cover, shown
 * until playback starts and after it ends), start (ImageView: play/pause), progress (SeekBar),
 * current and total (TextView: times), lock_screen (ImageView: lock toggle, selected while locked).
 * Touch gestures, caching, full-screen windows and the choice of decoder are not rebuilt.
 */
public abstract class GSYVideoPlayer extends FrameLayout {
    private static final String TAG = "GSYVideoPlayer";
    /** The show type that stretches the video over the whole view. */
    private static final int SHOW_TYPE_STRETCH = -4;

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected TextureView mTextureView;
    protected View mLockScreen;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurrentState = CURRENT_STATE_NORMAL;
    private ViewGroup mThumbImageViewLayout;
    private View mStartButton;
    private SeekBar mProgressBar;
    private TextView mCurrentTimeTextView;
    private TextView mTotalTimeTextView;
    /**
     * Each view owns its own MediaPlayer, while the library plays through the shared
     * GSYVideoManager player, so two stub views can play at once.
     */
    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mUrl;
    private boolean mPrepared;
    private boolean mPauseBeforePrepared;
    private boolean mTouchingProgress;
    private boolean mLooping;
    private boolean mNeedLockFull;
    private boolean mIfCurrentIsFullscreen;
    private boolean mLockCurr;
    private float mSpeed = 1f;
    private int mVideoWidth;
    private int mVideoHeight;

    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            applyVolume();
            updateProgress();
            mHandler.postDelayed(this, 500);
        }
    };

    public GSYVideoPlayer(Context context, Boolean fullFlag) {
        super(context);
        mIfCurrentIsFullscreen = fullFlag;
        init(context);
    }

    public GSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public GSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public abstract int getLayoutId();

    protected void init(Context context) {
        View.inflate(context, getLayoutId(), this);
        ViewGroup textureContainer = (ViewGroup) findByName("surface_container");
        mThumbImageViewLayout = (ViewGroup) findByName("thumb");
        mStartButton = findByName("start");
        mProgressBar = (SeekBar) findByName("progress");
        mCurrentTimeTextView = (TextView) findByName("current");
        mTotalTimeTextView = (TextView) findByName("total");
        mLockScreen = findByName("lock_screen");

        mTextureView = new TextureView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int[] size = showSize(width, height);
                setMeasuredDimension(size[0], size[1]);
            }
        };
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                mSurface = new Surface(surfaceTexture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        textureContainer.addView(mTextureView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        textureContainer.setOnClickListener(v -> onClickUiToggle());
        if (mStartButton != null) {
            mStartButton.setOnClickListener(v -> clickStartIcon());
        }
        if (mLockScreen != null) {
            mLockScreen.setOnClickListener(v -> {
                mLockCurr = !mLockCurr;
                mLockScreen.setSelected(mLockCurr);
                showWidgets();
            });
        }
        if (mProgressBar != null) {
            mProgressBar.setMax(100);
            mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    mTouchingProgress = true;
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    mTouchingProgress = false;
                    if (mPrepared) {
                        mMediaPlayer.seekTo((int) (getDuration() * seekBar.getProgress() / 100));
                    }
                }
            });
        }
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    /** Sets the video to play; the cache flag and the title are not used by the stand-in. */
    public void setUp(String url, boolean cacheWithPlay, String title) {
        // Unlike the library, which can cache the stream through a local proxy when cacheWithPlay
        // is true, nothing is cached here.
        releasePlayer();
        mUrl = url;
        setStateAndUi(CURRENT_STATE_NORMAL);
        updateProgress();
    }

    public void setThumbImageView(View view) {
        if (mThumbImageViewLayout != null) {
            mThumbImageViewLayout.removeAllViews();
            mThumbImageViewLayout.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** Prepares the video set by setUp and plays it from the start. */
    public void startPlayLogic() {
        releasePlayer();
        mPauseBeforePrepared = false;
        if (TextUtils.isEmpty(mUrl)) {
            setStateAndUi(CURRENT_STATE_ERROR);
            return;
        }
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mMediaPlayer = mediaPlayer;
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != mMediaPlayer) return;
            mPrepared = true;
            applyVolume();
            if (mPauseBeforePrepared) {
                setStateAndUi(CURRENT_STATE_PAUSE);
            } else {
                startMediaPlayer();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp == mMediaPlayer) onAutoCompletion();
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp != mMediaPlayer) return true;
            Log.w(TAG, "play error " + what + "/" + extra + ": " + mUrl);
            releasePlayer();
            setStateAndUi(CURRENT_STATE_ERROR);
            return true;
        });
        mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> {
            mVideoWidth = width;
            mVideoHeight = height;
            mTextureView.requestLayout();
        });
        try {
            mediaPlayer.setDataSource(mUrl);
            mediaPlayer.setLooping(mLooping);
            if (mSurface != null) {
                mediaPlayer.setSurface(mSurface);
            }
            setStateAndUi(CURRENT_STATE_PREPAREING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + mUrl + ": " + e);
            releasePlayer();
            setStateAndUi(CURRENT_STATE_ERROR);
        }
    }

    /** Called when the video has played to its end. */
    public void onAutoCompletion() {
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        if (mProgressBar != null) {
            mProgressBar.setProgress(mProgressBar.getMax());
        }
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            mMediaPlayer.pause();
            setStateAndUi(CURRENT_STATE_PAUSE);
        } else if (mCurrentState == CURRENT_STATE_PREPAREING) {
            mPauseBeforePrepared = true;
            setStateAndUi(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mCurrentState != CURRENT_STATE_PAUSE || mMediaPlayer == null) return;
        if (mPrepared) {
            startMediaPlayer();
        } else {
            mPauseBeforePrepared = false;
            setStateAndUi(CURRENT_STATE_PREPAREING);
        }
    }

    public void release() {
        releasePlayer();
        setStateAndUi(CURRENT_STATE_NORMAL);
    }

    public int getCurrentState() {
        return mCurrentState;
    }

    /** Position in ms, 0 before the video is prepared. */
    public long getCurrentPositionWhenPlaying() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in ms, 0 before the video is prepared. */
    public long getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setSpeedPlaying(float speed, boolean soundTouch) {
        // The soundTouch flag, which the library uses to keep pitch at other speeds, is ignored.
        // Speed goes through PlaybackParams and is skipped below API 23.
        mSpeed = speed;
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            applySpeed();
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    /** Swipe gestures are not rebuilt; the setting is ignored. */
    public void setIsTouchWiget(boolean isTouchWiget) {
    }

    /** Swipe gestures are not rebuilt; the setting is ignored. */
    public void setIsTouchWigetFull(boolean isTouchWigetFull) {
    }

    /** With this and setIfCurrentIsFullscreen(true), the lock button shows with the controls. */
    public void setNeedLockFull(boolean needLockFull) {
        mNeedLockFull = needLockFull;
    }

    public void setIfCurrentIsFullscreen(boolean ifCurrentIsFullscreen) {
        mIfCurrentIsFullscreen = ifCurrentIsFullscreen;
    }

    /** Lays out the video view again after GSYVideoType's show type changed. */
    public void changeTextureViewShowType() {
        if (mTextureView != null) {
            mTextureView.requestLayout();
        }
    }

    protected void setViewShowState(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    protected void hideAllWidget() {
        setViewShowState(mStartButton, View.INVISIBLE);
        setViewShowState(mProgressBar, View.INVISIBLE);
        setViewShowState(mCurrentTimeTextView, View.INVISIBLE);
        setViewShowState(mTotalTimeTextView, View.INVISIBLE);
        setViewShowState(mLockScreen, View.GONE);
    }

    /** Called each time playback starts or resumes. */
    protected void changeUiToPlayingShow() {
        showWidgets();
    }

    /** A tap on the video shows or hides the controls (while locked, only the lock button). */
    protected void onClickUiToggle() {
        View probe = mLockCurr ? mLockScreen : mStartButton;
        if (probe != null && probe.getVisibility() == View.VISIBLE) {
            hideAllWidget();
        } else {
            showWidgets();
        }
    }

    /** What the start button does: play, pause, resume or replay, by state. */
    protected void clickStartIcon() {
        switch (mCurrentState) {
            case CURRENT_STATE_NORMAL:
            case CURRENT_STATE_ERROR:
                startPlayLogic();
                break;
            case CURRENT_STATE_PLAYING:
                onVideoPause();
                break;
            case CURRENT_STATE_PAUSE:
                onVideoResume();
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                // A completed MediaPlayer starts again from the beginning.
                if (mPrepared) {
                    startMediaPlayer();
                } else {
                    startPlayLogic();
                }
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    private void startMediaPlayer() {
        mMediaPlayer.start();
        applySpeed();
        setStateAndUi(CURRENT_STATE_PLAYING);
    }

    private void releasePlayer() {
        mHandler.removeCallbacks(mProgressTask);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPrepared = false;
    }

    private void setStateAndUi(int state) {
        mCurrentState = state;
        Debuger.printfLog(TAG + " state " + state + " " + mUrl);
        boolean showing = state == CURRENT_STATE_PLAYING || state == CURRENT_STATE_PAUSE;
        setViewShowState(mThumbImageViewLayout, showing ? View.INVISIBLE : View.VISIBLE);
        if (mStartButton instanceof ImageView) {
            ((ImageView) mStartButton).setImageResource(state == CURRENT_STATE_PLAYING
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        }
        if (state == CURRENT_STATE_PLAYING) {
            mHandler.removeCallbacks(mProgressTask);
            mHandler.post(mProgressTask);
            changeUiToPlayingShow();
        } else {
            mHandler.removeCallbacks(mProgressTask);
            showWidgets();
        }
    }

    private void showWidgets() {
        int visibility = mLockCurr ? View.INVISIBLE : View.VISIBLE;
        setViewShowState(mStartButton, visibility);
        setViewShowState(mProgressBar, visibility);
        setViewShowState(mCurrentTimeTextView, visibility);
        setViewShowState(mTotalTimeTextView, visibility);
        setViewShowState(mLockScreen, mNeedLockFull && mIfCurrentIsFullscreen ? View.VISIBLE : View.GONE);
    }

    private void updateProgress() {
        long position = getCurrentPositionWhenPlaying();
        long duration = getDuration();
        if (mProgressBar != null && !mTouchingProgress) {
            mProgressBar.setProgress(duration > 0 ? (int) (position * 100 / duration) : 0);
        }
        if (mCurrentTimeTextView != null) {
            mCurrentTimeTextView.setText(formatTime(position));
        }
        if (mTotalTimeTextView != null) {
            mTotalTimeTextView.setText(formatTime(duration));
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            float volume = GSYVideoManager.instance().isNeedMute() ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    private void applySpeed() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || mMediaPlayer == null) return;
        try {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(mSpeed));
        } catch (RuntimeException e) {
            Log.w(TAG, "speed " + mSpeed + " not supported: " + e);
        }
    }

    /** Size of the video view inside a width x height container, by GSYVideoType's show type. */
    private int[] showSize(int width, int height) {
        int type = GSYVideoType.getShowType();
        if (type == SHOW_TYPE_STRETCH || width == 0 || height == 0) {
            return new int[]{width, height};
        }
        float ratio;
        if (type == GSYVideoType.SCREEN_TYPE_16_9) {
            ratio = 16f / 9f;
        } else if (type == GSYVideoType.SCREEN_TYPE_4_3) {
            ratio = 4f / 3f;
        } else if (type == GSYVideoType.SCREEN_TYPE_18_9) {
            ratio = 2f;
        } else if (mVideoWidth > 0 && mVideoHeight > 0) {
            ratio = (float) mVideoWidth / mVideoHeight;
        } else {
            return new int[]{width, height};
        }
        // The fixed ratios are turned upright for a portrait video.
        if (ratio > 1f && mVideoHeight > mVideoWidth && type != GSYVideoType.SCREEN_TYPE_DEFAULT
                && type != GSYVideoType.SCREEN_TYPE_FULL) {
            ratio = 1f / ratio;
        }
        boolean crop = type == GSYVideoType.SCREEN_TYPE_FULL;
        if (((float) width / height > ratio) != crop) {
            return new int[]{Math.round(height * ratio), height};
        }
        return new int[]{width, Math.round(width / ratio)};
    }

    private View findByName(String idName) {
        int id = getResources().getIdentifier(idName, "id", getContext().getPackageName());
        return id == 0 ? null : findViewById(id);
    }

    private static String formatTime(long ms) {
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
