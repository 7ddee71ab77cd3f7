/*
 * Shared steps for the template tests. Each step takes the screen of the previous one and returns
 * the next: home starts the backend and media library and builds HomeActivity, detail opens a
 * template by title, select downloads it and opens the slot picker, and edit fills the two media
 * slots and opens the editor. Screens are built by hand from the intent the previous screen
 * started, read through next, so every step must consume exactly the launch it expects. login
 * serves every gate that sends to LoginActivity, reading the SMS code back from the backend.
 * newest, pick, row and slots help tests choose media and inspect slots.
 */
package com.soldalio.shortvideo.master.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.TestMedia;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.LoginActivity;
import com.soldalio.shortvideo.master.activity.aevideo.AEVideoSelectActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoDetailActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoEditActivity;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.lansosdk.aex.LSOAexImage;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Random;

/** Home → template detail → download → slot picker → template editor, and the login the gates send to. */
final class TemplateFlow {
    /**
     * Timeout in milliseconds for waits on network and media work.
     */
    static final long SLOW = 30000;
    /** Free template on template_2.zip: slot 1 video, slot 2 text, slot 3 picture. */
    static final String FREE = "模板 1-1";
    /** VIP template on template_1.zip. */
    static final String VIP = "模板 1-2";

    private TemplateFlow() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh process: the backend and media library stand-ins, no album list cached by an earlier test. */
    static HomeActivity home() {
        TestEnv.server();
        TestMedia.mediaStore();
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Taps the template with this title in the home list; returns the detail screen it starts. */
    static TemplateVideoDetailActivity detail(HomeActivity home, String title) {
        RecyclerView list = home.findViewById(R.id.rv_template);
        View retry = home.findViewById(R.id.tv_empty);
        // The list counts as loaded only when it holds more than one item; until then the wait
        // also ends if the retry view appears.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() > 1 || retry.getVisibility() == View.VISIBLE, SLOW);
        if (retry.getVisibility() == View.VISIBLE) {
            // the list request failed (the shared stand-in server went away with another run): start it, 点击重试
            TestEnv.server();
            retry.performClick();
            TestEnv.waitFor(() -> list.getAdapter().getItemCount() > 1, SLOW);
        }
        // Each position is scrolled into view and laid out first, because only bound positions
        // have a view holder. Positions still unbound give null and are skipped.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p);
            idle();
            RecyclerView.ViewHolder h = list.findViewHolderForAdapterPosition(p);
            TextView name = h != null ? h.itemView.findViewById(R.id.tv_title) : null;
            if (name != null && title.contentEquals(name.getText())) {
                h.itemView.findViewById(R.id.content_view).performClick();
                return Robolectric.buildActivity(TemplateVideoDetailActivity.class, next(home, TemplateVideoDetailActivity.class))
                        .setup().get();
            }
        }
        // Reached only when no bound row carried the title.
        throw new AssertionError("no template " + title);
    }

    static Intent next(Activity from, Class<?> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // When nothing was started, the class name is compared against null, which turns a missing
        // launch into an assertion failure naming the expected class.
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Downloads the template when the button still offers it, until the button offers 制作同款. */
    static void downloaded(TemplateVideoDetailActivity detail) {
        TextView make = detail.findViewById(R.id.btn_make);
        // Clicks only while the button still offers the download, so the step also works for a
        // template that is already downloaded.
        if ("下载模版".contentEquals(make.getText())) make.performClick();
        TestEnv.waitFor(() -> "制作同款".contentEquals(make.getText()), SLOW);
    }

    /** 制作同款 → the slot picker, once the template is parsed and its slots are listed. */
    static AEVideoSelectActivity select(TemplateVideoDetailActivity detail) {
        downloaded(detail);
        detail.findViewById(R.id.btn_make).performClick();
        AEVideoSelectActivity select = Robolectric.buildActivity(AEVideoSelectActivity.class,
                next(detail, AEVideoSelectActivity.class)).setup().get();
        RecyclerView slots = select.findViewById(R.id.rv_select);
        // The adapter is set only once the slots are listed, so its presence marks the picker as
        // ready.
        TestEnv.waitFor(() -> slots.getAdapter() != null, SLOW);
        return select;
    }

    /** Clicks the cell at index of an album grid (the media library lists newest first), after it lists min items. */
    static void pick(Activity screen, int listId, int index, int min) {
        RecyclerView list = screen.findViewById(listId);
        // index is a child position, not an adapter position, so the wait also requires that many
        // cells to be laid out.
        TestEnv.waitFor(() -> list.getAdapter().getItemCount() >= min && list.getChildCount() > index, 10000);
        list.getChildAt(index).performClick();
        idle();
    }

    /** Fills the free template (video slot first, then the picture slot; the text slot comes filled) and goes on. */
    static TemplateVideoEditActivity edit(AEVideoSelectActivity select) {
        select.findViewById(R.id.tv_video).performClick();
        idle();
        // Index 0 is the newest item, which tests prepare with newest.
        pick(select, R.id.rv_video, 0, 1);
        select.findViewById(R.id.tv_image).performClick();
        idle();
        pick(select, R.id.rv_image, 0, 1);
        select.findViewById(R.id.btn_ok).performClick();
        TemplateVideoEditActivity edit = Robolectric.buildActivity(TemplateVideoEditActivity.class,
                next(select, TemplateVideoEditActivity.class)).setup().get();
        idle();
        return edit;
    }

    /** Dates a test input a day ahead, so the album (newest first) lists it before anything the run unpacked. */
    static File newest(File input) {
        // 86,400,000 ms is one day ahead of now.
        input.setLastModified(System.currentTimeMillis() + 86400000L);
        return input;
    }

    static List<LSOAexImage> slots() {
        // Slots are read from the application's shared module, so they reflect what the picker and
        // editor changed.
        return MyApplication.getInstance().mLsoAexModule.getAexImageList();
    }

    /** A row of a slot list, scrolled into view. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.rv_select);
        list.scrollToPosition(position);
        idle();
        // The list is scrolled and the looper drained so the position has a bound holder before
        // its view is read.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Logs in on the LoginActivity the screen just started: SMS code from the server, then login. */
    static void login(Activity from) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(from, LoginActivity.class)).setup().get();
        // %08d pads a random number below 100,000,000 to eight digits, so 42 gives 13900000042. A
        // new number on every call keeps separate logins apart.
        String phone = String.format("139%08d", new Random().nextInt(100000000));
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.btn_send_code).performClick();
        String[] code = new String[1];
        // captcha returns null until the backend has a code for this phone, so the wait simply
        // repeats.
        TestEnv.waitFor(() -> (code[0] = captcha(phone)) != null, 10000);
        ((EditText) login.findViewById(R.id.et_code)).setText(code[0]);
        login.findViewById(R.id.btn_login).performClick();
        TestEnv.waitFor(login::isFinishing, 10000);
        // The login screen finishing is not enough; the application's user info must also report a
        // login.
        assertTrue(MyApplication.getInstance().getUserInfo().isLogin);
    }

    private static String captcha(String phone) {
        try {
            // Any failed request or missing captcha field reads as "no code yet" (null).
            JSONObject o = TestEnv.get("/admin/sms-code?phone=" + phone);
            return o.getString("captcha");
        } catch (Exception notYet) {
            return null;
        }
    }
}
