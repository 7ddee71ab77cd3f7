/*
 * Robolectric tests for the video editor's remaining jobs: clip replacement, per-clip dialogs,
 * animations, transitions, keyframes, overlays such as watermarks, stickers, sound, voice, effects
 * and MVs, and the VIP export. Each test makes clips with TestMedia, opens the editor through
 * EditorFlow, drives panels by position and then asserts on the CompositionManager's layers.
 * Values with no getter are read through kept, which uses reflection, and seek, slide, at and
 * pickImage turn playhead, slider, preview and picker actions into touches and results. The export
 * test reads back pixels and streams of the output with ffmpeg.
 */
package com.soldalio.shortvideo.master.editor;

import static com.soldalio.shortvideo.master.editor.EditorFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lansosdk.LanSongFilter.LanSongFilter;
import com.lansosdk.LanSongFilter.LanSongIFHudsonFilter;
import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOMVLayer;
import com.lansosdk.box.OnLanSongSDKAddVideoProgressListener;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.adapter.AddPicAndMusicAdapter;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.dialog.AudioLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.EffectsLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.MVLayerSettingsDialog;
import com.soldalio.shortvideo.master.dialog.TextLayerSettingsDialog;
import com.soldalio.shortvideo.master.manager.CompositionManager;
import com.soldalio.shortvideo.master.manager.ConnectLayer;
import com.soldalio.shortvideo.master.manager.TotalLayer;
import com.soldalio.shortvideo.master.model.AddPicAndMusicBean;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.model.VideoAnimationInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.view.AnimationSelectView;
import com.soldalio.shortvideo.master.view.CurveView;
import com.soldalio.shortvideo.master.web.request.BuyMemberRequest;
import com.soldalio.shortvideo.master.web.request.UserInfoRequest;
import com.soldalio.shortvideo.master.web.response.BuyMemberResponse;
import com.soldalio.shortvideo.master.web.response.UserInfoResponse;
import com.zz.ui.utils.MeasureUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** The editor's remaining jobs (issue 10): replace, per-clip settings, animation, transition, keyframes, overlays, VIP export. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorMoreTest {

    @Before
    public void setUp() {
        // Every test starts from the prepared server, media library and storage permission.
        prepare();
    }

    /** What the video SDK stand-in keeps on a layer without a getter (filter, beauty, transition). */
    static Object kept(Object o, String name) throws Exception {
        // Walks from the object's runtime class up through its superclasses and returns the first
        // field with that name, so a subclass field hides a superclass field of the same name;
        // when no class declares it, NoSuchFieldException is thrown.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // the field is declared higher up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Drags a seek bar's thumb from its place to the given fraction of the track. */
    static int slide(SeekBar bar, float fraction) {
        // Idles first so the bar has been laid out and has a width.
        idle();
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The drag starts at the thumb's current spot, progress/max along the track: with a 300 px
        // track, no padding, max 200 and progress 100 it starts at 150, and a fraction of 0.75
        // ends it at 225.
        drag(bar, bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax(), bar.getPaddingLeft() + track * fraction);
        // Returns the progress the bar settled on, which the tests then compare with the layer.
        return bar.getProgress();
    }

    /** Moves the playhead as a finger holding the clip timeline does: to the fraction of the timeline's width. */
    static void seek(VideoEditActivity editor, float fraction) {
        View scroll = editor.findViewById(R.id.scroll_view);
        // The down event marks the timeline as held, so scrollTo moves the playhead as a drag
        // would; the cancel then ends the touch without a fling.
        touch(scroll, MotionEvent.ACTION_DOWN, 5, 5);
        // The scroll offset is the fraction of the thumbnail strip's width; for a 4 s clip, 0.5
        // puts the playhead at about 2 s.
        scroll.scrollTo(Math.round(fraction * editor.getCompositionManager().getmVideoThumbnailsWidth()), 0);
        touch(scroll, MotionEvent.ACTION_CANCEL, 5, 5);
        idle();
    }

    /** Waits for the server list of a dialog to fill, then taps a free item twice: download, then use. */
    static RecyclerView downloadAndPick(Dialog dialog, int listId, int position) {
        TestEnv.waitFor(() -> {
            RecyclerView rv = dialog.findViewById(listId);
            // The list fills from the server, so the wait lasts until it holds more rows than the
            // position, up to 15 s.
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > position;
        }, 15000);
        RecyclerView list = dialog.findViewById(listId);
        // The first tap starts the download.
        clickRow(list, position);
        TestEnv.waitFor(() -> {
            // Each poll scrolls and idles so the row is bound before its views are read.
            list.scrollToPosition(position);
            idle();
            View item = list.findViewHolderForAdapterPosition(position).itemView;
            TextView title = item.findViewById(R.id.tv_title);
            // while it downloads a row shows its percentage
            return item.findViewById(R.id.iv_download).getVisibility() == View.GONE
                    && (title == null || !title.getText().toString().endsWith("%"));
        }, 20000);
        // The second tap, on the downloaded row, applies it.
        clickRow(list, position);
        return list;
    }

    static float seconds(TextView label) {
        // Strips the "秒" suffix, so "1.5秒" reads as 1.5.
        return Float.parseFloat(label.getText().toString().replace("秒", ""));
    }

    static RecyclerView rows(Activity editor) {
        return editor.findViewById(R.id.rv_pic_music);
    }

    /** Answers the system image picker SelectPicUtil started with the media library's Uri of the file. */
    static void pickImage(Activity editor, File picture) {
        // Takes the next activity started for result and checks that it is an ACTION_PICK request.
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        long id;
        // Looks up the media library row whose DATA column is the file's path; the test fails if
        // the file is not in the library.
        try (Cursor c = editor.getContentResolver().query(images, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{picture.getAbsolutePath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        // Answers with the content Uri, the images collection plus the row id, as the system
        // picker would.
        shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(images, id)));
        idle();
    }

    @Test
    public void replacesTheSelectedClip() {
        // Three clips of 2, 3 and 4 s; the editor opens with only the 2 and 3 s ones, which leaves
        // the 4 s clip for the replacement.
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        TestMedia.clip("b.mp4", 3, 320, 240, false);
        TestMedia.clip("c.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(3, 0, 2, 3);
        CompositionManager m = editor.getCompositionManager();
        RecyclerView clips = editor.findViewById(R.id.rv_video_pic);
        LSOLayer second = m.getCurrentLayerByIndex(1);
        clickRow(clips, 0, R.id.ll_video_pic);
        // A keyframe on the first clip lets the test show that replacing the clip drops it.
        editor.findViewById(R.id.iv_add_key_frame).performClick();
        idle();
        assertTrue(m.getConnectLayer(0).isHasKeyFrame());
        // "替换" asks the album for one video
        operate(editor, R.id.rv_cut_operate, 0);
        ShadowActivity.IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
        // The album is asked for media type 1 with a maximum of one item.
        assertEquals(1, request.intent.getIntExtra("media", -1));
        assertEquals(1, request.intent.getIntExtra("max", 0));
        pick(editor, request, 3, 0, 4);
        // Replacing runs in the background; the wait ends once the first layer is longer than 3.5
        // s and the total has grown past 6.5 s.
        TestEnv.waitFor(() -> m.getCurrentLayerByIndex(0).getDisplayDurationUs() > 3_500_000 && editor.getTotalDurationMs() > 6_500_000, 20000);
        // the 4 s clip stands in the first place, the second clip is untouched, keyframes are gone
        assertEquals(2, m.getConnectLayers().size());
        assertEquals(4_000_000, m.getCurrentLayerByIndex(0).getDisplayDurationUs(), 100_000);
        // The second clip keeps the very same layer object, so only the first slot was rebuilt.
        assertSame(second, m.getCurrentLayerByIndex(1));
        assertFalse(m.getConnectLayer(0).isHasKeyFrame());
        // The total is 4 + 3 = 7 s, within 0.1 s.
        assertEquals(7_000_000, editor.getTotalDurationMs(), 100_000);
        idle();
        assertEquals(2, clips.getAdapter().getItemCount());
        ViewGroup thumbs = clips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_video_pic);
        // The replaced row is rebuilt for the new clip: four thumbnail views for the 4 s clip and
        // no keyframe marks.
        assertEquals(4, thumbs.getChildCount());
        ViewGroup marks = clips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fl_key_frame);
        assertEquals(0, marks.getChildCount());
    }

    @Test
    public void perClipSettingsChangeTheLayer() throws Exception {
        TestMedia.clip("a.mp4", 3, 320, 240, true);
        VideoEditActivity editor = openEditor(1, 0);
        clickRow(editor.findViewById(R.id.rv_video_pic), 0, R.id.ll_video_pic);
        LSOLayer clip = editor.getCompositionManager().getCurrentLayer();

        // filter: a tap applies it at once, OK keeps it
        operate(editor, R.id.rv_cut_operate, 2);
        Dialog filter = latestDialog();
        // Row 3 of the filter list puts a LanSongIFHudsonFilter on the layer, and it is set before
        // OK is pressed.
        clickRow(filter.findViewById(R.id.rv_filter), 3);
        assertTrue(kept(clip, "filter") instanceof LanSongIFHudsonFilter);
        filter.findViewById(R.id.iv_ok).performClick();
        idle();
        assertTrue(kept(clip, "filter") instanceof LanSongIFHudsonFilter);

        // colour: a bar drag puts an eq filter in its place; close drops it
        operate(editor, R.id.rv_cut_operate, 3);
        Dialog adjust = latestDialog();
        int p = slide(adjust.findViewById(R.id.sb_brightness), 0.75f);
        // At 0.75 of the bar the progress lands between 130 and 170.
        assertTrue("brightness " + p, p > 130 && p < 170);
        LanSongFilter eq = (LanSongFilter) kept(clip, "filter");
        // Brightness is progress/100 - 1, so 150 gives 0.50; Locale.US keeps a dot as the decimal
        // mark.
        assertEquals(String.format(java.util.Locale.US, "eq=brightness=%.2f:contrast=1.00:saturation=1.00", p / 100f - 1),
                kept(eq, "name"));
        adjust.findViewById(R.id.iv_close).performClick();
        idle();
        // Closing the colour dialog leaves no filter at all, so the Hudson filter from before is
        // gone too.
        assertNull(kept(clip, "filter"));

        // volume: OK keeps the dragged value; close restores it
        operate(editor, R.id.rv_cut_operate, 5);
        Dialog volume = latestDialog();
        SeekBar vb = volume.findViewById(R.id.sb_audio_volume);
        assertEquals(100, vb.getProgress());
        int v = slide(vb, 0.25f);
        // Volume is progress/100, so 25 gives 0.25, and the label shows the progress with a
        // percent sign.
        assertEquals(v / 100f, clip.getAudioVolume(), 0.001);
        assertEquals(v + "%", ((TextView) volume.findViewById(R.id.tv_audio_volume_value)).getText().toString());
        volume.findViewById(R.id.iv_ok).performClick();
        operate(editor, R.id.rv_cut_operate, 5);
        Dialog again = latestDialog();
        // When the dialog opens again the bar starts from the kept value, not from 100.
        assertEquals(v, ((SeekBar) again.findViewById(R.id.sb_audio_volume)).getProgress());
        slide(again.findViewById(R.id.sb_audio_volume), 0.9f);
        again.findViewById(R.id.iv_close).performClick();
        idle();
        // The drag to 0.9 was dropped on close, so the volume is back to the value kept by OK.
        assertEquals(v / 100f, clip.getAudioVolume(), 0.001);

        // beauty 0..1 from a 0..100 bar
        operate(editor, R.id.rv_cut_operate, 6);
        Dialog beauty = latestDialog();
        int b = slide(beauty.findViewById(R.id.sb_beauty), 0.6f);
        assertTrue("beauty " + b, b > 40 && b < 80);
        beauty.findViewById(R.id.iv_ok).performClick();
        idle();
        // The beauty value is stored as progress/100, e.g. 60 gives 0.60.
        assertEquals(b / 100f, (float) kept(clip, "beauty"), 0.001);

        // opacity in percent
        operate(editor, R.id.rv_cut_operate, 7);
        Dialog opacity = latestDialog();
        int o = slide(opacity.findViewById(R.id.sb_opacity), 0.4f);
        assertTrue("opacity " + o, o > 20 && o < 60);
        opacity.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(o / 100f, clip.getOpacityPercent(), 0.001);
        // Opacity is progress/100, and changing it leaves the kept volume alone.
        assertEquals(v / 100f, clip.getAudioVolume(), 0.001);
    }

    @Test
    public void inOutAndGroupAnimations() throws Exception {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        clickRow(editor.findViewById(R.id.rv_video_pic), 0, R.id.ll_video_pic);
        ConnectLayer clip = editor.getCompositionManager().getCurrentConnectLayer();
        operate(editor, R.id.rv_cut_operate, 10);
        Dialog d = latestDialog();
        RecyclerView in = d.findViewById(R.id.inAnimationSelectView).findViewById(R.id.rv_image);
        // The in-animation list is loaded with 30 items within 15 s; the max label shows the
        // clip's full 4 s.
        TestEnv.waitFor(() -> in.getAdapter() != null && in.getAdapter().getItemCount() == 30, 15000);
        TextView time = d.findViewById(R.id.tv_animation_time_duration);
        assertEquals("4秒", ((TextView) d.findViewById(R.id.tv_animation_time_max)).getText().toString());

        // in: the pick gets the 1 s default, a drag of the bar sets its length
        clickRow(in, 3);
        assertNotNull(clip.getLsoAnimationIn());
        assertEquals(1_000_000, clip.getAnimationInDuration());
        // Row 3 loads animation_in_3.json from the app's files directory.
        assertEquals(new File(editor.getFilesDir(), "animation/animation_in_3.json").getPath(), kept(clip.getLsoAnimationIn(), "path"));
        int p = slide(d.findViewById(R.id.sb_animation_duration), 0.5f);
        // The length is the progress plus 100 ms, in microseconds: progress 1900 gives 2 000 000
        // µs, and the label reads about 2.0 s.
        assertEquals((p + 100) * 1000L, clip.getAnimationInDuration());
        assertEquals((p + 100) * 1000L, (long) kept(clip.getLsoAnimationIn(), "displayUs"));
        // 0.006 s of tolerance allows for the label's two-decimal rounding.
        assertEquals((p + 100) / 1000f, seconds(time), 0.006);

        // out
        d.findViewById(R.id.tv_animation_out).performClick();
        // The out tab starts from the 1 s default, not from the in length dragged above.
        assertEquals("1.0秒", time.getText().toString());
        clickRow(d.findViewById(R.id.outAnimationSelectView).findViewById(R.id.rv_image), 2);
        assertNotNull(clip.getLsoAnimationOut());
        // The out animation is marked to play at the end of the clip.
        assertTrue((boolean) kept(clip.getLsoAnimationOut(), "atEnd"));

        // group: each pick adds one, counted against 20; "无" removes them all
        d.findViewById(R.id.tv_animation_insert).performClick();
        TextView count = d.findViewById(R.id.tv_animation_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        RecyclerView group = d.findViewById(R.id.insertAnimationSelectView).findViewById(R.id.rv_image);
        clickRow(group, 1);
        clickRow(group, 2);
        assertEquals(2, clip.getLsoAnimationGroup().size());
        assertEquals("2/20", count.getText().toString());
        // Row 0 clears the whole group, and the counter goes back to 0/20.
        clickRow(group, 0);
        assertEquals(0, clip.getLsoAnimationGroup().size());
        assertEquals("0/20", count.getText().toString());
        d.findViewById(R.id.iv_close).performClick();
        idle();
        assertNotNull(clip.getLsoAnimationIn());
        // After close the in animation is still set, and the concat layer's animations list holds
        // two entries.
        assertEquals(2, ((java.util.List<?>) kept(clip.getLsoConcatVideoLayer(), "animations")).size());
    }

    @Test
    public void shortAnimationListReportsTheTappedItem() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AnimationSelectView v = new AnimationSelectView(a);
        a.setContentView(v);
        // The first item is null; the view still binds it and reports taps on the others with
        // their real positions.
        v.setData(Arrays.asList(null, new VideoAnimationInfo("旋转缩放", R.drawable.animation_insert_1, "a.json"),
                new VideoAnimationInfo("摇摆渐隐", R.drawable.animation_insert_2, "b.json")));
        List<String> calls = new ArrayList<>();
        v.setOnAnimationSelectListener((position, info) -> calls.add(position + " " + info.title));
        clickRow(v.findViewById(R.id.rv_image), 2);
        clickRow(v.findViewById(R.id.rv_image), 1);
        // The listener gets position and item in tap order, each tap exactly once.
        assertEquals(Arrays.asList("2 摇摆渐隐", "1 旋转缩放"), calls);
    }

    @Test
    public void curveDrawnBeforeItHasPointsShowsTheGrid() {
        CurveView curve = new CurveView(RuntimeEnvironment.getApplication());
        // The view is measured and laid out at 300x200 by hand, so draw runs with no points set.
        curve.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        curve.layout(0, 0, 300, 200);
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        curve.draw(new Canvas(b));
        // the grid's middle line in its grey
        assertEquals(Color.parseColor("#999999") & 0xFFFFFF, b.getPixel(150, 100) & 0xFFFFFF);
    }

    @Test
    public void transitionBetweenClips() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, false);
        TestMedia.clip("b.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(2, 0);
        CompositionManager m = editor.getCompositionManager();
        LSOLayer first = m.getCurrentLayerByIndex(0);
        RecyclerView clips = editor.findViewById(R.id.rv_video_pic);
        // no transition before the first clip
        assertEquals(View.INVISIBLE, clips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_transitions).getVisibility());
        clickRow(clips, 1, R.id.iv_transitions);
        Dialog d = latestDialog();
        RecyclerView masks = d.findViewById(R.id.maskTransitionAnimView).findViewById(R.id.rv_image);
        // The mask list has seven items.
        assertEquals(7, masks.getAdapter().getItemCount());
        clickRow(masks, 2);
        // the transition sits on the clip before the junction
        assertEquals(new File(editor.getFilesDir(), "transition/mask/mask_2.json").getPath(), kept(first, "transitionMask"));
        assertEquals(1_000_000L, kept(first, "transitionUs"));
        assertTrue((boolean) kept(first, "transitionPlaying"));
        int ms = slide(d.findViewById(R.id.sb_anim_time), 0.4f);
        // At 0.4 of the bar the length lands between 1500 and 2500 ms.
        assertTrue("ms " + ms, ms > 1500 && ms < 2500);
        // The layer keeps the length in microseconds, ms * 1000, and the label shows it in
        // seconds.
        assertEquals(ms * 1000L, kept(first, "transitionUs"));
        assertEquals(ms / 1000f, seconds(d.findViewById(R.id.tv_anim_time)), 0.006);
        // "无" takes it away; a new pick keeps the dragged length
        clickRow(masks, 0);
        assertNull(kept(first, "transitionMask"));
        clickRow(masks, 1);
        // Choosing a mask again after "无" keeps the dragged length instead of going back to 1 s.
        assertEquals(ms * 1000L, kept(first, "transitionUs"));
        d.findViewById(R.id.iv_ok).performClick();
        idle();
        assertNotNull(kept(first, "transitionMask"));
        // deleting the clip after the junction cancels the transition
        clickRow(clips, 1, R.id.ll_video_pic);
        // Cut-panel position 8 deletes the clip selected just before.
        operate(editor, R.id.rv_cut_operate, 8);
        TestEnv.waitFor(() -> m.getConnectLayers().size() == 1, 5000);
        assertNull(kept(first, "transitionMask"));
    }

    /** View point of a composition point on the preview (the stand-in fits the composition into the view). */
    static float[] at(LSOConcatCompositionView v, float x, float y) {
        // The scale is the smaller of the width and height ratios, so the whole composition fits;
        // a scale of 0 or less, as before layout, falls back to 1.
        float s = Math.min(v.getWidth() / (float) v.getCompWidth(), v.getHeight() / (float) v.getCompHeight());
        if (s <= 0) s = 1;
        // Offsets centre the fitted composition: for a 640x480 view and a 320x240 composition the
        // scale is 2, so the point (160, 120) maps to (320, 240), and the scale is returned third.
        return new float[]{(v.getWidth() - v.getCompWidth() * s) / 2 + x * s, (v.getHeight() - v.getCompHeight() * s) / 2 + y * s, s};
    }

    @Test
    public void keyframesMoveTheLayerWithThePlayhead() {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        LSOConcatCompositionView view = editor.getCompositionView();
        LSOLayer clip = m.getCurrentLayerByIndex(0);
        View add = editor.findViewById(R.id.iv_add_key_frame);
        View delete = editor.findViewById(R.id.iv_delete_key_frame);
        clickRow(editor.findViewById(R.id.rv_video_pic), 0, R.id.ll_video_pic);
        assertEquals(View.VISIBLE, add.getVisibility());
        // a keyframe at 0 with the layer as it is; the playhead stands on it
        add.performClick();
        idle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        // On a keyframe the add button hides and delete shows.
        assertEquals(View.GONE, add.getVisibility());

        // at 2 s: rotate, half opacity, then a drag on the preview records the second keyframe by itself
        seek(editor, 0.5f);
        assertEquals(2_000_000, view.getCurrentTimeUs(), 20_000);
        assertEquals(View.VISIBLE, add.getVisibility());
        // Cut-panel position 11 turns the clip, by 90 degrees as the later asserts show, and
        // position 7 opens opacity.
        operate(editor, R.id.rv_cut_operate, 11);
        operate(editor, R.id.rv_cut_operate, 7);
        Dialog opacity = latestDialog();
        int o = slide(opacity.findViewById(R.id.sb_opacity), 0.5f);
        opacity.findViewById(R.id.iv_ok).performClick();
        idle();
        // The drag starts at the composition's centre and moves 20, then 40 composition pixels
        // right, converted with the view scale; no add tap is needed, as the drag records the
        // second keyframe.
        float[] c = at(view, 160, 120);
        touch(view, MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(view, MotionEvent.ACTION_MOVE, c[0] + 20 * c[2], c[1]);
        touch(view, MotionEvent.ACTION_MOVE, c[0] + 40 * c[2], c[1]);
        touch(view, MotionEvent.ACTION_UP, c[0] + 40 * c[2], c[1]);
        idle();
        // The centre x moves from 160 to 200.
        assertEquals(200f, clip.getPositionX(), 0.5);
        ViewGroup marks = ((RecyclerView) editor.findViewById(R.id.rv_video_pic)).findViewHolderForAdapterPosition(0)
                .itemView.findViewById(R.id.fl_key_frame);
        assertEquals(2, marks.getChildCount());

        // between the keyframes the values follow the playhead; after the last they stay
        seek(editor, 0.25f);
        // f is the playhead's share of the 0 to 2 s span between the keyframes, about 0.5 here.
        float f = view.getCurrentTimeUs() / 2_000_000f;
        assertEquals(0.5f, f, 0.02f);
        // Values interpolate linearly: at f = 0.5 the rotation is 45, the opacity halfway to o/100
        // and x is 180, while y stays at 120.
        assertEquals(90f * f, clip.getRotation(), 0.5);
        assertEquals(1f + (o / 100f - 1f) * f, clip.getOpacityPercent(), 0.01);
        assertEquals(160f + 40f * f, clip.getPositionX(), 0.5);
        assertEquals(120f, clip.getPositionY(), 0.5);
        seek(editor, 0.75f);
        // Past the last keyframe the values hold the last keyframe's settings.
        assertEquals(90f, clip.getRotation(), 0.01);
        assertEquals(200f, clip.getPositionX(), 0.5);

        // back on the second keyframe its delete button shows; deleting it leaves the first one's values
        seek(editor, 0.5f);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        idle();
        assertEquals(1, marks.getChildCount());
        // With only the first keyframe left, rotation, opacity and x go back to its values.
        assertEquals(0f, clip.getRotation(), 0.01);
        assertEquals(1f, clip.getOpacityPercent(), 0.001);
        assertEquals(160f, clip.getPositionX(), 0.5);
    }

    @Test
    public void imageWatermarkFromTheAlbum() {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        File mark = TestMedia.picture("mark.png", 100, 50, "yellow");
        CompositionManager m = editor.getCompositionManager();
        // a picker closed without a pick adds nothing
        operate(editor, R.id.rv_operate, 6);
        // A cancelled picker returns RESULT_CANCELED with no data, and the editor must add no
        // layer.
        ShadowActivity.IntentForResult cancelled = shadowOf(editor).getNextStartedActivityForResult();
        shadowOf(editor).receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(0, m.getAddedLayers().size());

        // The playhead moves to a third of the 3 s clip, about 1 s, and the watermark starts
        // there.
        seek(editor, 1 / 3f);
        long at = editor.getCompositionView().getCurrentTimeUs();
        operate(editor, R.id.rv_operate, 6);
        pickImage(editor, mark);
        assertEquals(1, m.getAddedLayers().size());
        LSOLayer layer = m.getAddedLayers().get(0).getLsoLayer();
        assertEquals("water_mark", layer.getTag());
        // scaled by composition width over screen width, from the playhead to the end
        float v = 320f / editor.getResources().getDisplayMetrics().widthPixels;
        assertEquals(100 * v, layer.getScaleWidth(), 1);
        assertEquals(50 * v, layer.getScaleHeight(), 1);
        assertEquals(at, layer.getStartTimeOfComp());
        // It runs from the playhead to the end of the 3 s clip, within 50 ms.
        assertEquals(3_000_000 - at, layer.getDisplayDurationUs(), 50_000);
        RecyclerView rows = rows(editor);
        assertEquals(1, rows.getAdapter().getItemCount());
        idle();
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("水印", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_pic).getVisibility());
    }

    /** A sticker taken from the album first: the next album picture still becomes a watermark. */
    @Test
    public void watermarkAfterAnAlbumSticker() {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        File picture = TestMedia.picture("mark.png", 100, 50, "yellow");
        CompositionManager m = editor.getCompositionManager();
        // Main-panel position 3 opens the sticker dialog, and its album button starts the same
        // image picker the watermark uses.
        operate(editor, R.id.rv_operate, 3);
        Dialog sticker = latestDialog();
        sticker.findViewById(R.id.tv_select_album).performClick();
        pickImage(editor, picture);
        sticker.findViewById(R.id.iv_ok).performClick();
        operate(editor, R.id.rv_operate, 6);
        pickImage(editor, picture);
        assertEquals(2, m.getAddedLayers().size());
        // The first picture stays a sticker and the second becomes a watermark, told apart by
        // layer tag.
        assertEquals("sticker", m.getAddedLayers().get(0).getLsoLayer().getTag());
        assertEquals("water_mark", m.getAddedLayers().get(1).getLsoLayer().getTag());
    }

    /** More overlay rows than the list shows: scrolled to the last, the timeline moves each shown row by its own start. */
    @Test
    public void overlayRowsKeepTheirOwnStartAfterTheListScrolls() {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        File mark = TestMedia.picture("mark.png", 100, 50, "yellow");
        for (int i = 0; i < 10; i++) {
            // Ten watermarks, each starting at the playhead i/20 of the way along, give each row a
            // different start.
            seek(editor, i / 20f);
            operate(editor, R.id.rv_operate, 6);
            pickImage(editor, mark);
        }
        RecyclerView rows = rows(editor);
        // The list is scrolled to the last row so that recycled holders are reused for later rows.
        rows.scrollToPosition(9);
        idle();
        seek(editor, 0);
        List<AddPicAndMusicBean> data = ((AddPicAndMusicAdapter) rows.getAdapter()).getData();
        assertNotNull(rows.findViewHolderForAdapterPosition(9));
        for (int p = 0; p < data.size(); p++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(p);
            if (row != null) {
                // Every bound row's content starts at 180 dp plus its own startX; a holder that
                // kept an earlier row's offset would fail here.
                assertEquals("row " + p, MeasureUtil.dip2px(editor, 180) + data.get(p).startX, row.itemView.findViewById(R.id.rl_content).getLeft());
            }
        }
    }

    @Test
    public void overlaySettingsChangeTimesAndDelete() throws Exception {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        // ffmpeg generates a 3 s, 220 Hz sine MP3 into the media folder for the album to list.
        Process mk = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=220:duration=3",
                new File(TestMedia.dir(), "song.mp3").getAbsolutePath()).start();
        assertEquals(0, mk.waitFor());
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        operate(editor, R.id.rv_operate, 2);
        // Music-menu position 4 starts an album request, and pick chooses its 3 s entry.
        operate(editor, R.id.rv_music_menu, 4);
        pick(editor, shadowOf(editor).getNextStartedActivityForResult(), 1, 0, 3);
        operate(editor, R.id.rv_operate, 6);
        pickImage(editor, TestMedia.picture("mark.png", 100, 50, "yellow"));
        RecyclerView rows = rows(editor);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The music comes first in the added layers, so the watermark is at index 1.
        LSOLayer mark = m.getAddedLayers().get(1).getLsoLayer();
        int width = m.getmVideoThumbnailsWidth();

        // the watermark from about 2 s; its 4 s length is cut at the end of the video, and its row follows
        clickRow(rows, 1, R.id.rl_content);
        Dialog settings = latestDialog();
        settings.findViewById(R.id.tv_text_duration).performClick();
        int startMs = slide(settings.findViewById(R.id.sb_text_play_start), 0.5f);
        // At 0.5 of the start bar the start lands between 1500 and 2500 ms.
        assertTrue("start " + startMs, startMs > 1500 && startMs < 2500);
        settings.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(startMs * 1000L, mark.getStartTimeOfComp());
        // Its length is cut to end with the 4 s video: 4 000 000 µs minus the start.
        assertEquals(4_000_000 - startMs * 1000L, mark.getDisplayDurationUs());
        idle();
        View iv = rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_view);
        // The row bar's width is the remaining share of the thumbnail strip: a start of 2000 ms
        // gives half the width.
        assertEquals((int) ((4000 - startMs) / 4000.0 * width), iv.getLayoutParams().width);

        // deleting the music takes its row; then the watermark's
        clickRow(rows, 0, R.id.rl_content);
        latestDialog().findViewById(R.id.btn_audio_delete).performClick();
        idle();
        assertEquals(1, m.getAddedLayers().size());
        // Deleting the music leaves the watermark's layer object in place, now at index 0.
        assertSame(mark, m.getAddedLayers().get(0).getLsoLayer());
        assertEquals(1, rows.getAdapter().getItemCount());
        clickRow(rows, 0, R.id.rl_content);
        latestDialog().findViewById(R.id.btn_delete).performClick();
        idle();
        assertEquals(0, m.getAddedLayers().size());
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    /** A listener of the given kind that notes each call: its name and the layer it was given. */
    static <T> T noting(Class<T> type, List<String> calls) {
        // The proxy records the method name and the first argument; it returns null, so it fits
        // only listener methods that take an argument and return void or an object.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            calls.add(method.getName() + " " + args[0]);
            return null;
        }));
    }

    /** Shows the dialog for layer a and closes it with the button, then for layer b and closes it with a tap outside. */
    static void buttonThenOutside(Dialog d, Consumer<TotalLayer> setLayer, TotalLayer a, TotalLayer b, int button) {
        setLayer.accept(a);
        // The same dialog object is shown twice, with only its layer changed between the uses.
        d.show();
        d.findViewById(button).performClick();
        idle();
        setLayer.accept(b);
        d.show();
        d.findViewById(R.id.dialog_root_layout).performClick();
        idle();
    }

    @Test
    public void reusedLayerSettingsDialogsReportOnlyTheButtonOfEachUse() throws Exception {
        File video = TestMedia.clip("a.mp4", 4, 320, 240, true);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        List<TotalLayer> mv = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Each pass adds an audio, a text bitmap and an effect layer, three added layers per
            // pass for six in all; the MV layers reach the test only through the completion
            // callback.
            m.setAudioLayer(video.getPath());
            m.addBitmapLayer(Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888), "text");
            m.setLSOEffect(video.getPath());
            m.setLSOMVLayer(video.getPath(), video.getPath(), new OnLanSongSDKAddVideoProgressListener() {
                @Override
                public void onAddVideoProgress(int percent, int current, int total) {
                }

                @Override
                public void onAddVideoCompleted(List<LSOLayer> layers, boolean success) {
                    mv.add(new TotalLayer((LSOMVLayer) layers.get(0)));
                }
            });
        }
        // Idling lets the MV callbacks run before the lists are checked.
        idle();
        List<TotalLayer> added = m.getAddedLayers();
        assertEquals(6, added.size());
        assertEquals(2, mv.size());
        List<String> calls = new ArrayList<>();
        AudioLayerSettingsDialog audio = new AudioLayerSettingsDialog(editor, noting(AudioLayerSettingsDialog.OnMenuListener.class, calls));
        buttonThenOutside(audio, t -> audio.setLayerInfo("音乐", "audio", t), added.get(0), added.get(3), R.id.iv_ok);
        TextLayerSettingsDialog text = new TextLayerSettingsDialog(editor, noting(TextLayerSettingsDialog.OnMenuListener.class, calls));
        buttonThenOutside(text, t -> text.setLayerInfo("字幕", "text", t), added.get(1), added.get(4), R.id.btn_delete);
        EffectsLayerSettingsDialog effect = new EffectsLayerSettingsDialog(editor, noting(EffectsLayerSettingsDialog.OnMenuListener.class, calls));
        buttonThenOutside(effect, t -> effect.setLayerInfo("特效", "effect", t), added.get(2), added.get(5), R.id.btn_effects_delete);
        MVLayerSettingsDialog mvDialog = new MVLayerSettingsDialog(editor, noting(MVLayerSettingsDialog.OnMenuListener.class, calls));
        buttonThenOutside(mvDialog, t -> mvDialog.setLayerInfo("mv", "mv", t), mv.get(0), mv.get(1), R.id.iv_ok);
        // Each dialog reports only its first use, with the method its button stands for; the
        // outside taps on the second layers report nothing.
        assertEquals(Arrays.asList("onDurationChange " + added.get(0), "onLayerDelete " + added.get(1),
                "onLayerDelete " + added.get(2), "onDurationChange " + mv.get(0)), calls);
    }

    @Test
    public void soundEffectFromTheServerList() {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        // The playhead goes to a quarter of 4 s, about 1 s, where the sound effect must start.
        seek(editor, 0.25f);
        long at = editor.getCompositionView().getCurrentTimeUs();
        operate(editor, R.id.rv_operate, 2);
        operate(editor, R.id.rv_music_menu, 1);
        Dialog sound = latestDialog();
        RecyclerView list = downloadAndPick(sound, R.id.rv_sound, 0);
        // a VIP effect asks for login first
        clickRow(list, 4);
        assertEquals(LoginActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        sound.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, m.getAddedLayers().size());
        LSOAudioLayer audio = m.getAddedLayers().get(0).getLsoAudioLayer();
        // The only file in the sound folder is the downloaded effect, whose length is checked
        // against the layer's.
        File file = new File(Constants.SOUND_PATH).listFiles()[0];
        // from the playhead, the whole effect (it is shorter than what is left of the video)
        assertEquals(at, audio.getStartTimeOfComp());
        assertEquals(TestMedia.duration(file) * 1e6, audio.getDisplayDurationUs(), 50_000);
        idle();
        View row = rows(editor).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(((TextView) row.findViewById(R.id.tv_description)).getText().toString().startsWith("音效: "));
    }

    @Test
    public void voiceOverNeedsTheMicrophone() {
        TestMedia.clip("a.mp4", 4, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        seek(editor, 0.25f);
        long at = editor.getCompositionView().getCurrentTimeUs();
        operate(editor, R.id.rv_operate, 2);
        // without RECORD_AUDIO the app asks for it and opens nothing
        Dialog before = ShadowDialog.getLatestDialog();
        operate(editor, R.id.rv_music_menu, 2);
        assertTrue(Arrays.asList(shadowOf(editor).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        assertSame(before, ShadowDialog.getLatestDialog());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        operate(editor, R.id.rv_music_menu, 2);
        Dialog rec = latestDialog();
        View button = rec.findViewById(R.id.iv_audio_recording);
        // hold 1.5 s: the video plays along; release stops the recorder
        button.performLongClick();
        assertTrue(editor.getCompositionView().isPlaying());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        assertFalse(editor.getCompositionView().isPlaying());
        rec.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, m.getAddedLayers().size());
        LSOAudioLayer voice = m.getAddedLayers().get(0).getLsoAudioLayer();
        assertEquals(at, voice.getStartTimeOfComp());
        // The voice layer starts at the playhead and lasts about the 1.5 s held, within 0.1 s.
        assertEquals(1_500_000, voice.getDisplayDurationUs(), 100_000);
        View row = rows(editor).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("录音", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void specialEffectOnTheCurrentClip() {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        LSOLayer clip = m.getCurrentLayerByIndex(0);
        operate(editor, R.id.rv_operate, 4);
        Dialog d = latestDialog();
        RecyclerView base = d.findViewById(R.id.baseSpecialEffectsView).findViewById(R.id.rv_image);
        // The base effect list has six items.
        assertEquals(6, base.getAdapter().getItemCount());
        // a second pick replaces the first one not yet confirmed
        clickRow(base, 0);
        clickRow(base, 1);
        assertEquals(1, m.getAddedLayers().size());
        assertSame(clip, m.getAddedLayers().get(0).getInfluenceLayer());
        // The effect is tied to the current clip and spans its full 3 s.
        assertEquals(3_000_000, m.getAddedLayers().get(0).getLsoEffect().getDisplayDurationUs(), 100_000);
        d.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, rows(editor).getAdapter().getItemCount());
        // a film effect picked then closed is taken away again
        operate(editor, R.id.rv_operate, 4);
        // The same dialog object is shown again and switched to its film tab.
        d.findViewById(R.id.tv_effects_film).performClick();
        clickRow(d.findViewById(R.id.filmSpecialEffectsView).findViewById(R.id.rv_image), 2);
        assertEquals(2, m.getAddedLayers().size());
        d.findViewById(R.id.iv_close).performClick();
        idle();
        // Closing removes only the unconfirmed film effect; the confirmed one and its row stay.
        assertEquals(1, m.getAddedLayers().size());
        assertEquals(1, rows(editor).getAdapter().getItemCount());
    }

    @Test
    public void mvOverlayFromTheServerList() throws Exception {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        operate(editor, R.id.rv_operate, 5);
        Dialog mv = latestDialog();
        RecyclerView list = downloadAndPick(mv, R.id.rv_mv, 0);
        // The MV layer is added after the archive is unpacked, so the test waits for it.
        TestEnv.waitFor(() -> m.getAddedLayers().size() == 1, 10000);
        LSOMVLayer layer = m.getAddedLayers().get(0).getLSOMVLayer();
        assertEquals("mv", layer.getTag());
        // the zip was unpacked into its colour and mask videos
        String color = (String) kept(layer, "path");
        assertTrue(color.startsWith(Constants.MV_PATH) && color.endsWith("color.mp4"));
        assertTrue(new File(new File(color).getParent(), "mask.mp4").isFile());
        // The layer lasts as long as its colour video, within 50 ms.
        assertEquals(TestMedia.duration(new File(color)) * 1e6, layer.getDisplayDurationUs(), 50_000);
        // a VIP MV asks for login
        clickRow(list, 4);
        assertEquals(LoginActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        mv.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, m.getAddedLayers().size());
        View row = rows(editor).findViewHolderForAdapterPosition(0).itemView;
        // The row shows the prefix "mv特效: " and the chosen item's title.
        assertEquals("mv特效: MV 1-1", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
    }

    /** A second MV tapped before confirming replaces the first. */
    @Test
    public void aSecondMvReplacesTheUnconfirmedOne() {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        operate(editor, R.id.rv_operate, 5);
        Dialog mv = latestDialog();
        downloadAndPick(mv, R.id.rv_mv, 0);
        TestEnv.waitFor(() -> m.getAddedLayers().size() == 1, 10000);
        LSOMVLayer first = m.getAddedLayers().get(0).getLSOMVLayer();
        downloadAndPick(mv, R.id.rv_mv, 1);
        // The wait ends once the last added layer is no longer the first MV; after OK only one MV
        // and one row are left.
        TestEnv.waitFor(() -> m.getAddedLayers().get(m.getAddedLayers().size() - 1).getLSOMVLayer() != first, 10000);
        mv.findViewById(R.id.iv_ok).performClick();
        idle();
        assertEquals(1, m.getAddedLayers().size());
        assertEquals(1, rows(editor).getAdapter().getItemCount());
        View row = rows(editor).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("mv特效: MV 1-2", ((TextView) row.findViewById(R.id.tv_description)).getText().toString());
    }

    @Test
    public void mvWhoseArchiveIsBrokenIsDownloadedAgain() throws Exception {
        TestMedia.clip("a.mp4", 3, 320, 240, false);
        VideoEditActivity editor = openEditor(1, 0);
        CompositionManager m = editor.getCompositionManager();
        // Deletes the whole MV folder, deepest paths first, so files go before their folders and
        // the download starts from nothing.
        try (Stream<Path> old = Files.walk(Paths.get(Constants.MV_PATH))) {
            old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        operate(editor, R.id.rv_operate, 5);
        Dialog mv = latestDialog();
        TestEnv.waitFor(() -> {
            RecyclerView rv = mv.findViewById(R.id.rv_mv);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 1;
        }, 15000);
        RecyclerView list = mv.findViewById(R.id.rv_mv);
        // A row counts as downloaded once its download icon is gone and its title no longer shows
        // a percentage.
        BooleanSupplier downloaded = () -> {
            View item = list.findViewHolderForAdapterPosition(1).itemView;
            return item.findViewById(R.id.iv_download).getVisibility() == View.GONE
                    && !((TextView) item.findViewById(R.id.tv_title)).getText().toString().endsWith("%");
        };
        clickRow(list, 1);
        TestEnv.waitFor(downloaded, 20000);
        // the archive on disk is broken: the tap drops it and asks for another try, which downloads it again
        File zip = new File(Constants.MV_PATH).listFiles((dir, name) -> name.endsWith(".zip"))[0];
        // Overwrites the downloaded archive with text that is not a zip.
        Files.write(zip.toPath(), "not a zip".getBytes());
        clickRow(list, 1);
        // The tap on the broken archive shows the retry toast and adds no layer.
        assertEquals("素材下载失败，请重试", toast());
        assertEquals(0, m.getAddedLayers().size());
        // The next tap downloads again, and the tap after that applies the MV.
        clickRow(list, 1);
        TestEnv.waitFor(downloaded, 20000);
        clickRow(list, 1);
        TestEnv.waitFor(() -> m.getAddedLayers().size() == 1, 10000);
    }

    @Test
    public void vipRemovesTheLogoAndExportsHdOnACanvasPicture() throws Exception {
        TestMedia.clip("a.mp4", 2, 320, 240, true);
        TestMedia.picture("p.png", 200, 200, "blue");
        VideoEditActivity editor = openEditor(1, 1);
        View logo = editor.findViewById(R.id.rl_logo);
        // The logo tap, made while logged out, starts the login screen that logIn then completes.
        logo.performClick();
        logIn(shadowOf(editor).getNextStartedActivity());
        // VIP the only way there is: an order the server marks paid, then the user as the server has it
        String token = MyApplication.getInstance().getUserInfo().token;
        // Buys VIP level 1 with pay type 1, has the test server mark the order paid, then reloads
        // the user.
        BuyMemberResponse order = TestEnv.call(new BuyMemberRequest.Builder(editor).setToken(token).setVipLevel(1).setPayType(1).build());
        assertTrue(order.getMsg(), order.isSuccess());
        assertEquals(200, TestEnv.get("/admin/mark-paid?order_id=" + order.getData().order_id).getIntValue("code"));
        UserInfoResponse info = TestEnv.call(new UserInfoRequest.Builder(editor).setToken(token).build());
        UserInfo user = info.getData();
        // isLogin is set on the reloaded user before it is stored, so the app still sees a
        // logged-in VIP.
        user.isLogin = true;
        MyApplication.getInstance().setUserInfo(user);
        assertTrue(user.isVip);
        logo.performClick();
        // As a VIP, the logo tap hides the logo.
        assertEquals(View.GONE, logo.getVisibility());

        // canvas: the first picture of the server's list, downloaded then set under the clips
        operate(editor, R.id.rv_operate, 7);
        Dialog canvas = latestDialog();
        downloadAndPick(canvas, R.id.rv_image, 2);
        // The toast reports that the video is the same size as the background and covers it.
        assertEquals("视频和背景大小一样，视频会盖住背景", toast());
        canvas.findViewById(R.id.iv_ok).performClick();
        idle();

        editor.findViewById(R.id.btn_export).performClick();
        // btn_high picks the high-quality export, which must come out at 1280x720.
        latestDialog().findViewById(R.id.btn_high).performClick();
        Intent[] next = new Intent[1];
        // The export can take up to 120 s; the assignment inside the lambda keeps the started
        // intent.
        TestEnv.waitFor(() -> (next[0] = shadowOf(editor).getNextStartedActivity()) != null, 120000);
        assertEquals(VideoPreviewActivity.class.getName(), next[0].getComponent().getClassName());
        File out = new File(next[0].getStringExtra("tempPath"));
        JSONObject probe = TestMedia.probe(out);
        // The whole export is checked at 5 s, within 0.2 s.
        assertEquals(5.0, probe.getJSONObject("format").getDoubleValue("duration"), 0.2);
        JSONArray streams = probe.getJSONArray("streams");
        for (int i = 0; i < streams.size(); i++) {
            if ("video".equals(streams.getJSONObject(i).getString("codec_type"))) {
                assertEquals(1280, streams.getJSONObject(i).getIntValue("width"));
                assertEquals(720, streams.getJSONObject(i).getIntValue("height"));
            }
        }
        // the 4:3 composition fills x 160..1120; beside the square picture the downloaded canvas picture shows,
        // with no logo at the bottom right
        File[] canvases = new File(Constants.CANVAS_PATH).listFiles();
        assertEquals(1, canvases.length);
        // The canvas colour is read from the downloaded canvas image's pixel at (5, 5).
        int[] bg = pixel(canvases[0], 0, 5, 5);
        // At 3.5 s, three points must match the canvas within 12 per channel: one beside the
        // square picture and two at the top and bottom right, where the logo would otherwise sit.
        for (int[] xy : new int[][]{{220, 360}, {1100, 100}, {1060, 690}}) {
            int[] px = pixel(out, 3.5, xy[0], xy[1]);
            assertTrue(Arrays.toString(xy) + Arrays.toString(px) + Arrays.toString(bg),
                    Math.abs(px[0] - bg[0]) < 12 && Math.abs(px[1] - bg[1]) < 12 && Math.abs(px[2] - bg[2]) < 12);
        }
        // The centre of the frame shows the blue picture: a high blue value and a low red one.
        int[] pic = pixel(out, 3.5, 640, 360);
        assertTrue(Arrays.toString(pic), pic[2] > 200 && pic[0] < 80);
    }
}
