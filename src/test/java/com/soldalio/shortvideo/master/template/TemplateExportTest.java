/*
 * Checks the template editor's export path under Robolectric with native graphics. filled prepares
 * a free template in the editor from two freshly dated media files through TemplateFlow. export
 * clicks the export button and one size in VideoExportDialog, and exported adds the login step and
 * returns the preview screen's intent. The first test checks the login and VIP gates, then probes
 * the rendered file's duration and frame size. The second test saves the preview into the camera
 * folder and finds it in My Works. TemplateFlow.next consumes each started activity in turn, so
 * the steps must run in the order written.
 */
package com.soldalio.shortvideo.master.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.VipActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoEditActivity;
import com.soldalio.shortvideo.master.activity.videoedit.MyWorksActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoPreviewActivity;
import com.soldalio.shortvideo.master.dialog.VideoExportDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Issue 11, the template editor's export (login, then VIP for the larger sizes) and saving what it made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplateExportTest {

    /** A filled free template in the editor, its inputs newer than anything else in the album. */
    private static TemplateVideoEditActivity filled() {
        // Both inputs are dated a day ahead, so each album grid lists them at index 0, which edit
        // picks.
        TemplateFlow.newest(TestMedia.clip("export.mp4", 3, 640, 360, true));
        TemplateFlow.newest(TestMedia.picture("export.png", 360, 640, "green"));
        // Runs the chain home → detail of the free template → slot picker → editor.
        return TemplateFlow.edit(TemplateFlow.select(TemplateFlow.detail(TemplateFlow.home(), TemplateFlow.FREE)));
    }

    /** 导出 → the size dialog → the size button with this id. */
    private static void export(TemplateVideoEditActivity edit, int size) {
        edit.findViewById(R.id.btn_export).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Makes sure the last dialog shown is the size dialog and is still open before a size is
        // clicked.
        assertTrue(dialog instanceof VideoExportDialog && dialog.isShowing());
        dialog.findViewById(size).performClick();
        // Drains the main looper so the size click's launch or render start has been handled.
        TemplateFlow.idle();
    }

    /** Logs in from the export button and exports the free size; returns the preview screen's intent. */
    private static Intent exported(TemplateVideoEditActivity edit) throws Exception {
        // Logged out, the first click starts LoginActivity, which login consumes; the click inside
        // export then opens the size dialog.
        edit.findViewById(R.id.btn_export).performClick();
        TemplateFlow.login(edit);
        export(edit, R.id.btn_normal);
        // The editor finishes once rendering ends, and up to 60 s is allowed for the encode.
        TestEnv.waitFor(edit::isFinishing, 60000);
        return TemplateFlow.next(edit, VideoPreviewActivity.class);
    }

    @Test
    public void exportNeedsLoginAndTheLargerSizesNeedVip() throws Exception {
        TemplateVideoEditActivity edit = filled();
        // not logged in: login first, no size dialog
        edit.findViewById(R.id.btn_export).performClick();
        // The latest dialog may be null or of another kind; either way it must not be the size
        // dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof VideoExportDialog);
        TemplateFlow.login(edit);
        // 720x1280 and 1080x1920 are for VIP members
        export(edit, R.id.btn_high);
        // next consumes each VipActivity launch, so the second size check sees its own new launch.
        TemplateFlow.next(edit, VipActivity.class);
        export(edit, R.id.btn_super);
        TemplateFlow.next(edit, VipActivity.class);
        // Both VIP refusals leave the editor open.
        assertFalse(edit.isFinishing());
        // 544x960 is free: three 2 s slots over the template's music
        export(edit, R.id.btn_normal);
        TestEnv.waitFor(edit::isFinishing, 60000);
        Intent preview = TemplateFlow.next(edit, VideoPreviewActivity.class);
        File out = new File(preview.getStringExtra("tempPath"));
        JSONObject probe = TestMedia.probe(out);
        // The probed container duration must be within 0.25 s of 6.0.
        assertEquals(6.0, probe.getJSONObject("format").getDoubleValue("duration"), 0.25);
        JSONArray streams = probe.getJSONArray("streams");
        // The file has exactly two streams. The video stream is taken from whichever index reports
        // codec_type video, since the test does not rely on stream order.
        assertEquals(2, streams.size());
        JSONObject video = "video".equals(streams.getJSONObject(0).getString("codec_type")) ? streams.getJSONObject(0) : streams.getJSONObject(1);
        assertEquals(544, video.getIntValue("width"));
        assertEquals(960, video.getIntValue("height"));
    }

    @Test
    public void previewSavesIntoTheCameraFolderAndMyWorks() throws Exception {
        Intent preview = exported(filled());
        File temp = new File(preview.getStringExtra("tempPath"));
        // The preview intent names the final path, which must lie directly in DCIM/Camera of
        // public external storage.
        File target = new File(preview.getStringExtra("targetPath"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"),
                target.getParentFile());
        VideoPreviewActivity screen = Robolectric.buildActivity(VideoPreviewActivity.class, preview).setup().get();
        screen.findViewById(R.id.btn_done).performClick();
        // Done finishes the screen once the save ends. After that the temp file is gone and the
        // target holds the 6 s video.
        TestEnv.waitFor(screen::isFinishing, TemplateFlow.SLOW);
        assertFalse(temp.exists());
        assertEquals(6.0, TestMedia.duration(target), 0.25);

        MyWorksActivity works = Robolectric.buildActivity(MyWorksActivity.class).setup().get();
        RecyclerView list = works.findViewById(R.id.rv_works);
        // Waits until both the adapter and the laid-out list hold exactly one item, so the saved
        // work is the only one listed.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 10000);
        assertEquals(target.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }
}
