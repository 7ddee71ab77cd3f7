/*
 * Runs the multi-track video editor end to end under Robolectric with native graphics. Each test
 * first creates small media files with TestMedia and opens the editor over them through the
 * EditorFlow helpers. It then works the editor through its views and dialogs and checks the
 * CompositionManager's layers, the timeline length and the activities the editor starts. Steps
 * that finish in the background, such as adding clips, downloads and export, are polled with
 * TestEnv.waitFor, which takes a condition and a millisecond timeout. Durations are compared in
 * microseconds with tolerances because decoded media lengths drift slightly.
 */
package com.soldalio.shortvideo.master.editor;

import static com.soldalio.shortvideo.master.editor.EditorFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOConcatVideoLayer;
import com.lansosdk.box.LSOLayer;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Arrays;

/** The multi-track editor (issue 10), reached from home's "视频编辑" menu through the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    @Before
    public void setUp() {
        // Runs before every test, so each one starts from whatever state prepare() sets up rather
        // than from what an earlier test left behind.
        prepare();
    }

    @Test
    public void opensWithTwoClipsAndAPicture() {
        TestMedia.clip("a.mp4", 2, 320, 240, true);
        TestMedia.clip("b.mp4", 3, 320, 240, true);
        TestMedia.picture("p.png", 200, 200, "red");
        VideoEditActivity editor = openEditor(2, 1);
        CompositionManager m = editor.getCompositionManager();
        // two video layers and one picture layer (3 s) laid end to end; the composition takes the first video's size
        int videoLayers = 0;
        // Only the first three layer positions are counted, which matches the three items picked:
        // two clips and one picture.
        for (int i = 0; i < 3; i++) if (m.getCurrentLayerByIndex(i) instanceof LSOConcatVideoLayer) videoLayers++;
        assertEquals(2, videoLayers);
        // Worked total: 2 s + 3 s + 3 s for the picture gives 8,000,000 µs, with 0.1 s allowed for
        // container rounding.
        assertEquals(8_000_000, totalUs(m), 100_000);
        // Compared against the same 8,000,000 figure, so getTotalDurationMs is on the microsecond
        // scale here despite its name.
        assertEquals(8_000_000, editor.getTotalDurationMs(), 100_000);
        assertEquals(320, editor.getCompositionView().getCompWidth());
        assertEquals(240, editor.getCompositionView().getCompHeight());
        // The clip strip holds one row per timeline item, so three rows for the two clips and the
        // picture.
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.rv_video_pic)).getAdapter().getItemCount());
        // not a VIP: the logo overlay shows
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_logo).getVisibility());
        // back asks first: "继续编辑" stays, "退出" leaves
        editor.findViewById(R.id.iv_back).performClick();
        // The first exit dialog is dismissed with its keep-editing button; after idling, the
        // activity must still be alive.
        withText(latestDialog().getWindow().getDecorView(), "继续编辑").performClick();
        idle();
        assertTrue(!editor.isFinishing());
        editor.findViewById(R.id.iv_back).performClick();
        // The second back press opens a new dialog, and latestDialog returns that newest one, not
        // the dismissed one.
        Dialog tips = latestDialog();
        assertNotNull(withText(tips.getWindow().getDecorView(), "视频还未保存，是否退出编辑？"));
        withText(tips.getWindow().getDecorView(), "退出").performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void addsAClipFromTheTimeline() {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        TestMedia.clip("b.mp4", 3, 320, 240, false);
        TestMedia.clip("c.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(3, 0, 2, 3);
        CompositionManager m = editor.getCompositionManager();
        // Only the 2 s and 3 s clips are on the timeline at first, so 5 s; c.mp4 is added later.
        assertEquals(5_000_000, totalUs(m), 100_000);
        editor.findViewById(R.id.iv_add_video).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(9, request.intent.getIntExtra("max", 0));
        // Answers the captured request with a selection; adding the 4 s clip should give 5 s + 4 s
        // = 9 s.
        pick(editor, request, 3, 0, 4);
        // Adding a clip finishes in the background, so the test waits for three layers and a total
        // above 8 s before checking exact values.
        TestEnv.waitFor(() -> m.getConnectLayers().size() == 3 && editor.getTotalDurationMs() > 8_000_000, 30000);
        assertEquals(9_000_000, totalUs(m), 100_000);
        assertEquals(9_000_000, editor.getTotalDurationMs(), 100_000);
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.rv_video_pic)).getAdapter().getItemCount());
    }

    @Test
    public void editsTheSelectedClip() {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        TestMedia.picture("p.png", 200, 200, "blue");
        VideoEditActivity editor = openEditor(1, 1);
        CompositionManager m = editor.getCompositionManager();
        RecyclerView clips = editor.findViewById(R.id.rv_video_pic);
        // tapping the video's thumbnails selects it and opens the cut panel
        clickRow(clips, 0, R.id.ll_video_pic);
        assertEquals(0, m.getCurrentPosition());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_cut).getVisibility());
        LSOLayer video = m.getCurrentLayer();
        assertEquals(4_000_000, video.getDisplayDurationUs(), 100_000);

        // trim: the right border dragged to the middle keeps the first half
        operate(editor, R.id.rv_cut_operate, 1);
        Dialog cut = latestDialog();
        View thumb = cut.findViewById(R.id.thumbView);
        // A zero width would mean no layout had run, and the drag coordinates below would then be
        // meaningless.
        assertTrue(thumb.getWidth() > 0);
        // Drags from 5 px inside the right edge to the centre, so the 4 s clip keeps about its
        // first 2 s.
        drag(thumb, thumb.getWidth() - 5, thumb.getWidth() / 2f);
        cut.findViewById(R.id.iv_ok).performClick();
        idle();
        // The tolerance is wider than elsewhere because a drag in pixels only roughly maps to
        // time.
        assertEquals(2_000_000, video.getDisplayDurationUs(), 150_000);
        // The timeline is the trimmed clip plus the 3 s picture, for example 2 s + 3 s = 5 s.
        assertEquals(video.getDisplayDurationUs() + 3_000_000, editor.getTotalDurationMs(), 50_000);

        // speed: the bar applies on release; the clip's length follows
        long before = video.getDisplayDurationUs();
        operate(editor, R.id.rv_cut_operate, 4);
        Dialog speed = latestDialog();
        SeekBar bar = speed.findViewById(R.id.sb_speed);
        // Drags the thumb to 19% of the track width, measured between the paddings; the speed this
        // gives is read back from the label rather than assumed.
        drag(bar, bar.getWidth() / 2f, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.19f);
        // The trailing x is stripped from the label so the rest parses as a float.
        float x = Float.parseFloat(((TextView) speed.findViewById(R.id.tv_speed_value)).getText().toString().replace("x", ""));
        assertTrue("speed " + x, x > 1.5f && x < 2.5f);
        speed.findViewById(R.id.iv_ok).performClick();
        idle();
        // Speed divides the clip length: a 2,000,000 µs clip at 2.0 becomes 1,000,000 µs.
        assertEquals(before / x, video.getDisplayDurationUs(), 50_000);
        // The total updates after the clip does, so it is polled until it equals the new clip
        // length plus 3 s.
        TestEnv.waitFor(() -> Math.abs(editor.getTotalDurationMs() - video.getDisplayDurationUs() - 3_000_000) < 50_000, 10000);

        // reverse, rotate, mirror left-right then up-down
        operate(editor, R.id.rv_cut_operate, 9);
        assertTrue(((LSOConcatVideoLayer) video).isVideoReverse());
        operate(editor, R.id.rv_cut_operate, 11);
        assertEquals(90f, video.getRotation(), 0.01);
        operate(editor, R.id.rv_cut_operate, 11);
        assertEquals(180f, video.getRotation(), 0.01);
        operate(editor, R.id.rv_cut_operate, 12);
        assertTrue(video.isMirrorX());
        operate(editor, R.id.rv_cut_operate, 13);
        // After the up-down action, the clip is checked as no longer mirrored in X.
        assertTrue(!video.isMirrorX());

        // a picture cannot be reversed
        clickRow(clips, 1, R.id.ll_video_pic);
        assertEquals(1, m.getCurrentPosition());
        operate(editor, R.id.rv_cut_operate, 9);
        // Reversing is refused for the picture layer, and the toast text is the only result.
        assertEquals("图片无法倒叙", toast());

        // delete the picture; the last clip cannot be deleted
        operate(editor, R.id.rv_cut_operate, 8);
        TestEnv.waitFor(() -> m.getConnectLayers().size() == 1, 5000);
        assertEquals(1, clips.getAdapter().getItemCount());
        // Once the picture is gone, the total must equal the video's own length.
        TestEnv.waitFor(() -> Math.abs(editor.getTotalDurationMs() - video.getDisplayDurationUs()) < 50_000, 10000);
        clickRow(clips, 0, R.id.ll_video_pic);
        operate(editor, R.id.rv_cut_operate, 8);
        // With a single item left, delete shows this toast and the layer count stays at 1.
        assertEquals("必须保留1个素材", toast());
        assertEquals(1, m.getConnectLayers().size());
    }

    @Test
    public void addsASubtitle() {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        RecyclerView rows = editor.findViewById(R.id.rv_pic_music);
        // The first pass confirms the style dialog with iv_ok and the second cancels it with
        // iv_close.
        for (boolean confirm : new boolean[]{true, false}) {
            operate(editor, R.id.rv_operate, 1);
            Dialog subtitle = latestDialog();
            subtitle.findViewById(R.id.ll_create_subtitle).performClick();
            Dialog text = latestDialog();
            ((EditText) text.findViewById(R.id.et_text)).setText(confirm ? "你好" : "再见");
            text.findViewById(R.id.btn_right).performClick();
            Dialog style = latestDialog();
            // The subtitle menu dialog has already closed by the time the style dialog is open.
            assertTrue(!subtitle.isShowing());
            // The layer exists as soon as the text is submitted, before the style is confirmed: 1
            // on the first pass, 2 on the second.
            assertEquals(confirm ? 1 : 2, m.getAddedLayers().size());
            style.findViewById(confirm ? R.id.iv_ok : R.id.iv_close).performClick();
            idle();
        }
        // the confirmed subtitle stays as a bitmap layer over the whole clip with its row; the cancelled one is gone
        assertEquals(1, m.getAddedLayers().size());
        LSOLayer layer = m.getAddedLayers().get(0).getLsoLayer();
        assertEquals("subtitle", layer.getTag());
        // The subtitle spans the whole 2 s clip.
        assertEquals(2_000_000, layer.getDisplayDurationUs(), 100_000);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void addsMusicFromTheServerList() throws Exception {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        // Operation item 2 opens the music panel, whose first menu entry opens the server list.
        operate(editor, R.id.rv_operate, 2);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_music).getVisibility());
        operate(editor, R.id.rv_music_menu, 0);
        Dialog music = latestDialog();
        // The list loads from the network in the background; the test needs more than five rows so
        // that row 4 exists.
        TestEnv.waitFor(() -> music.findViewById(R.id.rv_music) != null
                && ((RecyclerView) music.findViewById(R.id.rv_music)).getAdapter() != null
                && ((RecyclerView) music.findViewById(R.id.rv_music)).getAdapter().getItemCount() > 5, 15000);
        RecyclerView list = music.findViewById(R.id.rv_music);
        // a VIP track asks for login first
        clickRow(list, 4);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        // a free track: the first tap downloads it, the next one puts it on the timeline
        clickRow(list, 0);
        // The poll scrolls back and idles so that row 0 has a bound view holder, then requires
        // both a complete file and a hidden download icon.
        TestEnv.waitFor(() -> {
            list.scrollToPosition(0);
            idle();
            return finished(Constants.MUSIC_PATH)
                    && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE;
        }, 20000);
        idle();
        // With the file downloaded, the second tap on the same row adds the audio layer right
        // away.
        clickRow(list, 0);
        assertEquals(1, m.getAddedLayers().size());
        LSOAudioLayer audio = m.getAddedLayers().get(0).getLsoAudioLayer();
        assertNotNull(audio);
        music.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rv_pic_music)).getAdapter().getItemCount());
        // the layer plays the downloaded file from the start, as long as the file (2.04 s) within the 3 s timeline
        File[] downloaded = new File(Constants.MUSIC_PATH).listFiles();
        assertTrue(downloaded != null && downloaded.length == 1);
        assertEquals("audio", TestMedia.probe(downloaded[0]).getJSONArray("streams").getJSONObject(0).getString("codec_type"));
        assertEquals(0, audio.getStartTimeOfComp());
        // Expected length is the shorter of the 3 s timeline and the file, for example min(3.0,
        // 2.04) × 1e6 = 2,040,000 µs.
        assertEquals(Math.min(3.0, TestMedia.duration(downloaded[0])) * 1e6, audio.getDisplayDurationUs(), 50_000);
    }

    @Test
    public void addsASticker() {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        operate(editor, R.id.rv_operate, 3);
        Dialog sticker = latestDialog();
        TestEnv.waitFor(() -> sticker.findViewById(R.id.rv_sticker) != null
                && ((RecyclerView) sticker.findViewById(R.id.rv_sticker)).getAdapter() != null
                && ((RecyclerView) sticker.findViewById(R.id.rv_sticker)).getAdapter().getItemCount() > 0, 15000);
        RecyclerView list = sticker.findViewById(R.id.rv_sticker);
        // The first tap starts the sticker download, which is polled the same way as the music
        // download.
        clickRow(list, 0);
        TestEnv.waitFor(() -> {
            list.scrollToPosition(0);
            idle();
            return finished(Constants.STICKER_PATH)
                    && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE;
        }, 20000);
        idle();
        clickRow(list, 0);
        assertEquals(1, m.getAddedLayers().size());
        LSOLayer layer = m.getAddedLayers().get(0).getLsoLayer();
        assertEquals("sticker", layer.getTag());
        // A newly added sticker is checked to have a scale width of 300.
        assertEquals(300f, layer.getScaleWidth(), 0.1);
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rv_pic_music)).getAdapter().getItemCount());
    }

    @Test
    public void logoRemovalNeedsLoginThenVip() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        View logo = editor.findViewById(R.id.rl_logo);
        // The first tap, made while logged out, starts login; logIn completes that flow from the
        // started intent.
        logo.performClick();
        logIn(shadowOf(editor).getNextStartedActivity());
        // Logged in but not VIP, the second tap opens VipActivity and the logo stays.
        logo.performClick();
        assertEquals(VipActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    @Test
    public void exportsAtTheSizesTheDialogOffers() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, true);
        TestMedia.picture("p.png", 200, 200, "blue");
        VideoEditActivity editor = openEditor(1, 1);
        // canvas: a red background shows beside the square picture
        operate(editor, R.id.rv_operate, 7);
        Dialog canvas = latestDialog();
        // The colour swatch is found by its colour int tag, here the red used in the pixel check
        // below.
        canvas.findViewById(R.id.colorSeekBar).findViewWithTag(0xFFF44336).performClick();
        canvas.findViewById(R.id.iv_ok).performClick();
        idle();

        // export needs login
        editor.findViewById(R.id.btn_export).performClick();
        logIn(shadowOf(editor).getNextStartedActivity());
        // the HD sizes need VIP: nothing is exported
        for (int hd : new int[]{R.id.btn_high, R.id.btn_super}) {
            editor.findViewById(R.id.btn_export).performClick();
            latestDialog().findViewById(hd).performClick();
            idle();
            assertEquals(VipActivity.class.getName(),
                    shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
            assertTrue(!editor.isFinishing());
        }
        editor.findViewById(R.id.btn_export).performClick();
        // The normal size starts the export and hides the on-screen logo view at once.
        latestDialog().findViewById(R.id.btn_normal).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.rl_logo).getVisibility());
        Intent[] next = new Intent[1];
        // A one-element array carries the intent out of the lambda, which can only capture
        // effectively final locals; export may take up to two minutes.
        TestEnv.waitFor(() -> (next[0] = shadowOf(editor).getNextStartedActivity()) != null, 120000);
        assertEquals(VideoPreviewActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(editor.isFinishing());
        File out = new File(next[0].getStringExtra("tempPath"));
        JSONObject probe = TestMedia.probe(out);
        // The 2 s clip plus the 3 s picture give a 5 s file.
        assertEquals(5.0, probe.getJSONObject("format").getDoubleValue("duration"), 0.2);
        JSONArray streams = probe.getJSONArray("streams");
        boolean audio = false;
        for (int i = 0; i < streams.size(); i++) {
            JSONObject st = streams.getJSONObject(i);
            if ("video".equals(st.getString("codec_type"))) {
                assertEquals(960, st.getIntValue("width"));
                assertEquals(544, st.getIntValue("height"));
            }
            audio |= "audio".equals(st.getString("codec_type"));
        }
        // The clip was made with sound, so the output must keep an audio stream.
        assertTrue(audio);
        // 3.5 s falls inside the picture's span from 2 s to 5 s; x = 150 is left of the centred
        // square, so it shows the red canvas.
        int[] bg = pixel(out, 3.5, 150, 272);
        assertTrue(Arrays.toString(bg), bg[0] > 200 && bg[1] < 80 && bg[2] < 80);
        // x = 480 is the frame's horizontal centre, inside the blue picture.
        int[] pic = pixel(out, 3.5, 480, 272);
        assertTrue(Arrays.toString(pic), pic[2] > 200 && pic[0] < 80);
        // not a VIP: the half-transparent white logo lies over the red at the bottom right
        int[] logo = pixel(out, 3.5, 797, 521);
        assertTrue(Arrays.toString(logo), logo[0] > 200 && logo[1] > 120 && logo[2] > 120);
    }

    @Test
    public void addsAudioFromAVideoOrAFile() throws Exception {
        TestMedia.clip("silent.mp4", 3, 320, 240, false);
        TestMedia.clip("voice.mp4", 2, 320, 240, true);
        // Makes a 4 s, 220 Hz sine file with the host's ffmpeg; a non-zero exit would mean the
        // file is missing.
        Process mk = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=220:duration=4",
                new File(TestMedia.dir(), "song.mp3").getAbsolutePath()).start();
        assertEquals(0, mk.waitFor());
        VideoEditActivity editor = openEditor(2, 0, 3);
        CompositionManager m = editor.getCompositionManager();
        RecyclerView rows = editor.findViewById(R.id.rv_pic_music);
        operate(editor, R.id.rv_operate, 2);
        // "from a video" (304) lists videos only; a video without sound adds nothing
        int[][] picks = {{3, 3}, {3, 2}, {4, 4}};
        for (int i = 0; i < picks.length; i++) {
            operate(editor, R.id.rv_music_menu, i < 2 ? 3 : 4);
            ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
            // Menu item 3 sends media 1 and item 4 sends media 3 in the picker intent.
            assertEquals(i < 2 ? 1 : 3, request.intent.getIntExtra("media", -1));
            pick(editor, request, i < 2 ? 2 : 1, 0, picks[i][1]);
            // The first pick is the silent clip, so adding fails with a toast and no layer.
            if (i == 0) {
                assertEquals("添加失败", toast());
                assertEquals(0, m.getAddedLayers().size());
            }
        }
        // the clip stays as it was; two audio layers with their rows, each cut to the 3 s timeline
        assertEquals(1, m.getConnectLayers().size());
        assertEquals(3_000_000, editor.getTotalDurationMs(), 100_000);
        assertEquals(2, m.getAddedLayers().size());
        // The 2 s voice track fits the timeline, while the 4 s song below is cut to the 3 s
        // timeline.
        assertEquals(2_000_000, m.getAddedLayers().get(0).getLsoAudioLayer().getDisplayDurationUs(), 100_000);
        assertEquals(3_000_000, m.getAddedLayers().get(1).getLsoAudioLayer().getDisplayDurationUs(), 100_000);
        assertEquals(2, rows.getAdapter().getItemCount());
    }

    /** A download into dir is complete: its file is there under its final name (DownloadUtils renames the .tmp at the end). */
    private static boolean finished(String dir) {
        // Only the first entry is checked, so this expects a single download in the folder.
        String[] names = new File(dir).list();
        // list() is null when the folder does not exist, and the array is empty before the
        // download creates any file.
        return names != null && names.length > 0 && !names[0].endsWith(".tmp");
    }
}
