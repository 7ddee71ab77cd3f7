/*
 * Runs the 裁剪时长 tool end to end on real media. Picking a clip in the album starts CutTimeActivity,
 * and drags on its ThumbnailView set the range to keep. Export writes a temp file and opens
 * VideoPreviewActivity, where 保存 moves the file to the camera folder and records it. Each drag is
 * made of raw touch events, so the test passes through the view's own edge handling. The second
 * test cuts the end of a 40-minute clip, to check offsets too large for an int count of
 * microseconds.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.CutTimeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.gsyvideo.NoControllerViewPlayer;
import com.soldalio.shortvideo.master.view.ThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/** Editor tab → 裁剪时长 → album → CutTimeActivity → VideoPreviewActivity → saved in the camera folder and My Works. */
@RunWith(RobolectricTestRunner.class)
public class CutTimeTest {

    @Test
    public void cutExportsTheChosenRangeAndPreviewSavesIt() {
        // Index 0 of clips() is sound.mp4, 3 s long, so each second is one third of the strip's
        // width.
        File clip = AlbumFlow.clips()[0];
        HomeActivity home = AlbumFlow.home();
        // Two clips are listed and index 0 is picked, which is the newest one: this clip.
        Intent cut = AlbumFlow.tool(home, AlbumFlow.tile(home, "裁剪时长"), 2, 0);
        assertEquals(CutTimeActivity.class.getName(), cut.getComponent().getClassName());
        assertEquals(clip.getAbsolutePath(), cut.getStringExtra("path"));

        TestMedia.deviceKnows(clip);
        CutTimeActivity screen = Robolectric.buildActivity(CutTimeActivity.class, cut).setup().get();
        ThumbnailView border = screen.findViewById(R.id.thumbView);
        GridView thumbs = screen.findViewById(R.id.gv_thumb);
        // The edges are placed as fractions of the width, so the strip must be measured first; the
        // 15 thumbnails show the strip is filled.
        TestEnv.waitFor(() -> border.getWidth() > 0 && thumbs.getAdapter().getCount() == 15, AlbumFlow.SLOW);
        float w = border.getWidth();

        // a range of one second or less is refused
        drag(border, w - 1, w / 3);
        // The right edge was dragged from the far end to w/3, leaving only 0 to 1 s of the 3 s
        // clip, so export shows a toast and starts nothing.
        screen.findViewById(R.id.btn_export).performClick();
        AlbumFlow.idle();
        assertEquals("请指定截取区域", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // keep 0.75 s .. 2.25 s of the 3 s clip
        drag(border, border.getRightInterval() - 1, w * 3 / 4);
        // The right edge is first moved from just left of getRightInterval(), where it sat at w/3,
        // out to 3w/4, which is 2.25 s. This drag moves the left edge from 1 to w/4, which is 0.75
        // s, so the export should last 2.25 − 0.75 = 1.5 s.
        drag(border, 1, w / 4);
        screen.findViewById(R.id.btn_export).performClick();
        // The export runs in the background; the cut screen finishing marks its end.
        TestEnv.waitFor(screen::isFinishing, AlbumFlow.SLOW);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File temp = new File(preview.getStringExtra("tempPath"));
        File target = new File(preview.getStringExtra("targetPath"));
        assertEquals(1.5, TestMedia.duration(temp), 0.2);
        // The save target sits in DCIM/Camera before anything has been saved.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
                target.getParentFile());

        // the preview plays the export; 保存 copies it to the camera folder, records it in My Works, drops the temp file
        TestMedia.deviceKnows(temp);
        VideoPreviewActivity previewScreen = Robolectric.buildActivity(VideoPreviewActivity.class, preview).setup().get();
        NoControllerViewPlayer player = previewScreen.findViewById(R.id.gsyVideoController);
        // Saving is clicked only once the preview has started playing the temp file.
        TestEnv.waitFor(() -> player.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING, 5000);
        previewScreen.findViewById(R.id.btn_done).performClick();
        TestEnv.waitFor(previewScreen::isFinishing, AlbumFlow.SLOW);
        assertEquals("视频已保存到相册", ShadowToast.getTextOfLatestToast());
        assertTrue(target.isFile());
        assertFalse(temp.exists());
        assertEquals(1.5, TestMedia.duration(target), 0.2);
        // The works list holds exactly the saved path and nothing else, since this test started
        // from a fresh home.
        assertEquals(Collections.singletonList(target.getAbsolutePath()), VideoCacheUtils.getVideoPathList(home));
    }

    @Test
    public void cutPastThirtySixMinutesExportsThatWindow() {
        // a 40-minute clip (one frame a second); keep 36:00..40:00, past the int range in microseconds
        File clip = TestMedia.clip("long.mp4", 2400, 160, 120, false, 1);
        HomeActivity home = AlbumFlow.home();
        // Only long.mp4 is on the device in this test, so the album lists one cell.
        Intent cut = AlbumFlow.tool(home, AlbumFlow.tile(home, "裁剪时长"), 1, 0);
        TestMedia.deviceKnows(clip);
        CutTimeActivity screen = Robolectric.buildActivity(CutTimeActivity.class, cut).setup().get();
        ThumbnailView border = screen.findViewById(R.id.thumbView);
        GridView thumbs = screen.findViewById(R.id.gv_thumb);
        TestEnv.waitFor(() -> border.getWidth() > 0 && thumbs.getAdapter().getCount() == 15, AlbumFlow.SLOW);
        // The left edge moves from 1 to 36/40 of the width while the right edge stays at the end,
        // keeping 2160 to 2400 s.
        drag(border, 1, border.getWidth() * 36 / 40f);
        screen.findViewById(R.id.btn_export).performClick();
        TestEnv.waitFor(screen::isFinishing, AlbumFlow.SLOW);
        File temp = new File(shadowOf(screen).getNextStartedActivity().getStringExtra("tempPath"));
        // The kept window is 240 s, checked within 1 s.
        assertEquals(240, TestMedia.duration(temp), 1);
    }

    /** Drags the selection edge under fromX to toX, as a finger on the thumbnail strip. */
    static void drag(ThumbnailView view, float fromX, float toX) {
        // All four events share the down time t, and their event times step by 50 ms. The midpoint
        // move gives the view one step between grab and release. The idle after the up lets posted
        // redraws and range updates run before the caller reads the result.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
        AlbumFlow.idle();
    }
}
