/*
 * Keeps an ordered list of videos with their durations and plays them one by one in a single
 * player, with playIndex marking the loaded entry. Every change of loaded video goes through
 * load(), which sets playIndex before setting up the player. swap() and remove() adjust playIndex
 * so it keeps pointing at the same video. A main-thread Runnable polls every 300 ms while playing,
 * and updateProgress() rebuilds the times and bar from the summed durations. setVideoContainer()
 * must come before addVideo(), since load() does nothing without a player.
 */
package com.soldalio.shortvideo.master.gsyvideo;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.activity.videoedit.VideoTogetherActivity;
import com.soldalio.shortvideo.master.model.MediaData;
import com.zz.utils.DLog;
import com.zz.utils.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Play bar for the video-joining screen. It holds the ordered video list and plays it one video
 * after another in a player put into the host's container; the progress bar and the times cover
 * the whole sequence (display only). Moving or removing an entry keeps the video that is loaded,
 * and moves the host strip's highlight along with the entry.
 */
public class GSYTogetherHorizontalVideoController extends FrameLayout implements View.OnClickListener {
    private String TAG = GSYTogetherHorizontalVideoController.class.getSimpleName();
    private ImageView iv_play;
    private SeekBar seekBar;
    private TextView tv_time_left;
    private TextView tv_time_right;
    private Activity activity;
    private GSYVideoPlayer videoPlayer;
    private final List<MediaData> videoPathList = new ArrayList<>();
    /** Index of the video loaded in the player. */
    private int playIndex;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself only while the player plays or prepares, so the loop ends by itself on pause
     * or completion and startProgress() has to restart it.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isPlaying()) {
                handler.postDelayed(this, 300);
            }
        }
    };

    public GSYTogetherHorizontalVideoController(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.layout_together_controller, this);
        iv_play = findViewById(R.id.iv_play);
        seekBar = findViewById(R.id.seekBar);
        tv_time_left = findViewById(R.id.tv_time_left);
        tv_time_right = findViewById(R.id.tv_time_right);
        // The bar is a 0–100 percentage of the whole sequence and is disabled, so the user cannot
        // drag it.
        seekBar.setMax(100);
        seekBar.setEnabled(false);
        iv_play.setOnClickListener(this);
        changeUI();
    }

    /**
     * Puts the player into container. The activity must be the VideoTogetherActivity whose strip
     * mirrors the list.
     */
    public void setVideoContainer(Activity activity, ViewGroup container) {
        this.activity = activity;
        videoPlayer = new CustomGSYVideoView(activity) {
            @Override
            public void onAutoCompletion() {
                super.onAutoCompletion();
                // The next video follows; after the last one the sequence stays completed and a
                // tap plays it again from the first.
                if (playIndex + 1 < videoPathList.size()) {
                    // Example: with three videos, completion at index 1 loads index 2; at index 2
                    // the check 3 < 3 fails and the sequence stops.
                    load(playIndex + 1, true);
                } else {
                    updateProgress();
                    changeUI();
                }
            }
        };
        container.addView(videoPlayer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Appends a video; the first one added starts playing. */
    public void addVideo(String path) {
        MediaData mediaData = new MediaData();
        mediaData.path = path;
        mediaData.name = new File(path).getName();
        mediaData.isVideo = true;
        // May be 0 when the metadata cannot be read; updateProgress() fills it from the player
        // once this entry is the loaded one.
        mediaData.duration = readDuration(path);
        videoPathList.add(mediaData);
        if (videoPathList.size() == 1) {
            load(0, true);
        } else {
            updateProgress();
        }
    }

    public List<MediaData> getVideoPathList() {
        // The live list is returned, not a copy; reorder or delete through moveLeft(), moveRight()
        // and remove() so playIndex stays in step.
        return videoPathList;
    }

    /** Swaps the entry at index with the one before it. */
    public void moveLeft(int index) {
        if (index <= 0 || index >= videoPathList.size()) return;
        swap(index, index - 1);
    }

    /** Swaps the entry at index with the one after it. */
    public void moveRight(int index) {
        if (index < 0 || index >= videoPathList.size() - 1) return;
        swap(index, index + 1);
    }

    /**
     * Removes the entry at index. If it was loaded, the entry that takes its place (or the new
     * last one) is loaded and keeps playing if the removed one was playing.
     */
    public void remove(int index) {
        if (index < 0 || index >= videoPathList.size()) return;
        // Read before removal, while the player still reflects the entry being removed.
        boolean wasPlaying = isPlaying();
        videoPathList.remove(index);
        if (videoPathList.isEmpty()) {
            playIndex = 0;
            // With the list empty, the player is released and playIndex reset, so updateProgress()
            // below shows zero times and an empty bar.
            videoPlayer.release();
        } else if (index == playIndex) {
            // Example: in A, B, C with B loaded, removing index 1 loads C at index 1; removing C
            // while it is loaded loads B, the new last entry.
            load(Math.min(index, videoPathList.size() - 1), wasPlaying);
        } else if (index < playIndex) {
            // The loaded entry shifts down one place, so playIndex follows it without reloading.
            playIndex--;
        }
        // Index 0 of an empty list is the strip's add tile.
        ((VideoTogetherActivity) activity).getVideoAdapter().setCurrentPosition(Math.max(0, Math.min(index, videoPathList.size() - 1)));
        updateProgress();
        changeUI();
    }

    public boolean isPause() {
        return videoPlayer != null && videoPlayer.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PAUSE;
    }

    /** True while a video plays or is being prepared to play. */
    public boolean isPlaying() {
        if (videoPlayer == null) return false;
        int state = videoPlayer.getCurrentState();
        // Counting the preparing state keeps the progress loop running and the pause icon showing
        // between load() and the start of playback.
        return state == GSYVideoPlayer.CURRENT_STATE_PLAYING || state == GSYVideoPlayer.CURRENT_STATE_PREPAREING;
    }

    public void resume() {
        DLog.d(TAG, "resume");
        if (videoPlayer == null) return;
        videoPlayer.onVideoResume();
        // Restarts the polling loop, which stopped once the pause made isPlaying() false.
        startProgress();
        changeUI();
    }

    public void pause() {
        DLog.d(TAG, "pause");
        if (videoPlayer == null) return;
        videoPlayer.onVideoPause();
        updateProgress();
        changeUI();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() != R.id.iv_play || videoPlayer == null || videoPathList.isEmpty()) return;
        // Playing or preparing pauses, and paused resumes. Any other state reloads and starts a
        // video: the first entry after completion, otherwise the loaded entry, such as one set up
        // with start false by remove().
        int state = videoPlayer.getCurrentState();
        if (isPlaying()) {
            pause();
        } else if (state == GSYVideoPlayer.CURRENT_STATE_PAUSE) {
            resume();
        } else {
            // Completed at the end of the list: start over from the first video.
            load(state == GSYVideoPlayer.CURRENT_STATE_AUTO_COMPLETE ? 0 : playIndex, true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the polling loop so no posted task outlives the view.
        handler.removeCallbacks(progressTask);
    }

    private void swap(int index, int other) {
        Collections.swap(videoPathList, index, other);
        // The loaded video keeps playing; only its place in the list changes.
        if (playIndex == index) {
            // Example: moveLeft(2) swaps entries 2 and 1; if entry 2 was loaded, playIndex becomes
            // 1, and if entry 1 was loaded, it becomes 2.
            playIndex = other;
        } else if (playIndex == other) {
            playIndex = index;
        }
        ((VideoTogetherActivity) activity).getVideoAdapter().setCurrentPosition(other);
        updateProgress();
    }

    private void load(int index, boolean start) {
        if (videoPlayer == null) return;
        // Set first so updateProgress() and the completion handler refer to the new entry.
        playIndex = index;
        videoPlayer.setUp(videoPathList.get(index).path, true, "");
        // With start false the video is only set up and no polling begins, so a tap on the play
        // button has to start it.
        if (start) {
            videoPlayer.startPlayLogic();
            startProgress();
        }
        updateProgress();
        changeUI();
    }

    private void startProgress() {
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /** Times and progress over the whole list: the videos before the loaded one plus its position. */
    private void updateProgress() {
        long total = 0;
        long position = 0;
        for (int i = 0; i < videoPathList.size(); i++) {
            MediaData mediaData = videoPathList.get(i);
            // A duration the file metadata did not give is taken from the player once prepared.
            if (i == playIndex && mediaData.duration <= 0 && videoPlayer != null) {
                mediaData.duration = videoPlayer.getDuration();
            }
            total += mediaData.duration;
            if (i < playIndex) {
                position += mediaData.duration;
            }
        }
        // The bound check covers the empty list, where playIndex is 0 and there is no entry to
        // read.
        if (videoPlayer != null && playIndex < videoPathList.size()) {
            // The player position is capped at the entry's duration, so the left time never passes
            // the total. Example: durations of 3000, 5000 and 2000 ms with index 1 at 1200 ms give
            // 4200 of 10000, so the bar shows 42.
            position += Math.min(videoPlayer.getCurrentPositionWhenPlaying(), videoPathList.get(playIndex).duration);
        }
        tv_time_left.setText(DateUtils.parseVideoTime(position));
        tv_time_right.setText(DateUtils.parseVideoTime(total));
        // The total > 0 check guards the division, and the long product is cast only after
        // dividing, so the result stays within 0–100.
        seekBar.setProgress(total > 0 ? (int) (position * 100 / total) : 0);
        changeUI();
    }

    private void changeUI() {
        iv_play.setImageResource(isPlaying() ? R.drawable.ic_pause_white_small : R.drawable.ic_play_white_small);
    }

    /** Duration in ms from the file's metadata, 0 when it cannot be read. */
    private static long readDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A missing key gives 0. A malformed value (NumberFormatException) and an unreadable
            // path in setDataSource() both raise RuntimeExceptions and also give 0.
            return duration == null ? 0 : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Wrapped separately because newer platform versions declare an IOException for
                // release(), which the RuntimeException catch would not cover.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
