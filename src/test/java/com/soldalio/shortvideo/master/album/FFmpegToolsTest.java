/*
 * Checks two Editor tools whose work home runs itself after the album pick. Home shows a progress
 * dialog and, once the command succeeds, starts a preview with tempPath and targetPath. The MD5
 * test checks that the re-encoded file keeps the length and frame size but differs in bytes, then
 * discards it from the preview. The audio test first checks the failure path on the silent clip,
 * then the saved audio file from the clip with sound. Both read the preview start through
 * AlbumFlow.started, because it comes after tool() has already returned.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.alibaba.fastjson.JSONArray;
import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.AudioPreviewActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.gsyvideo.CustomAudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The Editor tiles EditorFragment runs itself through FFmpegCommand: MD5转码 (15) and 音频提取 (12). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FFmpegToolsTest {

    @Test
    public void md5ReencodeKeepsTheClipAndDiscardingDropsIt() throws Exception {
        // Index 0 is sound.mp4, 3 s at 320x240.
        File clip = AlbumFlow.clips()[0];
        HomeActivity home = AlbumFlow.home();
        AlbumFlow.tool(home, AlbumFlow.tile(home, "MD5转码"), 2, 0);
        // The return value of tool() is ignored because the preview is started only after encoding
        // ends; started() polls for it.
        Intent preview = AlbumFlow.started(home);
        assertEquals(VideoPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File temp = new File(preview.getStringExtra("tempPath"));
        assertEquals(TestMedia.duration(clip), TestMedia.duration(temp), 0.2);
        JSONArray streams = TestMedia.probe(temp).getJSONArray("streams");
        assertEquals(320, streams.getJSONObject(0).getIntValue("width"));
        assertEquals(240, streams.getJSONObject(0).getIntValue("height"));
        // Different bytes with the same length and size show the file was really re-encoded and
        // not copied.
        assertFalse(Arrays.equals(Files.readAllBytes(clip.toPath()), Files.readAllBytes(temp.toPath())));

        // back → tips → 不保存: the temp file goes, nothing is saved or recorded
        VideoPreviewActivity screen = Robolectric.buildActivity(VideoPreviewActivity.class, preview).setup().get();
        // Back opens the tips dialog, where 不保存 is found by its text.
        screen.findViewById(R.id.iv_back).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        AlbumFlow.clickText(tips.getWindow().getDecorView(), "不保存");
        assertTrue(screen.isFinishing());
        assertFalse(temp.exists());
        assertFalse(new File(preview.getStringExtra("targetPath")).exists());
        // Declining the save leaves no target file and no entry in the works list.
        assertTrue(VideoCacheUtils.getVideoPathList(home).isEmpty());
    }

    @Test
    public void extractAudioFailsOnASilentClipAndSavesTheSoundOfAnother() {
        // The files are only created here: index 1 is silent.mp4 and index 0 is sound.mp4.
        AlbumFlow.clips();
        HomeActivity home = AlbumFlow.home();
        // the silent clip: ffmpeg has no stream to write, the progress goes and the user is told
        AlbumFlow.tool(home, AlbumFlow.tile(home, "音频提取"), 2, 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Right after the pick the progress dialog is showing, while the command runs in the
        // background.
        assertTrue(progress.isShowing());
        TestEnv.waitFor(() -> !progress.isShowing(), AlbumFlow.SLOW);
        assertEquals("处理失败，请重试", ShadowToast.getTextOfLatestToast());
        // A failed run starts no screen, which also leaves the start queue empty for the second
        // run on the same home.
        assertNull(shadowOf(home).getNextStartedActivity());

        AlbumFlow.tool(home, AlbumFlow.tile(home, "音频提取"), 2, 0);
        Intent preview = AlbumFlow.started(home);
        assertEquals(AudioPreviewActivity.class.getName(), preview.getComponent().getClassName());
        File temp = new File(preview.getStringExtra("tempPath"));
        File target = new File(preview.getStringExtra("targetPath"));
        // Extracted audio is meant for the public Music folder, not the camera folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), target.getParentFile());

        TestMedia.deviceKnows(temp);
        AudioPreviewActivity screen = Robolectric.buildActivity(AudioPreviewActivity.class, preview).setup().get();
        CustomAudioPlayer player = screen.findViewById(R.id.audio_player);
        TestEnv.waitFor(() -> player.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING, 5000);
        screen.findViewById(R.id.btn_done).performClick();
        TestEnv.waitFor(screen::isFinishing, AlbumFlow.SLOW);
        assertFalse(temp.exists());
        JSONArray streams = TestMedia.probe(target).getJSONArray("streams");
        assertEquals(1, streams.size());
        assertEquals("audio", streams.getJSONObject(0).getString("codec_type"));
        // One stream, of type audio, 3 s long: the length of the sound clip.
        assertEquals(3, TestMedia.duration(target), 0.2);
    }
}
