/*
 * Static helpers the editor tests share: they set up the server, media library and storage
 * permission, open the editor through home and the album, and click rows, panels and dialogs.
 * Every interaction is followed by a main-looper idle, so later asserts see the UI work it posted.
 * openEditor chains clickRow, pick and the started-activity queue, then waits until the editor's
 * CompositionManager holds the expected layers. logIn polls the test server for the SMS code, and
 * pixel reads a single frame pixel through the ffmpeg executable.
 */
package com.soldalio.shortvideo.master.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;
import com.soldalio.shortvideo.master.activity.videoedit.VideoEditActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.manager.CompositionManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Steps the editor tests share: home → album → editor, rows, panels, dialogs, touches, login, pixels. */
final class EditorFlow {
    /**
     * A private constructor, so the class only serves its static members.
     */
    private EditorFlow() {
    }

    /** Server, media library and storage permission; the album's cached lists dropped. */
    static void prepare() {
        TestEnv.server();
        TestMedia.mediaStore();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    static void idle() {
        // Runs the tasks due on Robolectric's main looper, so clicks, posts and adapter updates
        // finish before the caller looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view id (content_view when 0) in the row at position of a RecyclerView, scrolled into view first. */
    static void clickRow(RecyclerView rv, int position, int id) {
        // Scrolling and then idling lets layout bind the row; without it
        // findViewHolderForAdapterPosition returns null for rows off screen.
        rv.scrollToPosition(position);
        idle();
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, h);
        // An id of 0 means the row's content_view; when the row has no view with the id, the whole
        // item view is clicked instead.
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
        // Waits up to 20 s until both lists hold exactly the expected counts, so a stray extra
        // file in the media library fails the wait.
        TestEnv.waitFor(() -> rvVideo.getAdapter().getItemCount() == videos && rvImage.getAdapter().getItemCount() == images, 20000);
        // Each requested length scans every video row and clicks those whose label reads "00:ss",
        // e.g. 4 gives "00:04", so the pick order follows seconds and every clip of a repeated
        // length is clicked.
        for (int sec : seconds) {
            for (int i = 0; i < videos; i++) {
                rvVideo.scrollToPosition(i);
                idle();
                TextView d = rvVideo.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tv_duration);
                if (d.getText().toString().equals(String.format("00:%02d", sec))) clickRow(rvVideo, i);
            }
        }
        // With no lengths given, every video is picked in list order.
        if (seconds.length == 0) for (int i = 0; i < videos; i++) clickRow(rvVideo, i);
        // tv_image switches the album to its picture list before the picture rows are clicked.
        if (images > 0) album.findViewById(R.id.tv_image).performClick();
        for (int i = 0; i < images; i++) clickRow(rvImage, i);
        album.findViewById(R.id.btn_ok).performClick();
        Intent result = shadowOf(album).getResultIntent();
        assertNotNull("nothing picked", result);
        // The album's result intent is sent back to the caller as RESULT_OK for the original
        // request, as the system would after the album finishes.
        shadowOf(caller).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    /** Home → "视频编辑" → album (all items) → the editor, loaded with its clips. */
    static VideoEditActivity openEditor(int videos, int images, int... seconds) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView menu = home.findViewById(R.id.rv_menu);
        // The menu adapter is set after setup, so rows can only be clicked once it exists.
        TestEnv.waitFor(() -> menu.getAdapter() != null, 5000);
        clickRow(menu, 0);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The first menu row must start the album for result with request code 1001.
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
        // The editor counts as loaded when its layer count is the number of lengths given (or all
        // videos) plus the pictures, e.g. openEditor(3, 0, 2, 3) needs 2 layers, and the total
        // duration is positive, within 60 s.
        TestEnv.waitFor(() -> editor.getCompositionManager() != null
                && editor.getCompositionManager().getConnectLayers().size() == (seconds.length > 0 ? seconds.length : videos) + images
                && editor.getTotalDurationMs() > 0, 60000);
        return editor;
    }

    /**
     * Adds up the display durations of all connected layers, in microseconds.
     */
    static long totalUs(CompositionManager m) {
        long t = 0;
        for (int i = 0; i < m.getConnectLayers().size(); i++) t += m.getCurrentLayerByIndex(i).getDisplayDurationUs();
        return t;
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the string, or null;
     * contentEquals lets it compare styled text too.
     */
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
        // Idles first so that a dialog shown by posted work is already the latest one.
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
        // Down time and event time are the same; the event is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Drags on a view from x0 to x1 at mid height. */
    static void drag(View v, float x0, float x1) {
        float y = v.getHeight() / 2f;
        touch(v, MotionEvent.ACTION_DOWN, x0, y);
        // The midpoint move means the view sees two move events, not a jump straight from down to
        // the end point.
        touch(v, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y);
        touch(v, MotionEvent.ACTION_MOVE, x1, y);
        touch(v, MotionEvent.ACTION_UP, x1, y);
        idle();
    }

    static String toast() {
        // Idles first so that a toast posted by the last action is the one returned.
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in on the LoginActivity a gate started (phone + SMS code from the server's test path). */
    static void logIn(Intent loginIntent) throws Exception {
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        // A fixed prefix plus three digits from 100 to 899 (Math.random() * 800 gives 0 to 799)
        // lowers the chance that repeated runs reuse a number.
        String phone = "13655500" + (100 + (int) (Math.random() * 800));
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.btn_send_code).performClick();
        // A one-element array lets the polling lambda hand the code out; a failed request counts
        // as not ready yet, and the wait ends once a captcha comes back or 10 s pass.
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
        // Login counts as done only when the application's user info says so, not just when the
        // screen finishes.
        assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
    }

    /** Rgb of one pixel of a video frame. */
    static int[] pixel(File video, double atS, int x, int y) throws Exception {
        // Seeks to atS, decodes one frame, converts it to rgb24, crops the 1x1 pixel at (x, y) and
        // writes it raw to stdout, so exactly 3 bytes come back.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(atS), "-i", video.getAbsolutePath(),
                "-frames:v", "1", "-vf", "format=rgb24,crop=1:1:" + x + ":" + y, "-f", "rawvideo", "-pix_fmt", "rgb24", "-").start();
        byte[] b = p.getInputStream().readAllBytes();
        p.waitFor();
        assertEquals(3, b.length);
        // Masking with 255 turns the signed bytes into 0 to 255, e.g. -1 becomes 255.
        return new int[]{b[0] & 255, b[1] & 255, b[2] & 255};
    }
}
