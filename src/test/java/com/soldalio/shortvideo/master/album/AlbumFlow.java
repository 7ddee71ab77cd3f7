/*
 * Drives the Robolectric tests in this package from HomeActivity to SelectAlbumActivity and back.
 * A test calls home() to get a fresh home screen, tile() or clickItem() to open the album, and
 * album() with pick() to choose a clip. tool() then hands the album's result back to home and
 * returns the screen home starts next; started() polls for that screen when the start comes later.
 * Each helper idles the main looper after a click, so posted work and adapter binds have run
 * before the next view lookup. The shadow's queue of started activities is shared by all of them:
 * each read removes one entry, so later reads see only newer starts.
 */
package com.soldalio.shortvideo.master.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.videoedit.SelectAlbumActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The steps every editor tool starts with: home, the Editor tab, a tile, the album, the picked clip back to home. */
final class AlbumFlow {
    /**
     * Upper limit in milliseconds for waits that cover real encoding, thumbnail or export work;
     * the album waits use 10000 instead.
     */
    static final long SLOW = 30000;

    private AlbumFlow() {
    }

    /** A fresh process: the backend and media library stand-ins, no album list cached by an earlier test. */
    static HomeActivity home() {
        // Both are set up before buildActivity, so they are already in place when setup() runs the
        // activity through its create, start and resume callbacks.
        TestEnv.server();
        TestMedia.mediaStore();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static void idle() {
        // Runs every task already queued on the main looper, so work that a click posted has
        // finished before the caller reads any views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the tile with this title on the Editor tab; returns the album request it starts. */
    static ShadowActivity.IntentForResult tile(HomeActivity home, String title) {
        // The tab switch is idled before the search so the tile lists have been bound.
        home.findViewById(R.id.tv_tab_editor).performClick();
        idle();
        // The tile is looked for in rv_hot first and then in rv_more; the test fails only when
        // neither list shows the title.
        if (!clickItem(home.findViewById(R.id.rv_hot), title)) assertTrue(clickItem(home.findViewById(R.id.rv_more), title));
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        // The for-result start is also in the plain start queue, so it is drained here; without
        // this, a later started() or getNextStartedActivity() would return this album intent
        // again.
        shadowOf(home).getNextStartedActivity();
        assertEquals(SelectAlbumActivity.class.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** Clicks the row of a list whose tv_title shows title. */
    static boolean clickItem(RecyclerView list, String title) {
        // Each position is scrolled to before the lookup because findViewHolderForAdapterPosition
        // returns a holder only for attached rows; rows that give null are skipped.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            View item = holder == null ? null : holder.itemView;
            if (item != null && title.contentEquals(((TextView) item.findViewById(R.id.tv_title)).getText())) {
                item.findViewById(R.id.content_view).performClick();
                idle();
                return true;
            }
        }
        // False when no bound row shows the title, which is what lets tile() fall back to its
        // second list.
        return false;
    }

    /** Opens the album the request names and waits until it lists this many videos. */
    static SelectAlbumActivity album(Intent intent, int videos) {
        SelectAlbumActivity album = Robolectric.buildActivity(SelectAlbumActivity.class, intent).setup().get();
        RecyclerView list = album.findViewById(R.id.rv_video);
        // Both counts must match: the adapter count shows the load has finished, and the child
        // count shows every cell is attached, which pick() needs because it indexes children. For
        // example, with two clips and videos = 2, the wait ends once two cells are laid out.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() == videos && list.getChildCount() == videos, 10000);
        return album;
    }

    /** Clicks the album cell at this position (the media library lists newest first). */
    static void pick(Activity album, int listId, int index) {
        RecyclerView list = album.findViewById(listId);
        // getChildAt takes a child position, which equals the adapter position only while every
        // cell is attached, as album() waits for.
        list.getChildAt(index).findViewById(R.id.content_view).performClick();
        idle();
    }

    /** Picks the video at index in the album the request opens; returns the tool screen home starts with the answer. */
    static Intent tool(HomeActivity home, ShadowActivity.IntentForResult request, int videos, int index) {
        SelectAlbumActivity album = album(request.intent, videos);
        pick(album, R.id.rv_video, index);
        album.findViewById(R.id.btn_ok).performClick();
        ShadowActivity shadowAlbum = shadowOf(album);
        assertEquals(Activity.RESULT_OK, shadowAlbum.getResultCode());
        // Robolectric does not pass results between activities that were built separately, so the
        // album's result is delivered to home here by hand; the idle lets home's reaction run
        // before its next start is read.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowAlbum.getResultIntent());
        idle();
        return shadowOf(home).getNextStartedActivity();
    }

    /** The inputs: a 3 s clip with sound listed first (newest), a silent 2 s clip second. */
    static File[] clips() {
        File sound = TestMedia.clip("sound.mp4", 3, 320, 240, true);
        // The arguments are the file name, the length in seconds, the width, the height and
        // whether the clip has sound.
        File silent = TestMedia.clip("silent.mp4", 2, 320, 240, false);
        // The silent clip is backdated by one minute, so a newest-first listing puts the sound
        // clip at index 0 and the silent one at index 1, the order every pick index in these tests
        // relies on.
        silent.setLastModified(sound.lastModified() - 60000);
        return new File[]{sound, silent};
    }

    /** Waits until some screen starts an activity (exports call back on the main thread) and returns its intent. */
    static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda store the intent, since a local it captures must
        // stay effectively final; polling stops at the first non-null start, with SLOW as the
        // limit.
        TestEnv.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, SLOW);
        return next[0];
    }

    /** Clicks the view under root that shows exactly this text (the tips dialog's buttons have no ids). */
    static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) throw new AssertionError("nothing shows " + text);
        view.performClick();
        idle();
    }

    /**
     * Searches depth first in child order, checking the view itself before its children, so when
     * two views show the same text the one earliest in the tree is returned. A view that is not a
     * ViewGroup ends the loop at once.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
