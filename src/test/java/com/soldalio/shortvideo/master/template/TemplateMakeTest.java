/*
 * Covers making a video from a template under Robolectric with native graphics, mostly through
 * TemplateFlow's steps from home to editor. Tests check the download into a folder named after the
 * MD5 of the zip's address, and its retry after a blocked write. They also check a hand-written
 * template with no music or slots, the VIP gate, and which media kind each slot accepts. Replacing
 * a slot and editing its text go through activity results handed over by hand, and the cut window
 * is checked on a longer clip. Helpers hash a string, delete a folder tree, open a detail screen
 * for a local template folder, and test whether a view animates by stepping the main looper's
 * clock.
 */
package com.soldalio.shortvideo.master.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lansosdk.aex.LSOAexImage;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.aevideo.AEImageEditTextActivity;
import com.soldalio.shortvideo.master.activity.aevideo.AEVideoSelectActivity;
import com.soldalio.shortvideo.master.activity.aevideo.AeVideoCutTimeActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoDetailActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoEditActivity;
import com.soldalio.shortvideo.master.ae.AeVideoPlayerController;
import com.soldalio.shortvideo.master.model.AEConfig;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;

/** Issue 11, making a video from a template: download, gates, slots, replace, text, cut window. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateMakeTest {

    private static String md5(String s) throws Exception {
        // %032x zero-pads to 32 hex digits, because BigInteger drops leading zeros. The tests
        // expect the download's folder and zip to carry this name.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    private static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion.
        // Children are removed first because a folder is deleted only when empty.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** A template unpacked by hand: this config.json and ae.json in a fresh folder, on its detail screen. */
    private static TemplateVideoDetailActivity local(String config, String ae) throws Exception {
        File folder = Files.createTempDirectory("template").toFile();
        Files.write(new File(folder, "config.json").toPath(), config.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "ae.json").toPath(), ae.getBytes(StandardCharsets.UTF_8));
        // The detail screen gets an info whose aePath points at the new folder and no download
        // address, so it works from the folder alone.
        VideoTemplateInfo info = new VideoTemplateInfo();
        info.title = "本地模板";
        info.aePath = folder.getAbsolutePath();
        return Robolectric.buildActivity(TemplateVideoDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TemplateVideoDetailActivity.class).putExtra("info", info)).setup().get();
    }

    /** Whether the view moves (an animation runs) in 300 ms of the main looper's clock, run a frame at a time. */
    private static boolean moves(View view) {
        float x = view.getTranslationX();
        // Fifteen 20 ms steps cover 300 ms of looper time. Only a changed translationX at the end
        // counts as movement.
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        return x != view.getTranslationX();
    }

    @Test
    public void downloadUnzipsIntoTheHashedFolderAndRetriesAfterAFailure() throws Exception {
        String url = TestEnv.HOST + "/files/template_2.zip";
        File folder = new File(Constants.AE_PATH, md5(url));
        File zip = new File(Constants.AE_PATH, md5(url) + ".zip");
        // Clears any earlier download so the button starts at 下载模版.
        delete(folder);
        zip.delete();
        // storage refuses the download's temporary file: the button comes back, nothing is unpacked
        File blocker = new File(zip.getPath() + ".tmp");
        // A directory at the .tmp path stops the download's temporary file from being written, so
        // the download fails.
        blocker.mkdirs();
        TemplateVideoDetailActivity detail = TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE);
        TextView make = detail.findViewById(R.id.btn_make);
        assertEquals("下载模版", make.getText().toString());
        make.performClick();
        // The button is disabled while the download runs and is enabled again when it ends, even
        // after a failure.
        assertFalse(make.isEnabled());
        TestEnv.waitFor(make::isEnabled, TemplateFlow.SLOW);
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertEquals("下载模版", make.getText().toString());
        assertFalse(new File(folder, "config.json").exists());

        // With the blocker removed, the same screen can retry and succeed.
        blocker.delete();
        TemplateFlow.downloaded(detail);
        assertTrue(zip.isFile());
        assertTrue(new File(folder, "ae.json").isFile());
        detail.findViewById(R.id.btn_make).performClick();
        // The picker's info has aeConfig paths resolved against the hashed folder and holds the
        // three elements, with type 2 on the second.
        VideoTemplateInfo info = (VideoTemplateInfo) TemplateFlow.next(detail, AEVideoSelectActivity.class)
                .getSerializableExtra("info");
        assertEquals(folder.getAbsolutePath(), info.aePath);
        assertEquals(folder + "/ae.json", info.aeConfig.aeJson);
        assertEquals(folder + "/music.mp3", info.aeConfig.music);
        assertEquals(3, info.aeConfig.elements.size());
        assertEquals(2, info.aeConfig.elements.get(1).type);
    }

    @Test
    public void aTemplateWithoutMusicOrSlotsLeavesThemUnsetAndItsPickerWaits() throws Exception {
        // The picture is dated ahead and the media library set up, so the image grid has an item
        // at index 0 for the pick below.
        TemplateFlow.newest(TestMedia.picture("unset.png", 320, 240, "red"));
        TestMedia.mediaStore();
        // config.json names no music, background or MV; ae.json has no slot
        TemplateVideoDetailActivity detail = local("{\"aeJson\":\"ae.json\",\"mvColor\":\"\",\"elements\":[]}",
                "{\"w\":720,\"h\":1280,\"duration\":2}");
        detail.findViewById(R.id.btn_make).performClick();
        Intent intent = TemplateFlow.next(detail, AEVideoSelectActivity.class);
        AEConfig config = ((VideoTemplateInfo) intent.getSerializableExtra("info")).aeConfig;
        assertTrue(new File(config.aeJson).isFile());
        assertNull(config.music);
        assertNull(config.bgVideo);
        assertNull(config.mvColor);
        assertNull(config.mvMask);

        // the picker cannot prepare it: 确定 and a picked picture leave it as it is
        AEVideoSelectActivity select = Robolectric.buildActivity(AEVideoSelectActivity.class, intent).setup().get();
        // Preparing a template without slots fails, and the picker shows an error toast.
        TestEnv.waitFor(() -> "模版有误，请重试".equals(ShadowToast.getTextOfLatestToast()), TemplateFlow.SLOW);
        select.findViewById(R.id.btn_ok).performClick();
        select.findViewById(R.id.tv_image).performClick();
        TemplateFlow.pick(select, R.id.rv_image, 0, 1);
        // Neither 确定 nor the picked picture finishes the picker or starts a screen.
        assertFalse(select.isFinishing());
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void vipTemplateSendsToLoginThenToVip() throws Exception {
        TemplateVideoDetailActivity detail = TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.VIP);
        // The VIP template's zip would be at this hashed path had it been downloaded.
        File zip = new File(Constants.AE_PATH, md5(TestEnv.HOST + "/files/template_1.zip") + ".zip");
        View make = detail.findViewById(R.id.btn_make);
        // The first click sends to login, which consumes that launch; the second, now logged in,
        // starts VipActivity instead of downloading.
        make.performClick();
        TemplateFlow.login(detail);
        make.performClick();
        TemplateFlow.next(detail, VipActivity.class);
        TemplateFlow.idle();
        assertEquals("下载模版", ((TextView) make).getText().toString());
        assertFalse(zip.exists());
    }

    @Test
    public void slotsTakeOnlyTheirKindAndAllMustBeFilled() {
        // Both inputs are dated ahead, so each is at index 0 in its grid.
        File clip = TemplateFlow.newest(TestMedia.clip("slot.mp4", 3, 320, 240, false));
        File picture = TemplateFlow.newest(TestMedia.picture("slot.png", 320, 240, "red"));
        AEVideoSelectActivity select = TemplateFlow.select(TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE));
        assertEquals("可选择3个图片或视频", ((TextView) select.findViewById(R.id.tv_video_number)).getText().toString());
        // the text slot comes filled with the template's own picture; the others are empty
        assertNull(TemplateFlow.slots().get(0).getUpdatePath());
        assertTrue(TemplateFlow.slots().get(1).getUpdatePath().endsWith("/text_1.png"));
        select.findViewById(R.id.btn_ok).performClick();
        TemplateFlow.idle();
        // 确定 is refused with a toast while any slot is empty.
        assertEquals("请替换全部素材后再进行下一步操作", ShadowToast.getTextOfLatestToast());

        // slot 1 takes videos only
        select.findViewById(R.id.tv_image).performClick();
        TemplateFlow.pick(select, R.id.rv_image, 0, 1);
        assertEquals("该素材仅可选择视频", ShadowToast.getTextOfLatestToast());
        assertNull(TemplateFlow.slots().get(0).getUpdatePath());
        select.findViewById(R.id.tv_video).performClick();
        TemplateFlow.pick(select, R.id.rv_video, 0, 1);
        // The picked video fills slot 0 with its exact path.
        assertEquals(clip.getAbsolutePath(), TemplateFlow.slots().get(0).getUpdatePath());
        // the focus skips the text slot to slot 3, which takes pictures only
        TemplateFlow.pick(select, R.id.rv_video, 0, 1);
        assertEquals("该素材仅可选择图片", ShadowToast.getTextOfLatestToast());
        // The refused video leaves slot 2 empty.
        assertNull(TemplateFlow.slots().get(2).getUpdatePath());
        select.findViewById(R.id.tv_image).performClick();
        TemplateFlow.pick(select, R.id.rv_image, 0, 1);
        assertEquals(picture.getAbsolutePath(), TemplateFlow.slots().get(2).getUpdatePath());

        select.findViewById(R.id.btn_ok).performClick();
        // With all three slots filled, 确定 starts the editor and finishes the picker.
        TemplateFlow.next(select, TemplateVideoEditActivity.class);
        assertTrue(select.isFinishing());
    }

    @Test
    public void replacingASlotOffersOnlyItsKind() {
        // an older picture (the album is read once per template and kept while it is edited)
        File other = TestMedia.picture("other.png", 240, 320, "blue");
        // 43,200,000 ms is half a day. other.png is dated after anything the run unpacked but
        // before first.png, which is a day ahead, so it sits at index 1 of the image grid.
        other.setLastModified(System.currentTimeMillis() + 43200000L);
        TemplateFlow.newest(TestMedia.clip("first.mp4", 3, 320, 240, false));
        TemplateFlow.newest(TestMedia.picture("first.png", 320, 240, "red"));
        TemplateVideoEditActivity edit = TemplateFlow.edit(TemplateFlow.select(TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE)));

        // the text slot cannot be replaced, the picture slot can
        TemplateFlow.row(edit, 1).findViewById(R.id.content_view).performClick();
        // Selecting the text row shows no delete button.
        assertEquals(View.GONE, TemplateFlow.row(edit, 1).findViewById(R.id.iv_delete).getVisibility());
        TemplateFlow.row(edit, 2).findViewById(R.id.content_view).performClick();
        // Delete on the selected picture row starts the picker for a result with request code
        // 1000.
        TemplateFlow.row(edit, 2).findViewById(R.id.iv_delete).performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        AEVideoSelectActivity picker = Robolectric.buildActivity(AEVideoSelectActivity.class, request.intent).setup().get();
        // In replace mode the picker hides the tab bar, the video grid and ll_ae_video_select,
        // leaving only pictures.
        assertEquals(View.GONE, picker.findViewById(R.id.ll_tab).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.rv_video).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.ll_ae_video_select).getVisibility());
        // Index 1 is other.png, and picking it returns RESULT_OK and finishes the picker.
        TemplateFlow.pick(picker, R.id.rv_image, 1, 2);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // receiveResult hands the picker's result to the editor's onActivityResult under the
        // original request.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TemplateFlow.idle();
        assertEquals(other.getAbsolutePath(), TemplateFlow.slots().get(2).getUpdatePath());
    }

    @Test
    public void cutPicksTheWindowOfTheVideoSlot() {
        // A 6 s clip, longer than the slot, so a cut window has room to move.
        File clip = TemplateFlow.newest(TestMedia.clip("long.mp4", 6, 320, 240, false));
        TemplateFlow.newest(TestMedia.picture("cut.png", 320, 240, "red"));
        TemplateVideoEditActivity edit = TemplateFlow.edit(TemplateFlow.select(TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE)));
        LSOAexImage slot = TemplateFlow.slots().get(0);
        // only the selected video slot offers the cut
        assertEquals(View.GONE, TemplateFlow.row(edit, 2).findViewById(R.id.iv_cut).getVisibility());
        View cut = TemplateFlow.row(edit, 0).findViewById(R.id.iv_cut);
        assertEquals(View.VISIBLE, cut.getVisibility());
        cut.performClick();

        TestMedia.deviceKnows(clip);
        ActivityController<AeVideoCutTimeActivity> controller = Robolectric.buildActivity(AeVideoCutTimeActivity.class,
                TemplateFlow.next(edit, AeVideoCutTimeActivity.class)).setup();
        AeVideoCutTimeActivity screen = controller.get();
        // The window length shown is 2.0s.
        assertEquals("2.0s", ((TextView) screen.findViewById(R.id.tv_crop_dur)).getText().toString());
        TextureView render = screen.findViewById(R.id.video_render_view);
        // The texture view gets no surface here, so its listener is called by hand with a new
        // SurfaceTexture as if one became ready.
        render.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), render.getWidth(), render.getHeight());
        RecyclerView thumbs = screen.findViewById(R.id.rv_video_pic);
        // all thumbnails in, the strip as wide as they are
        TestEnv.waitFor(() -> thumbs.getChildCount() > 0
                && thumbs.getChildCount() * thumbs.getChildAt(0).getWidth() == thumbs.getWidth(), TemplateFlow.SLOW);

        // scrolled to the end, the window holds the last 2 s of the 6 s clip (animation frames from
        // here on follow the looper's clock)
        ShadowChoreographer.setPaused(true);
        HorizontalScrollView scroll = screen.findViewById(R.id.scroll_ae);
        // The child's width minus the viewport's width is the largest scroll x, which puts the
        // window at the clip's end.
        scroll.scrollTo(scroll.getChildAt(0).getWidth() - scroll.getWidth(), 0);
        TemplateFlow.idle();
        // the scroll has settled: the window's indicator sweeps again, until the screen is gone
        View indicator = screen.findViewById(R.id.v_trans);
        assertTrue(moves(indicator));
        screen.findViewById(R.id.btn_done).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(clip.getAbsolutePath(), slot.getUpdatePath());
        // At the end of a 6 s clip, a 2 s window starts near 6 − 2 = 4 s. getCutStartUs is in
        // microseconds, hence the division by 1e6, and 0.3 s of slack is allowed.
        assertEquals(4.0, slot.getCutStartUs() / 1e6, 0.3);
        // After pause, stop and destroy, the indicator must no longer move.
        controller.pause().stop().destroy();
        assertFalse(moves(indicator));
    }

    @Test
    public void theEditorsSeekBarWaitsForItsPlayer() {
        // The controller is built on a plain Activity and never given a player.
        AeVideoPlayerController bar = new AeVideoPlayerController(Robolectric.buildActivity(Activity.class).setup().get());
        SeekBar seek = bar.findViewById(R.id.seekBar);
        // a step on the bar before setVideoView has attached a player
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // One right step leaves progress at 5, and the key is handled without a player attached.
        assertEquals(5, seek.getProgress());
    }

    @Test
    public void textSlotTakesTheTypedText() {
        TemplateFlow.newest(TestMedia.clip("text.mp4", 3, 320, 240, false));
        TemplateFlow.newest(TestMedia.picture("text.png", 320, 240, "red"));
        TemplateVideoEditActivity edit = TemplateFlow.edit(TemplateFlow.select(TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE)));
        TemplateFlow.row(edit, 1).findViewById(R.id.content_view).performClick();
        // Selecting the text row shows its edit button, which starts the text screen for a result
        // with request code 1002.
        View button = TemplateFlow.row(edit, 1).findViewById(R.id.btn_edit);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ShadowActivity.IntentForResult request = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(1002, request.requestCode);
        AEImageEditTextActivity text = Robolectric.buildActivity(AEImageEditTextActivity.class, request.intent).setup().get();

        // empty text is refused
        text.findViewById(R.id.btn_ok).performClick();
        TemplateFlow.idle();
        // The screen stays open, and the toast shows the hint string.
        assertFalse(text.isFinishing());
        assertEquals(text.getString(R.string.ae_edit_text_hint), ShadowToast.getTextOfLatestToast());

        ((EditText) text.findViewById(R.id.et_text)).setText("周末快乐 Happy weekend");
        text.findViewById(R.id.btn_ok).performClick();
        // A non-empty text finishes the screen with its result at once.
        assertTrue(text.isFinishing());
        Intent result = shadowOf(text).getResultIntent();
        AEConfig.Element element = (AEConfig.Element) result.getSerializableExtra("element");
        // The returned element keeps the slot's aeKey and points at a new image, not the
        // template's text_1.png.
        assertEquals("image_1", element.aeKey);
        File image = new File(element.imagePath);
        assertNotEquals("text_1.png", image.getName());
        // The probe must find a PNG stream with a non-zero width and height.
        JSONObject png = TestMedia.probe(image).getJSONArray("streams").getJSONObject(0);
        assertEquals("png", png.getString("codec_name"));
        assertTrue(png.getIntValue("width") > 0 && png.getIntValue("height") > 0);

        // Handing the result to the editor puts the new image's path into the text slot.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, result);
        TemplateFlow.idle();
        assertEquals(image.getAbsolutePath(), TemplateFlow.slots().get(1).getUpdatePath());
    }
}
