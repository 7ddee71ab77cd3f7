/*
 * Runs each Editor tool end to end under Robolectric: open the home screen, tap a tool's tile,
 * tick clips in the album, let the home screen start the tool, use its controls and export, then
 * save in the preview and inspect the written file with ffprobe and ffmpeg. The helpers are called
 * in a fixed order. openAlbum finds the tile and returns the album request, choose ticks clips and
 * returns the album result, pick hands that result back to home, start opens the tool, and
 * saveFromPreview waits for the export. order must date the clips before any album is built,
 * because album positions are looked up from its list.
 */
package com.soldalio.shortvideo.master.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.AddMarkActivity;
import com.soldalio.shortvideo.master.activity.videoedit.ClearMarkActivity;
import com.soldalio.shortvideo.master.activity.videoedit.CutSizeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.EditTextActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MultiScreenPlayActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoCompressActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoMagicActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoTogetherActivity;
import com.soldalio.shortvideo.master.model.MediaData;
import com.soldalio.shortvideo.master.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Issue 9: the Editor tab's tools, from the tile through the album to the saved video, checked with ffprobe. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolsTest {
    /**
     * Created lazily by openAlbum and reused for every tile within one test. JUnit makes a new
     * test instance for each test, so every test starts with null. pick and imageUri read it, so
     * openAlbum or pickFromTile has to run first.
     */
    private HomeActivity home;

    /**
     * Runs before every test, bringing the server up before the media library is prepared.
     */
    @Before
    public void setUp() {
        TestEnv.server();
        TestMedia.mediaStore();
    }

    @Test
    public void compressShowsTheSourceAndWritesASmallerFile() throws Exception {
        File src = TestMedia.clip("big.mp4", 3, 320, 240, true);
        TestMedia.deviceKnows(src);
        // OK with nothing ticked keeps the album open
        ShadowActivity.IntentForResult req = openAlbum("视频压缩");
        // The album is built from the request's own intent, so it sees exactly the extras the home
        // screen sent.
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, req.intent).setup().get();
        album.findViewById(R.id.btn_ok).performClick();
        assertEquals("请先选择素材", ShadowToast.getTextOfLatestToast());
        assertFalse(album.isFinishing());

        // The album that refused the empty OK is still open, so the same instance is reused for
        // the real pick.
        VideoCompressActivity tool = start(VideoCompressActivity.class, pick(req, album, src));
        String info = ((TextView) tool.findViewById(R.id.tv_video_info)).getText().toString();
        assertTrue(info, info.contains("320x240"));
        ViewGroup levels = tool.findViewById(R.id.rg_level);
        // The third level must list half of each side: 320x240 becomes 160x120, which the probed
        // width and height confirm after export.
        assertTrue(((TextView) levels.getChildAt(2)).getText().toString().contains("160x120"));
        levels.getChildAt(2).performClick();
        tool.findViewById(R.id.btn_export).performClick();
        File out = saveFromPreview(tool);
        JSONObject v = video(out);
        assertEquals(160, v.getIntValue("width"));
        assertEquals(120, v.getIntValue("height"));
        // Both the file size and the container bitrate must drop. The duration may differ from the
        // 3 s source by up to 0.3 s.
        assertTrue(out.length() < src.length());
        assertTrue(bitrate(out) < bitrate(src));
        assertEquals(3, TestMedia.duration(out), 0.3);
    }

    @Test
    public void cutSizeCropsToTheChosenRatio() throws Exception {
        File src = TestMedia.clip("wide.mp4", 2, 320, 240, false);
        CutSizeActivity tool = start(CutSizeActivity.class, pickFromTile("裁剪尺寸", src));
        ViewGroup ratios = tool.findViewById(R.id.ll_ratio);
        // The fourth ratio must read 16:9. Keeping the full 320 px width gives 320 * 9 / 16 = 180
        // px of height, the size asserted below.
        assertEquals("16:9", ((TextView) ratios.getChildAt(3)).getText().toString());
        ratios.getChildAt(3).performClick();
        tool.findViewById(R.id.btn_export).performClick();
        JSONObject v = video(saveFromPreview(tool));
        assertEquals(320, v.getIntValue("width"));
        assertEquals(180, v.getIntValue("height"));
    }

    @Test
    public void addMarkBurnsImageTextAndDoodleIn() throws Exception {
        File src = TestMedia.clip("plain.mp4", 2, 320, 240, true);
        File picture = TestMedia.picture("logo.png", 200, 100, "0x00FF00");
        AddMarkActivity tool = start(AddMarkActivity.class, pickFromTile("添加水印", src));
        // Lets posted main-thread work run before the first click on the tool.
        idle();
        tool.findViewById(R.id.btn_export).performClick();
        assertEquals("请先添加水印", ShadowToast.getTextOfLatestToast());
        // An export refused for lack of marks must start no activity at all.
        assertNull(shadowOf(tool).peekNextStartedActivity());

        // picture: the system picker answers with the media library's row of the picture
        tool.findViewById(R.id.tv_mark_image).performClick();
        Intent picker = shadowOf(tool).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // The picker's answer is simulated with the picture's content URI from the media library,
        // not with a file path.
        shadowOf(tool).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(imageUri(picture)));
        ViewGroup marks = tool.findViewById(R.id.fl_marks);
        // Child 0 of the mark layer is the view the doodle stroke is later sent to, so the picture
        // mark lands at index 1.
        assertEquals(2, marks.getChildCount());
        View imageMark = marks.getChildAt(1);
        idle();

        // text: EditTextActivity renders the words and returns them as the "image" bitmap
        tool.findViewById(R.id.tv_mark_text).performClick();
        Intent textIntent = shadowOf(tool).getNextStartedActivityForResult().intent;
        // The text editor is built from the very intent the tool started, so its result can be
        // handed back as a reply to that request.
        EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, textIntent).setup().get();
        ((EditText) edit.findViewById(R.id.et_text)).setText("水印 mark");
        idle();
        edit.findViewById(R.id.iv_banner_ok).performClick();
        assertTrue(edit.isFinishing());
        Intent text = shadowOf(edit).getResultIntent();
        assertTrue(text.getParcelableExtra("image") instanceof android.graphics.Bitmap);
        // The result code and intent are passed on exactly as the editor set them.
        shadowOf(tool).receiveResult(textIntent, shadowOf(edit).getResultCode(), text);
        assertEquals(3, marks.getChildCount());
        idle();
        // the text mark is dragged off the picture, down the left side
        View textMark = marks.getChildAt(2);
        // The text mark is pressed near its own top-left corner and moved to the layer's full
        // height, which drags it down. No ACTION_UP is sent for this drag.
        touch(textMark, MotionEvent.ACTION_DOWN, 2, 2);
        touch(textMark, MotionEvent.ACTION_MOVE, 2, marks.getHeight());

        // doodle: a stroke across the lower right part
        tool.findViewById(R.id.tv_mark_doodle).performClick();
        // The doodle surface is the first child, beneath the picture and text marks.
        View doodle = marks.getChildAt(0);
        int w = marks.getWidth(), h = marks.getHeight();
        // The stroke runs from 60% to 95% of the width at 80% of the height, so the pink check at
        // 80% width lies on the line.
        touch(doodle, MotionEvent.ACTION_DOWN, w * 0.6f, h * 0.8f);
        touch(doodle, MotionEvent.ACTION_MOVE, w * 0.95f, h * 0.8f);
        touch(doodle, MotionEvent.ACTION_UP, w * 0.95f, h * 0.8f);

        tool.findViewById(R.id.btn_export).performClick();
        File out = saveFromPreview(tool);
        JSONObject v = video(out);
        assertEquals(320, v.getIntValue("width"));
        assertEquals(240, v.getIntValue("height"));
        // The output must still have two streams after the marks are burnt in.
        assertEquals(2, streams(out).size());
        // in video px: the picture's middle is green, the stroke pink, and the text changed its corner
        float s = 320f / w;
        // The picture mark is sampled at its centre, computed from its own size with no offset, so
        // the check expects the mark at the layer's top-left. Green means a high green channel
        // with low red and blue.
        int[] green = rgb(out, (int) (imageMark.getWidth() * s / 2), (int) (imageMark.getHeight() * s / 2));
        assertTrue(Arrays.toString(green), green[1] > 180 && green[0] < 80 && green[2] < 80);
        // Pink here means red above 180 and green below 130 at the middle of the stroke.
        int[] pink = rgb(out, (int) (w * 0.8f * s), (int) (h * 0.8f * s));
        assertTrue(Arrays.toString(pink), pink[0] > 180 && pink[1] < 130);
        // The sample point is 2 px right of the dragged text mark's left edge, at its vertical
        // centre, both scaled. The frame there must differ from the source.
        int tx = (int) ((textMark.getX() + 2) * s), ty = (int) ((textMark.getY() + textMark.getHeight() / 2f) * s);
        assertFalse(Arrays.equals(rgb(src, tx, ty), rgb(out, tx, ty)));
    }

    @Test
    public void clearMarkNeedsARectangleAndRewritesIt() throws Exception {
        File src = TestMedia.clip("logo.mp4", 2, 320, 240, false);
        ClearMarkActivity tool = start(ClearMarkActivity.class, pickFromTile("擦除水印", src));
        idle();
        tool.findViewById(R.id.btn_export).performClick();
        assertEquals("请先在画面上框选要擦除的水印", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tool).peekNextStartedActivity());

        ViewGroup preview = tool.findViewById(R.id.fl_preview);
        // The selection overlay is the last child of the preview frame, and the touches are
        // dispatched straight to it.
        View rect = preview.getChildAt(preview.getChildCount() - 1);
        int w = rect.getWidth(), h = rect.getHeight();
        // a tap is an empty rectangle too
        touch(rect, MotionEvent.ACTION_DOWN, w / 2f, h / 2f);
        touch(rect, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        tool.findViewById(R.id.btn_export).performClick();
        // A down and up at the same point make an empty box, so export still starts nothing.
        assertNull(shadowOf(tool).peekNextStartedActivity());

        // Dragging from 25% to 50% of the overlay marks the box. If the overlay spans the whole
        // 320x240 frame, the box covers about x 80..160 and y 60..120, so (110, 90) lies inside it
        // and (300, 225) far outside.
        touch(rect, MotionEvent.ACTION_DOWN, w * 0.25f, h * 0.25f);
        touch(rect, MotionEvent.ACTION_MOVE, w * 0.5f, h * 0.5f);
        touch(rect, MotionEvent.ACTION_UP, w * 0.5f, h * 0.5f);
        tool.findViewById(R.id.btn_export).performClick();
        File out = saveFromPreview(tool);
        JSONObject v = video(out);
        assertEquals(320, v.getIntValue("width"));
        assertEquals(240, v.getIntValue("height"));
        // inside the box the picture changes; far outside it stays
        assertFalse(Arrays.equals(rgb(src, 110, 90), rgb(out, 110, 90)));
        int[] a = rgb(src, 300, 225), b = rgb(out, 300, 225);
        // Each channel outside the box may drift by up to 12 levels, which leaves room for
        // re-encoding.
        for (int i = 0; i < 3; i++) assertEquals(a[i], b[i], 12);
    }

    @Test
    public void extractVideoDropsTheSound() throws Exception {
        File src = TestMedia.clip("talk.mp4", 2, 320, 240, true);
        // The source has two streams before extraction, so the single stream below is the tool's
        // doing.
        assertEquals(2, streams(src).size());
        // This tile opens no tool screen. The export follows the album result directly, so the
        // preview is awaited on the home screen.
        pickFromTile("视频提取", src);
        File out = saveFromPreview(home);
        JSONArray streams = streams(out);
        assertEquals(1, streams.size());
        assertEquals("video", streams.getJSONObject(0).getString("codec_type"));
        assertEquals(2, TestMedia.duration(out), 0.3);
    }

    @Test
    public void multiScreenPutsTwoVideosSideBySide() throws Exception {
        File a = TestMedia.clip("left.mp4", 2, 320, 240, true);
        File b = TestMedia.clip("right.mp4", 2, 320, 240, false);
        // one video is not enough: the screen says so and closes
        MultiScreenPlayActivity one = start(MultiScreenPlayActivity.class, pickFromTile("多屏播放", a));
        assertEquals("请选择两个视频", ShadowToast.getTextOfLatestToast());
        assertTrue(one.isFinishing());

        MultiScreenPlayActivity tool = start(MultiScreenPlayActivity.class, pickFromTile("多屏播放", a, b));
        // The paths reach the tool in the order the clips were ticked.
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), tool.getIntent().getStringArrayListExtra("pathList"));
        tool.findViewById(R.id.btn_export).performClick();
        File out = saveFromPreview(tool);
        JSONObject v = video(out);
        // 640 = two 320 px sources side by side at their shared 240 px height.
        assertEquals(640, v.getIntValue("width"));
        assertEquals(240, v.getIntValue("height"));
        assertEquals(2, streams(out).size());
    }

    @Test
    public void videoMagicAddsAnEffectAndExports() throws Exception {
        File src = TestMedia.clip("magic.mp4", 2, 320, 240, false);
        VideoMagicActivity tool = start(VideoMagicActivity.class, pickFromTile("视频特效", src));
        idle();
        tool.findViewById(R.id.btn_done).performClick();
        assertEquals("请先添加特效", ShadowToast.getTextOfLatestToast());

        tool.findViewById(R.id.tv_add_effect).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The effect list sits inside the dialog's special-effects view. Position 1 is the second
        // effect.
        RecyclerView effects = dialog.findViewById(R.id.baseSpecialEffectsView).findViewById(R.id.rv_image);
        item(effects, 1).performClick();
        dialog.findViewById(R.id.iv_ok).performClick();
        assertFalse(dialog.isShowing());

        tool.findViewById(R.id.btn_done).performClick();
        File out = saveFromPreview(tool);
        JSONObject v = video(out);
        assertEquals(320, v.getIntValue("width"));
        assertEquals(240, v.getIntValue("height"));
        assertEquals(2, TestMedia.duration(out), 0.3);
    }

    /** Nothing in the app starts this screen (the join tile opens VideoEditActivity): it is started with the extra it reads. */
    @Test
    public void togetherJoinsTheAddedVideos() throws Exception {
        File a = TestMedia.clip("first.mp4", 2, 320, 240, true);
        File b = TestMedia.clip("second.mp4", 3, 320, 240, true);
        VideoTogetherActivity tool = Robolectric.buildActivity(VideoTogetherActivity.class,
                new Intent().putExtra("path", a.getPath())).setup().get();
        tool.findViewById(R.id.btn_done).performClick();
        assertEquals("至少两个视频才可以合成", ShadowToast.getTextOfLatestToast());

        // the add tile follows the first video
        RecyclerView strip = tool.findViewById(R.id.rv_video);
        // The strip holds the first video and, at position 1, the add tile.
        assertEquals(2, strip.getAdapter().getItemCount());
        item(strip, 1).performClick();
        ShadowActivity.IntentForResult req = shadowOf(tool).getNextStartedActivityForResult();
        assertEquals(SelectAlbumActivity.class.getName(), req.intent.getComponent().getClassName());
        // The clips are dated before the album is built, so its positions match the list choose
        // looks them up in.
        order();
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, req.intent).setup().get();
        // The album result goes back to the tool, not to the home screen.
        shadowOf(tool).receiveResult(req.intent, Activity.RESULT_OK, choose(album, b));
        assertEquals(3, strip.getAdapter().getItemCount());

        tool.findViewById(R.id.btn_done).performClick();
        File out = saveFromPreview(tool);
        // 2 s + 3 s = 5 s, with 0.4 s of slack.
        assertEquals(5, TestMedia.duration(out), 0.4);
        assertEquals(2, streams(out).size());
    }

    /** The first video gone by the time of the join: ffmpeg fails, the user is told, the button is free, the copies go. */
    @Test
    public void togetherTellsAFailedJoin() throws Exception {
        File a = TestMedia.clip("first.mp4", 2, 320, 240, true);
        File b = TestMedia.clip("second.mp4", 3, 320, 240, true);
        VideoTogetherActivity tool = Robolectric.buildActivity(VideoTogetherActivity.class,
                new Intent().putExtra("path", a.getPath())).setup().get();
        item(tool.findViewById(R.id.rv_video), 1).performClick();
        ShadowActivity.IntentForResult req = shadowOf(tool).getNextStartedActivityForResult();
        order();
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, req.intent).setup().get();
        shadowOf(tool).receiveResult(req.intent, Activity.RESULT_OK, choose(album, b));
        // Once deleted, the first video's path still sits in the tool's list but points to no
        // file.
        assertTrue(a.delete());
        while (shadowOf(tool).getNextStartedActivity() != null) ;
        // Snapshot of the entry names under VIDEO_PATH. A TreeSet makes the comparison independent
        // of list() order.
        Set<String> folders = new TreeSet<>(Arrays.asList(new File(Constants.VIDEO_PATH).list()));

        View done = tool.findViewById(R.id.btn_done);
        done.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // While the join runs, the progress dialog is showing and the button is disabled.
        assertTrue(progress.isShowing() && !done.isEnabled());
        // Waits up to 30 s for the button to be enabled again, which marks the end of the failed
        // join.
        TestEnv.waitFor(done::isEnabled, 30000);
        assertFalse(progress.isShowing());
        assertEquals("合成失败，请重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(tool).getNextStartedActivity());
        // The same folder names as before the click mean the join left nothing behind.
        assertEquals(folders, new TreeSet<>(Arrays.asList(new File(Constants.VIDEO_PATH).list())));
    }

    // ------------------------------------------------------------------ the way through the app

    /** HomeActivity, the Editor tab, the tile: the album request the home screen makes. */
    private ShadowActivity.IntentForResult openAlbum(String tile) {
        // Dates the clips first, so any album built from the returned request lists them in name
        // order.
        order();
        if (home == null) {
            home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        }
        // The tab click posts work, so the looper is idled before the tile lists are read.
        home.findViewById(R.id.tv_tab_editor).performClick();
        idle();
        // The hot list is searched before the more list, and the first tile whose title matches is
        // tapped.
        for (int id : new int[]{R.id.rv_hot, R.id.rv_more}) {
            RecyclerView rv = home.findViewById(id);
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                View v = item(rv, i);
                if (tile.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) {
                    v.performClick();
                    // The request the tap started must target the album screen.
                    ShadowActivity.IntentForResult req = shadowOf(home).getNextStartedActivityForResult();
                    assertEquals(SelectAlbumActivity.class.getName(), req.intent.getComponent().getClassName());
                    return req;
                }
            }
        }
        throw new AssertionError("no tile " + tile);
    }

    /**
     * Builds a new album from the home screen's request, ticks the clips and returns what the home
     * screen starts next.
     */
    private Intent pickFromTile(String tile, File... clips) {
        ShadowActivity.IntentForResult req = openAlbum(tile);
        return pick(req, Robolectric.buildActivity(SelectAlbumActivity.class, req.intent).setup().get(), clips);
    }

    /** Ticks the clips in the album, OK, hands the result to the home screen; what it starts next (null if nothing yet). */
    private Intent pick(ShadowActivity.IntentForResult req, SelectAlbumActivity album, File... clips) {
        // The album's result is delivered to home as the reply to its own request.
        shadowOf(home).receiveResult(req.intent, Activity.RESULT_OK, choose(album, clips));
        idle();
        // Consumes the next started activity. The result is null when home has started nothing.
        return shadowOf(home).getNextStartedActivity();
    }

    /** The clips, dated so that the album (newest first) lists them in name order. */
    private static List<File> order() {
        // Only .mp4 names in the media folder count as clips.
        List<File> all = new ArrayList<>(Arrays.asList(TestMedia.dir().listFiles((d, n) -> n.endsWith(".mp4"))));
        // Sorted by descending name, each file gets a fixed base time plus one second per index.
        // For a, b, c: c is oldest and a newest, so a newest-first album shows a, b, c. The
        // re-sort returns the list in that same order, so a clip's index equals its album
        // position.
        all.sort((x, y) -> y.getName().compareTo(x.getName()));
        for (int i = 0; i < all.size(); i++) all.get(i).setLastModified(1_600_000_000_000L + i * 1000L);
        all.sort((x, y) -> x.getName().compareTo(y.getName()));
        return all;
    }

    private static Intent choose(SelectAlbumActivity album, File... clips) {
        RecyclerView rv = album.findViewById(R.id.rv_video);
        List<File> all = order();
        // Waits up to 10 s until the album lists every clip, so indices from order are valid
        // adapter positions.
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == all.size(), 10000);
        // Clips are ticked in argument order.
        for (File clip : clips) item(rv, all.indexOf(clip)).findViewById(R.id.content_view).performClick();
        album.findViewById(R.id.btn_ok).performClick();
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        List<MediaData> list = (List<MediaData>) result.getSerializableExtra("list");
        assertEquals(clips.length, list.size());
        // The result list keeps that tick order, path for path.
        for (int i = 0; i < clips.length; i++) assertEquals(clips[i].getPath(), list.get(i).path);
        return result;
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // Fails when the intent opens a different screen than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T tool = Robolectric.buildActivity(cls, intent).setup().get();
        // what the way here started is done with
        while (shadowOf(tool).getNextStartedActivity() != null) ;
        return tool;
    }

    /** Waits for the preview the export opens, saves there, and returns the saved file. */
    private static File saveFromPreview(Activity from) {
        // A one-element array lets the lambda hand the consumed intent out.
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            // The condition both checks that the next start is the preview and consumes it. The
            // wait ends only when both hold.
            return i != null && VideoPreviewActivity.class.getName().equals(i.getComponent().getClassName())
                    && (next[0] = shadowOf(from).getNextStartedActivity()) != null;
        }, 30000);
        // The target path is read from the intent before the preview runs.
        File target = new File(next[0].getStringExtra("targetPath"));
        VideoPreviewActivity preview = Robolectric.buildActivity(VideoPreviewActivity.class, next[0]).setup().get();
        preview.findViewById(R.id.btn_done).performClick();
        TestEnv.waitFor(preview::isFinishing, 30000);
        assertEquals("视频已保存到相册", ShadowToast.getTextOfLatestToast());
        // After saving, the preview's temporary file must be gone.
        assertFalse(new File(next[0].getStringExtra("tempPath")).exists());
        assertTrue(target.length() > 0);
        return target;
    }

    // ------------------------------------------------------------------ views and files

    /** The laid-out view of an adapter position. */
    private static View item(RecyclerView rv, int position) {
        // Same one-element array trick as in saveFromPreview.
        View[] v = new View[1];
        TestEnv.waitFor(() -> {
            // Each poll advances the main looper by 20 ms, so layout can create the holder. The
            // wait gives up after 5 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
            return h != null && (v[0] = h.itemView) != null;
        }, 5000);
        return v[0];
    }

    private static void idle() {
        // Runs main-looper work posted within the next 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta keys.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once it has been dispatched.
        e.recycle();
    }

    private android.net.Uri imageUri(File picture) {
        // Looks up the picture's row by its file path in the DATA column.
        try (Cursor c = home.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.MediaColumns.DATA + "=?", new String[]{picture.getPath()}, null)) {
            // Fails if the media library has no row for the picture.
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID)));
        }
    }

    private static JSONArray streams(File f) {
        return TestMedia.probe(f).getJSONArray("streams");
    }

    private static JSONObject video(File f) {
        JSONArray s = streams(f);
        for (int i = 0; i < s.size(); i++) {
            // Returns the first stream whose codec_type is video.
            if ("video".equals(s.getJSONObject(i).getString("codec_type"))) return s.getJSONObject(i);
        }
        throw new AssertionError("no video stream in " + f);
    }

    private static long bitrate(File f) {
        // Reads the bitrate from the format section, for the whole container rather than a single
        // stream.
        return TestMedia.probe(f).getJSONObject("format").getLongValue("bit_rate");
    }

    /** Mean RGB of the 4x4 block at (x, y) of the frame at 0.5 s. */
    private static int[] rgb(File f, int x, int y) {
        try {
            // -ss before -i seeks the input to 0.5 s. crop=4:4:x:y cuts a 4x4 block at (x, y), and
            // the frame goes to stdout as raw rgb24.
            Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", "0.5", "-i", f.getPath(), "-frames:v", "1",
                    "-vf", "crop=4:4:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
            byte[] px = p.getInputStream().readAllBytes();
            assertEquals(0, p.waitFor());
            // 4 x 4 pixels x 3 bytes = 48. A crop partly off the frame would fail this.
            assertEquals(48, px.length);
            int[] sum = new int[3];
            // & 0xff turns signed bytes into 0..255, and i % 3 picks R, G or B. For example, 16
            // pixels of red 200 sum to 3200, and 3200 / 16 = 200.
            for (int i = 0; i < px.length; i++) sum[i % 3] += px[i] & 0xff;
            return new int[]{sum[0] / 16, sum[1] / 16, sum[2] / 16};
        } catch (Exception e) {
            // Any I/O, interrupt or assertion failure is rethrown unchecked, so callers need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }
}
