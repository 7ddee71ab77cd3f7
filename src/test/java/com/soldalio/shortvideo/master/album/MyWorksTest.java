/*
 * Checks MyWorksActivity against two works set up the way the preview leaves them: files in
 * DCIM/Camera whose paths are added through VideoCacheUtils. It opens the screen from the home
 * menu and checks the row order, a row's length, playback and the details dialog. It then checks a
 * refused rename, a completed rename and a delete, each reached through the row's more button and
 * the file menu. After each change both the files on disk and the recorded path list are compared,
 * so the screen must keep the two in step.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.shuyu.gsyvideoplayer.video.base.GSYVideoPlayer;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MyWorksActivity;
import com.soldalio.shortvideo.master.dao.VideoCacheUtils;
import com.soldalio.shortvideo.master.dialog.FileDeleteDialog;
import com.soldalio.shortvideo.master.dialog.FileRenameDialog;
import com.soldalio.shortvideo.master.dialog.FileToolbarDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** Home menu 我的作品 → MyWorksActivity: the saved works with their lengths and details, renamed and deleted through the file menu. */
@RunWith(RobolectricTestRunner.class)
public class MyWorksTest {

    @Test
    public void worksAreListedRenamedAndDeleted() {
        // two works saved as the preview saves them: in the camera folder, recorded in video.db
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // renameTo fails if the target folder is missing, so the folder is created first.
        camera.mkdirs();
        File first = new File(camera, "first.mp4");
        File second = new File(camera, "second.mp4");
        File[] clips = AlbumFlow.clips();
        // The generated clips are moved into the folder: first.mp4 is the 3 s clip with sound and
        // second.mp4 is the 2 s silent one.
        assertTrue(clips[0].renameTo(first) && clips[1].renameTo(second));
        HomeActivity home = AlbumFlow.home();
        VideoCacheUtils.addVideoPath(home, first.getAbsolutePath());
        // The paths are added in order, first then second.
        VideoCacheUtils.addVideoPath(home, second.getAbsolutePath());

        assertTrue(AlbumFlow.clickItem(home.findViewById(R.id.rv_menu), "我的作品"));
        Intent intent = AlbumFlow.started(home);
        MyWorksActivity screen = Robolectric.buildActivity(MyWorksActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_works);
        TestEnv.waitFor(() -> list.getChildCount() == 2, 10000);
        // Rows follow the reverse of the order in which paths were added, not file time:
        // second.mp4 is the older file but was recorded last, so it is row 0.
        assertEquals("second.mp4", name(list, 0));
        assertEquals("first.mp4", name(list, 1));

        // a work's row shows its length; played (then the other, so its progress is recorded), its details show every value
        assertTrue(((TextView) list.getChildAt(1).findViewById(R.id.tv_info)).getText().toString().endsWith("  00:03"));
        GSYVideoPlayer player = screen.findViewById(R.id.video_player);
        TestMedia.deviceKnows(first);
        TestMedia.deviceKnows(second);
        // Row 1 is first.mp4, the 3 s clip, which is why both its row info and its details show
        // 00:03.
        list.getChildAt(1).findViewById(R.id.content_view).performClick();
        TestEnv.waitFor(() -> player.getCurrentState() == GSYVideoPlayer.CURRENT_STATE_PLAYING, 5000);
        list.getChildAt(0).findViewById(R.id.content_view).performClick();
        menu(list, 1, R.id.ll_info);
        Dialog details = ShadowDialog.getLatestDialog();
        TextView duration = details.findViewById(R.id.tv_duration);
        assertEquals("00:03", duration.getText().toString());
        // Non-zero widths show that both fields were laid out and visible in the dialog.
        assertTrue(duration.getWidth() > 0 && ((TextView) details.findViewById(R.id.tv_status)).getWidth() > 0);
        // Dismissed so the rename dialogs that follow open over a clean screen.
        details.dismiss();

        // a name another work has is refused; nothing changes
        rename(list, 0, "first");
        assertEquals("文件名不可用", ShadowToast.getTextOfLatestToast());
        // first.mp4 already exists, so the rename is refused and second.mp4 keeps its name.
        assertTrue(second.exists());

        rename(list, 0, "holiday");
        File renamed = new File(camera, "holiday.mp4");
        assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
        assertFalse(second.exists());
        assertTrue(renamed.exists());
        // holiday.mp4 stays at row 0.
        assertEquals("holiday.mp4", name(list, 0));
        // The recorded path is replaced where it was: the list is still newest first, as renamed
        // then first.
        assertEquals(Arrays.asList(renamed.getAbsolutePath(), first.getAbsolutePath()), VideoCacheUtils.getVideoPathList(home));

        menu(list, 1, R.id.ll_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof FileDeleteDialog);
        // btn_right confirms the delete: the file, its row and its record all go, and holiday.mp4
        // is untouched.
        confirm.findViewById(R.id.btn_right).performClick();
        AlbumFlow.idle();
        assertFalse(first.exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(Collections.singletonList(renamed.getAbsolutePath()), VideoCacheUtils.getVideoPathList(home));
    }

    private static String name(RecyclerView list, int i) {
        // Idles first, so rows rebound after a rename show their new text before it is read.
        AlbumFlow.idle();
        return ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
    }

    /** The row's "more" → the file menu → one of its rows. */
    private static void menu(RecyclerView list, int i, int row) {
        // The row's more button opens a FileToolbarDialog; the row id chooses the action from that
        // menu.
        list.getChildAt(i).findViewById(R.id.tv_more).performClick();
        Dialog toolbar = ShadowDialog.getLatestDialog();
        assertTrue(toolbar instanceof FileToolbarDialog);
        toolbar.findViewById(row).performClick();
        AlbumFlow.idle();
    }

    private static void rename(RecyclerView list, int i, String name) {
        menu(list, i, R.id.ll_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FileRenameDialog);
        EditText field = dialog.findViewById(R.id.et_name);
        // The name is typed without an extension, and the screen adds .mp4: holiday becomes
        // holiday.mp4, and first clashes with first.mp4.
        field.setText(name);
        dialog.findViewById(R.id.btn_right).performClick();
        AlbumFlow.idle();
    }
}
