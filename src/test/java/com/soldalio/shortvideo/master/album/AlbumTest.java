/*
 * Checks SelectAlbumActivity through both ways home opens it, and checks what the activity
 * returns. Through an Editor tile the album lists only videos and allows one pick. That test
 * covers the toast on an empty confirm, the toast when the limit is reached, deselecting with a
 * second tap, and the extras sent back. Through the home menu both videos and pictures can be
 * picked, up to nine. That result is then handed back to home, which must start VideoEditActivity
 * with a list of the same size.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.model.MediaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** SelectAlbumActivity as the Editor tiles (request 1000) and the home "视频编辑" menu (request 1001) open it. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Test
    @SuppressWarnings("unchecked")
    public void toolTileAlbumKeepsToItsMaxRefusesAnEmptyPickAndEchoesTheRequest() {
        // Two clips and one picture are on the device; the album later waits for exactly two
        // cells, so the picture must be left out of the video list.
        File[] clips = AlbumFlow.clips();
        TestMedia.picture("photo.png", 320, 240, "red");
        HomeActivity home = AlbumFlow.home();
        ShadowActivity.IntentForResult request = AlbumFlow.tile(home, "音频提取");
        // Tiles ask with request code 1000; the menu path below uses 1001.
        assertEquals(1000, request.requestCode);
        SelectAlbumActivity album = AlbumFlow.album(request.intent, 2);
        TextView count = album.findViewById(R.id.tv_select_number);
        // videos only: no tabs, the picture is not offered
        assertEquals(View.GONE, album.findViewById(R.id.ll_tab).getVisibility());
        // The counter reads picked/limit, and the limit is 1 here.
        assertEquals("已选择 0/1", count.getText().toString());

        album.findViewById(R.id.btn_ok).performClick();
        AlbumFlow.idle();
        assertEquals("请先选择素材", ShadowToast.getTextOfLatestToast());
        // An empty confirm only shows a toast; the screen stays open and returns nothing.
        assertFalse(album.isFinishing());

        // Index 0 is sound.mp4 and index 1 is silent.mp4, because the list is newest first.
        AlbumFlow.pick(album, R.id.rv_video, 0);
        AlbumFlow.pick(album, R.id.rv_video, 1);
        // The second pick is refused, so the counter stays at 1/1 and sound.mp4 is still the
        // single choice.
        assertEquals("最多只能选择1个", ShadowToast.getTextOfLatestToast());
        assertEquals("已选择 1/1", count.getText().toString());
        // a second tap on the picked clip frees the place for the other one
        AlbumFlow.pick(album, R.id.rv_video, 0);
        assertEquals("已选择 0/1", count.getText().toString());
        // After the deselect this tap makes silent.mp4 the only pick, so it is what the result
        // must carry.
        AlbumFlow.pick(album, R.id.rv_video, 1);
        album.findViewById(R.id.btn_ok).performClick();

        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        List<MediaData> list = (List<MediaData>) result.getSerializableExtra("list");
        assertEquals(1, list.size());
        assertEquals(clips[1].getAbsolutePath(), list.get(0).path);
        // The duration comes back in milliseconds: the 2 s silent clip gives 2000, within 100.
        assertEquals(2000, list.get(0).duration, 100);
        // These extras come back with the fixed values the tile sent: media 1, limit 1, model 12
        // (the value FFmpegToolsTest gives 音频提取) and video true.
        assertEquals(1, result.getIntExtra("media", -1));
        assertEquals(1, result.getIntExtra("max", -1));
        assertEquals(12, result.getIntExtra("model", -1));
        assertTrue(result.getBooleanExtra("video", false));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void homeEditMenuPicksClipsAndPicturesForTheEditor() {
        File[] clips = AlbumFlow.clips();
        File photo = TestMedia.picture("photo.png", 320, 240, "red");
        // The storage permissions are granted before home is built, so they are already in place
        // when the menu path runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = AlbumFlow.home();
        assertTrue(AlbumFlow.clickItem(home.findViewById(R.id.rv_menu), "视频编辑"));
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // This drains the same start from the plain queue, as AlbumFlow.tile does.
        shadowOf(home).getNextStartedActivity();
        assertEquals(1001, request.requestCode);

        SelectAlbumActivity album = AlbumFlow.album(request.intent, 2);
        // With pictures allowed, the tab bar is shown.
        assertEquals(View.VISIBLE, album.findViewById(R.id.ll_tab).getVisibility());
        AlbumFlow.pick(album, R.id.rv_video, 0);
        album.findViewById(R.id.tv_image).performClick();
        RecyclerView images = album.findViewById(R.id.rv_image);
        // The image tab fills its own list; one child means only photo.png is offered there.
        TestEnv.waitFor(() -> images.getChildCount() == 1, 10000);
        AlbumFlow.pick(album, R.id.rv_image, 0);
        // The selection spans both tabs: one video plus one picture counts as 2 of the limit of 9.
        assertEquals("已选择 2/9", ((TextView) album.findViewById(R.id.tv_select_number)).getText().toString());
        album.findViewById(R.id.btn_ok).performClick();

        Intent result = shadowOf(album).getResultIntent();
        List<MediaData> list = (List<MediaData>) result.getSerializableExtra("list");
        // The list keeps the order of the picks: the clip first, then the picture, each flagged
        // through isVideo.
        assertEquals(clips[0].getAbsolutePath(), list.get(0).path);
        assertTrue(list.get(0).isVideo);
        assertEquals(photo.getAbsolutePath(), list.get(1).path);
        assertFalse(list.get(1).isVideo);
        assertEquals(0, result.getIntExtra("media", -1));
        assertEquals(9, result.getIntExtra("max", -1));

        // The result is handed back by hand, as in AlbumFlow.tool; home answers request 1001 by
        // starting the editor with one pathList entry per picked item.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, result);
        AlbumFlow.idle();
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(list.size(), ((List<?>) editor.getSerializableExtra("pathList")).size());
    }
}
