package com.soldalio.shortvideo.master.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** The multi-track editor (issue 10), reached from home's "视频编辑" menu through the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private HomeActivity home;

    @Before
    public void setUp() {
        TestEnv.server();
        TestMedia.mediaStore();
        // the album's lists stay cached in this singleton, which outlives a test's app
        FileManager.getInstance().release();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view id (content_view when 0) in the row at position of a RecyclerView, scrolled into view first. */
    static void clickRow(RecyclerView rv, int position, int id) {
        rv.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        View target = h.itemView.findViewById(id == 0 ? R.id.content_view : id);
        (target != null ? target : h.itemView).performClick();
        idle();
    }

    static void clickRow(RecyclerView rv, int position) {
        clickRow(rv, position, 0);
    }

    /** Picks, on the album screen the request starts, the videos of the given lengths (s) and every picture; answers the caller. */
    static void pick(Activity caller, ShadowActivity.IntentForResult request, int videos, int images, int... seconds) {
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, request.intent).setup().get();
        RecyclerView rvVideo = album.findViewById(R.id.rv_video);
        RecyclerView rvImage = album.findViewById(R.id.rv_image);
        TestEnv.waitFor(() -> rvVideo.getAdapter().getItemCount() == videos && rvImage.getAdapter().getItemCount() == images, 20000);
        for (int sec : seconds) {
            for (int i = 0; i < videos; i++) {
                rvVideo.scrollToPosition(i);
                idle();
                TextView d = rvVideo.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_duration);
                if (d.getText().toString().equals(String.format("00:%02d", sec))) clickRow(rvVideo, i);
            }
        }
        if (seconds.length == 0) for (int i = 0; i < videos; i++) clickRow(rvVideo, i);
        if (images > 0) album.findViewById(R.id.tv_image).performClick();
        for (int i = 0; i < images; i++) clickRow(rvImage, i);
        album.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(album).getResultIntent();
        assertNotNull("nothing picked", result);
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Home → "视频编辑" → album (all items) → the editor, loaded with its clips. */
    VideoEditActivity openEditor(int videos, int images, int... seconds) {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.rv_menu);
        TestEnv.waitFor(() -> menu.getAdapter() != null, 5000);
        clickRow(menu, 0);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(SelectAlbumActivity.class.getName(), request.intent.getComponent().getClassName());
        pick(home, request, videos, images, seconds);
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), edit.getComponent().getClassName());
        // Robolectric hands out started intents last first; drop the album's, which is still queued
        while (shadowOf(home).getNextStartedActivity() != null) {
            idle();
        }
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, edit).setup().get();
        TestEnv.waitFor(() -> editor.getCompositionManager() != null
                && editor.getCompositionManager().getConnectLayers().size() == (seconds.length > 0 ? seconds.length : videos) + images
                && editor.getTotalDurationMs() > 0, 60000);
        return editor;
    }

    static long totalUs(CompositionManager m) {
        long t = 0;
        for (int i = 0; i < m.getConnectLayers().size(); i++) t += m.getCurrentLayerByIndex(i).getDisplayDurationUs();
        return t;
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
        for (int i = 0; i < 3; i++) if (m.getCurrentLayerByIndex(i) instanceof LSOConcatVideoLayer) videoLayers++;
        assertEquals(2, videoLayers);
        assertEquals(8_000_000, totalUs(m), 100_000);
        assertEquals(8_000_000, editor.getTotalDurationMs(), 100_000);
        assertEquals(320, editor.getCompositionView().getCompWidth());
        assertEquals(240, editor.getCompositionView().getCompHeight());
        assertEquals(3, ((RecyclerView) editor.findViewById(R.id.rv_video_pic)).getAdapter().getItemCount());
        // not a VIP: the logo overlay shows
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_logo).getVisibility());
        // back asks first: "继续编辑" stays, "退出" leaves
        editor.findViewById(R.id.iv_back).performClick();
        withText(latestDialog().getWindow().getDecorView(), "继续编辑").performClick();
        idle();
        assertTrue(!editor.isFinishing());
        editor.findViewById(R.id.iv_back).performClick();
        Dialog tips = latestDialog();
        assertNotNull(withText(tips.getWindow().getDecorView(), "视频还未保存，是否退出编辑？"));
        withText(tips.getWindow().getDecorView(), "退出").performClick();
        idle();
        assertTrue(editor.isFinishing());
    }

    static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog latestDialog() {
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        assertTrue(d.isShowing());
        return d;
    }

    /** A main-panel (rv_operate), cut-panel (rv_cut_operate) or music-menu (rv_music_menu) button. */
    static void operate(Activity editor, int panel, int position) {
        clickRow((RecyclerView) editor.findViewById(panel), position);
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags on a view from x0 to x1 at mid height. */
    static void drag(View v, float x0, float x1) {
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x0, y);
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
        touch(v, MotionEvent.ACTION_MOVE, x1, y);
        touch(v, MotionEvent.ACTION_UP, x1, y);
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the LoginActivity a gate started (phone + SMS code from the server's test path). */
    static void logIn(Intent loginIntent) throws Exception {
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        String phone = "13655500" + (100 + (int) (Math.random() * 800));
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.btn_send_code).performClick();
        String[] code = new String[1];
        TestEnv.waitFor(() -> {
            try {
                code[0] = TestEnv.get("/admin/sms-code?phone=" + phone).getString("captcha");
            } catch (Exception e) {
                code[0] = null;
            }
            return code[0] != null;
        }, 10000);
        ((EditText) login.findViewById(R.id.et_code)).setText(code[0]);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(login::isFinishing, 15000);
        assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
    }

    @Test
    public void addsAClipFromTheTimeline() {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        TestMedia.clip("b.mp4", 3, 320, 240, false);
        TestMedia.clip("c.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(3, 0, 2, 3);
        CompositionManager m = editor.getCompositionManager();
        assertEquals(5_000_000, totalUs(m), 100_000);
        editor.findViewById(R.id.iv_add_video).performClick();
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(1001, request.requestCode);
        assertEquals(9, request.intent.getIntExtra("max", 0));
        pick(editor, request, 3, 0, 4);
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
        assertTrue(thumb.getWidth() > 0);
        drag(thumb, thumb.getWidth() - 5, thumb.getWidth() / 2f);
        cut.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(2_000_000, video.getDisplayDurationUs(), 150_000);
        assertEquals(video.getDisplayDurationUs() + 3_000_000, editor.getTotalDurationMs(), 50_000);

        // speed: the bar applies on release; the clip's length follows
        long before = video.getDisplayDurationUs();
        operate(editor, R.id.rv_cut_operate, 4);
        Dialog speed = latestDialog();
        SeekBar bar = speed.findViewById(R.id.sb_speed);
        drag(bar, bar.getWidth() / 2f, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.19f);
        float x = Float.parseFloat(((TextView) speed.findViewById(R.id.tv_speed_value)).getText().toString().replace("x", ""));
        assertTrue("speed " + x, x > 1.5f && x < 2.5f);
        speed.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(before / x, video.getDisplayDurationUs(), 50_000);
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
        assertTrue(!video.isMirrorX());

        // a picture cannot be reversed
        clickRow(clips, 1, R.id.ll_video_pic);
        assertEquals(1, m.getCurrentPosition());
        operate(editor, R.id.rv_cut_operate, 9);
        assertEquals("图片无法倒叙", toast());

        // delete the picture; the last clip cannot be deleted
        operate(editor, R.id.rv_cut_operate, 8);
        TestEnv.waitFor(() -> m.getConnectLayers().size() == 1, 5000);
        assertEquals(1, clips.getAdapter().getItemCount());
        TestEnv.waitFor(() -> Math.abs(editor.getTotalDurationMs() - video.getDisplayDurationUs()) < 50_000, 10000);
        clickRow(clips, 0, R.id.ll_video_pic);
        operate(editor, R.id.rv_cut_operate, 8);
        assertEquals("必须保留1个素材", toast());
        assertEquals(1, m.getConnectLayers().size());
    }

    @Test
    public void addsASubtitle() {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        RecyclerView rows = editor.findViewById(R.id.rv_pic_music);
        for (boolean confirm : new boolean[]{true, false}) {
            operate(editor, R.id.rv_operate, 1);
            Dialog subtitle = latestDialog();
            subtitle.findViewById(R.id.ll_create_subtitle).performClick();
            Dialog text = latestDialog();
            ((EditText) text.findViewById(R.id.et_text)).setText(confirm ? "你好" : "再见");
            text.findViewById(R.id.btn_right).performClick();
            Dialog style = latestDialog();
            assertTrue(!subtitle.isShowing());
            assertEquals(confirm ? 1 : 2, m.getAddedLayers().size());
            style.findViewById(confirm ? R.id.iv_ok : R.id.iv_close).performClick();
            idle();
        }
        // the confirmed subtitle stays as a bitmap layer over the whole clip with its row; the cancelled one is gone
        assertEquals(1, m.getAddedLayers().size());
        LSOLayer layer = m.getAddedLayers().get(0).getLsoLayer();
        assertEquals("subtitle", layer.getTag());
        assertEquals(2_000_000, layer.getDisplayDurationUs(), 100_000);
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void addsMusicFromTheServerList() throws Exception {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        operate(editor, R.id.rv_operate, 2);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rl_music).getVisibility());
        operate(editor, R.id.rv_music_menu, 0);
        Dialog music = latestDialog();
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
        TestEnv.waitFor(() -> {
            list.scrollToPosition(0);
            idle();
            return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE;
        }, 20000);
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
        clickRow(list, 0);
        TestEnv.waitFor(() -> {
            list.scrollToPosition(0);
            idle();
            return list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_download).getVisibility() == View.GONE;
        }, 20000);
        clickRow(list, 0);
        assertEquals(1, m.getAddedLayers().size());
        LSOLayer layer = m.getAddedLayers().get(0).getLsoLayer();
        assertEquals("sticker", layer.getTag());
        assertEquals(300f, layer.getScaleWidth(), 0.1);
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.rv_pic_music)).getAdapter().getItemCount());
    }

    @Test
    public void logoRemovalNeedsLoginThenVip() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        View logo = editor.findViewById(R.id.rl_logo);
        logo.performClick();
        logIn(shadowOf(editor).getNextStartedActivity());
        logo.performClick();
        assertEquals(VipActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.VISIBLE, logo.getVisibility());
    }

    /** Rgb of one pixel of a video frame. */
    static int[] pixel(File video, double atS, int x, int y) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(atS), "-i", video.getAbsolutePath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] b = p.getInputStream().readAllBytes();
        p.waitFor();
        assertEquals(3, b.length);
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }

    @Test
    public void exportsAtTheSizesTheDialogOffers() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, true);
        TestMedia.picture("p.png", 200, 200, "blue");
        VideoEditActivity editor = openEditor(1, 1);
        // canvas: a red background shows beside the square picture
        operate(editor, R.id.rv_operate, 7);
        Dialog canvas = latestDialog();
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
        latestDialog().findViewById(R.id.btn_normal).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.rl_logo).getVisibility());
        Intent[] next = new Intent[1];
        TestEnv.waitFor(() -> (next[0] = shadowOf(editor).getNextStartedActivity()) != null, 120000);
        assertEquals(VideoPreviewActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(editor.isFinishing());
        File out = new File(next[0].getStringExtra("tempPath"));
        JSONObject probe = TestMedia.probe(out);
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
        assertTrue(audio);
        int[] bg = pixel(out, 3.5, 150, 272);
        assertTrue(Arrays.toString(bg), bg[0] > 200 && bg[1] < 80 && bg[2] < 80);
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
            assertEquals(i < 2 ? 1 : 3, request.intent.getIntExtra("media", -1));
            pick(editor, request, i < 2 ? 2 : 1, 0, picks[i][1]);
            if (i == 0) {
                assertEquals("添加失败", toast());
                assertEquals(0, m.getAddedLayers().size());
            }
        }
        // the clip stays as it was; two audio layers with their rows, each cut to the 3 s timeline
        assertEquals(1, m.getConnectLayers().size());
        assertEquals(3_000_000, editor.getTotalDurationMs(), 100_000);
        assertEquals(2, m.getAddedLayers().size());
        assertEquals(2_000_000, m.getAddedLayers().get(0).getLsoAudioLayer().getDisplayDurationUs(), 100_000);
        assertEquals(3_000_000, m.getAddedLayers().get(1).getLsoAudioLayer().getDisplayDurationUs(), 100_000);
        assertEquals(2, rows.getAdapter().getItemCount());
    }
}
