/*
 * Robolectric tests that drive the speed and reverse tools from the home screen's editor tiles,
 * through the album helpers in AlbumFlow, into the tool activity, and then check the exported file
 * with ffprobe and ffmpeg through TestMedia and the local ffmpeg helper. Each step builds the next
 * activity from the intent the previous one started, so the order of calls follows the real screen
 * order. The speed test also goes on into VideoPreviewActivity to check its back-press dialog and
 * the save path. The psnr and ffmpeg helpers run the ffmpeg executable by name, so it must be
 * found on the process search path.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.ReverseVideoActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoSpeedActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.zz.ui.dialog.TipsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Editor tab → 视频变速 / 视频倒放 → album → the tool on the video SDK stand-in → VideoPreviewActivity. */
@RunWith(RobolectricTestRunner.class)
public class SpeedReverseTest {

    @Test
    public void speedTwoHalvesTheDurationAndBackAsksBeforeSaving() {
        // The first clip's own duration is the reference that the exported files are measured
        // against.
        File clip = AlbumFlow.clips()[0];
        HomeActivity home = AlbumFlow.home();
        // AlbumFlow.tool returns the intent that the tile's album flow starts; checking its
        // component proves the tile led to the speed screen and not to another tool.
        Intent intent = AlbumFlow.tool(home, AlbumFlow.tile(home, "视频变速"), 2, 0);
        assertEquals(VideoSpeedActivity.class.getName(), intent.getComponent().getClassName());
        VideoSpeedActivity screen = Robolectric.buildActivity(VideoSpeedActivity.class, intent).setup().get();
        RecyclerView timeline = screen.findViewById(R.id.rv_video_pic);
        // The timeline adapter holds exactly one item only once the clip has loaded, so touching
        // the bar before this could act on an empty composition.
        TestEnv.waitFor(() -> timeline.getAdapter().getItemCount() == 1, AlbumFlow.SLOW);

        // the finger lets go of the speed bar at 2.0x (speed = (progress + 10) / 100)
        SeekBar bar = screen.findViewById(R.id.sb_speed);
        // Thumb x is the track's left padding plus progress/max of the usable track width, for
        // progress 190; by the formula above, (190 + 10) / 100 gives 2.0.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 190f / bar.getMax();
        long t = SystemClock.uptimeMillis();
        // Both events share one down time and the up comes 100 ms later, so the bar sees one press
        // and release at the same x, as a tap does.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        // Runs the posted work the release triggered before the speed label is read.
        AlbumFlow.idle();
        assertEquals("2.0", ((TextView) screen.findViewById(R.id.tv_speed_value)).getText().toString());

        screen.findViewById(R.id.btn_done).performClick();
        // AlbumFlow.started gives the intent the speed screen started, which carries the tempPath
        // and targetPath extras read below.
        Intent preview = AlbumFlow.started(screen);
        assertTrue(screen.isFinishing());
        File temp = new File(preview.getStringExtra("tempPath"));
        // A 2.0x speed halves the length, with 0.2 s of tolerance: a 4 s clip must give 1.8 to 2.2
        // s.
        assertEquals(TestMedia.duration(clip) / 2, TestMedia.duration(temp), 0.2);

        // back asks first; 保存 in the tips saves as the save button does
        VideoPreviewActivity previewScreen = Robolectric.buildActivity(VideoPreviewActivity.class, preview).setup().get();
        // Back must not finish the preview at once; it has to show the TipsDialog checked next.
        previewScreen.onBackPressed();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog && tips.isShowing());
        assertFalse(previewScreen.isFinishing());
        AlbumFlow.clickText(tips.getWindow().getDecorView(), "保存");
        // Saving runs off the main thread, so the test polls until the preview finishes instead of
        // asserting at once.
        TestEnv.waitFor(previewScreen::isFinishing, AlbumFlow.SLOW);
        File target = new File(preview.getStringExtra("targetPath"));
        // After the save the temp file is gone and only the target holds the result, still half
        // the clip's length.
        assertFalse(temp.exists());
        assertEquals(TestMedia.duration(clip) / 2, TestMedia.duration(target), 0.2);
        // The video cache list holds exactly one path, the target's, so a second save or a stale
        // temp entry would fail here.
        assertEquals(Collections.singletonList(target.getAbsolutePath()), VideoCacheUtils.getVideoPathList(home));
    }

    @Test
    public void reverseAndRotateShowInTheExport() throws Exception {
        File clip = AlbumFlow.clips()[0];
        HomeActivity home = AlbumFlow.home();
        Intent intent = AlbumFlow.tool(home, AlbumFlow.tile(home, "视频倒放"), 2, 0);
        assertEquals(ReverseVideoActivity.class.getName(), intent.getComponent().getClassName());
        ReverseVideoActivity screen = Robolectric.buildActivity(ReverseVideoActivity.class, intent).setup().get();
        RecyclerView timeline = screen.findViewById(R.id.rv_video_pic);
        // As in the speed test, the one-item timeline marks the clip as loaded.
        TestEnv.waitFor(() -> timeline.getAdapter().getItemCount() == 1, AlbumFlow.SLOW);

        RecyclerView operations = screen.findViewById(R.id.rv_operate);
        // clickItem returns true only when a row with that text was found and clicked, so a
        // renamed operation fails here and not later in the export checks.
        assertTrue(AlbumFlow.clickItem(operations, "倒序"));
        assertTrue(AlbumFlow.clickItem(operations, "旋转"));
        screen.findViewById(R.id.btn_export).performClick();
        Intent preview = AlbumFlow.started(screen);
        File out = new File(preview.getStringExtra("tempPath"));

        // the frame keeps the clip's 320x240; the picture turned upright fills 180x240 of it
        JSONObject video = TestMedia.probe(out).getJSONArray("streams").getJSONObject(0);
        assertEquals(320, video.getIntValue("width"));
        assertEquals(240, video.getIntValue("height"));
        // Reversing and rotating must not change the length, within 0.2 s.
        assertEquals(TestMedia.duration(clip), TestMedia.duration(out), 0.2);
        // cropdetect prints a crop=w:h:x:y estimate as it reads frames; limit=24 treats near-black
        // pixels as border and round=2 keeps sizes even.
        String crop = ffmpeg("-i", out.getPath(), "-vf", "cropdetect=limit=24:round=2", "-f", "null", "-");
        Matcher m = Pattern.compile("crop=(\\d+):(\\d+):(\\d+):(\\d+)").matcher(crop);
        String last = null;
        while (m.find()) last = m.group();
        // A quarter turn makes the 320x240 picture 240x320; fitted to height 240 it is 240*240/320
        // = 180 wide, centred at x = (320 - 180) / 2 = 70.
        assertEquals("crop=180:240:70:0", last);

        // its first frame is the clip's last one turned a quarter clockwise, not its first one
        double reversed = psnr(out, clip, "reverse,trim=end_frame=1,transpose=1,scale=180:240");
        double forward = psnr(out, clip, "trim=end_frame=1,transpose=1,scale=180:240");
        // The reversed match must score above 25 dB and beat the forward-frame match by more than
        // 5 dB, so a clip that was only rotated, not reversed, fails.
        assertTrue(reversed + " dB vs " + forward + " dB", reversed > 25 && reversed > forward + 5);
    }

    /** Leaving either screen before its composition is sized (that callback still queued) closes it without a crash. */
    @Test
    public void leavingBeforeTheCompositionIsSized() {
        Intent intent = new Intent().putExtra("path", AlbumFlow.clips()[0].getPath());
        // create() then destroy() with no resume or layout, so the composition's size callback is
        // still queued when the screen goes away.
        assertTrue(Robolectric.buildActivity(VideoSpeedActivity.class, intent).create().destroy().get().isDestroyed());
        assertTrue(Robolectric.buildActivity(ReverseVideoActivity.class, intent).create().destroy().get().isDestroyed());
    }

    /** PSNR of the export's first frame (the picture area) against a frame the filter takes from the clip. */
    private static double psnr(File out, File clip, String clipFilter) throws Exception {
        // The first input keeps its first frame, cropped to the 180x240 picture area at x 70; the
        // second goes through clipFilter; both restart their timestamps so psnr pairs the two
        // frames.
        String log = ffmpeg("-i", out.getPath(), "-i", clip.getPath(), "-filter_complex",
                "[0:v]trim=end_frame=1,crop=180:240:70:0,setpts=PTS-STARTPTS[a];[1:v]" + clipFilter
                        + ",setpts=PTS-STARTPTS[b];[a][b]psnr", "-f", "null", "-");
        // ffmpeg's psnr filter logs an average figure, or inf when the frames are identical.
        Matcher m = Pattern.compile("average:([0-9.]+|inf)").matcher(log);
        assertTrue(log, m.find());
        // inf becomes 100 so that the callers' number comparisons still work.
        return "inf".equals(m.group(1)) ? 100 : Double.parseDouble(m.group(1));
    }

    private static String ffmpeg(String... args) throws Exception {
        // Puts "ffmpeg" ahead of the caller's arguments to form the full command line.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "ffmpeg";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // stderr is merged into stdout because ffmpeg writes its log, including the cropdetect and
        // psnr lines, to stderr.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The whole output is read before waitFor, so a full pipe cannot block the process while
        // the test waits on it.
        String log = new String(p.getInputStream().readAllBytes(), "UTF-8");
        // A non-zero exit fails the test with the full log as the message.
        assertEquals(log, 0, p.waitFor());
        return log;
    }
}
