/*
 * Drives the home screen, template detail and template centre under Robolectric, checking what the
 * user sees against data served at TestEnv.HOST. Each test builds an activity with home() or from
 * an intent, and follows taps into the next screen with next(). Loads run asynchronously, so the
 * tests poll with TestEnv.waitFor up to a timeout, and they idle the main looper wherever a layout
 * must happen first. The helpers row, current and tabs find views by position or text, pull fakes
 * finger drags for refresh and load-more, and offline swaps the JVM-wide ProxySelector so that
 * every request made inside it fails.
 */
package com.soldalio.shortvideo.master.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.TestEnv;
import com.soldalio.shortvideo.master.activity.HomeActivity;
import com.soldalio.shortvideo.master.activity.WebViewActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoDetailActivity;
import com.soldalio.shortvideo.master.activity.aevideo.TemplateVideoListActivity;
import com.soldalio.shortvideo.master.model.VideoTemplateGroup;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.view.ColorTransitionPagerImageTitleView;
import com.zz.utils.ConfigUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Jobs 18–21: the home banner, the template sections, the template centre and its paging, and their error paths. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity's requests find the section, group and banner
        // data that the assertions expect.
        TestEnv.server();
    }

    private static HomeActivity home() {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // and its first loads have started when it returns.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow hands out each queued start intent only once, so a later call sees the next
        // start, and null means that nothing was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new activity is built from that very intent, so the extras the app put in (url,
        // info, group) reach it unchanged.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static RecyclerView sections(HomeActivity home) {
        RecyclerView rv = home.findViewById(R.id.rv_template);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() > 0, 30000);
        return rv;
    }

    /** The laid-out row of a RecyclerView whose `id` text equals `text` (scrolled into view first). */
    private static View row(RecyclerView rv, int id, String text) {
        // Only laid-out children can be searched, so each adapter position is scrolled to and the
        // looper idled to lay it out before the visible children are scanned; the first match is
        // returned and the list stays scrolled there.
        for (int p = 0; p < rv.getAdapter().getItemCount(); p++) {
            rv.scrollToPosition(p);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView tv = rv.getChildAt(i).findViewById(id);
                if (tv != null && text.contentEquals(tv.getText())) return rv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** The page a ViewPager shows (its children are laid out one width apart). */
    private static View current(ViewPager pager) {
        // A one-element array lets the lambda hand back its result, because captured locals must
        // be effectively final.
        View[] page = new View[1];
        TestEnv.waitFor(() -> {
            // ViewPager keeps neighbouring pages as children in no fixed order, so the shown page
            // is found by offset: item n sits at left n × width, e.g. item 1 at 1080 in a 1080-px
            // pager. The width check waits for layout, since at zero width every item's offset
            // would be 0.
            for (int i = 0; i < pager.getChildCount() && pager.getWidth() > 0; i++) {
                if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth()) page[0] = pager.getChildAt(i);
            }
            return page[0] != null;
        }, 5000);
        return page[0];
    }

    /** Every page the banner has built holds its picture (Glide loads them off the main thread). */
    private static boolean bannerImagesLoaded(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Every child is treated as an ImageView; a placeholder or a picture still loading is
            // not a BitmapDrawable, so the result stays false until all pages hold their bitmaps.
            if (!(((ImageView) pager.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) return false;
        }
        // A pager with no pages yet counts as not loaded, so a wait cannot pass before the banner
        // is built.
        return pager.getChildCount() > 0;
    }

    private static List<TextView> tabs(View root) {
        List<TextView> out = new ArrayList<>();
        // The depth-first walk collects tabs in child order, which is why index 0 and index 1 are
        // the first and second tabs.
        if (root instanceof ColorTransitionPagerImageTitleView) out.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(tabs(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    /** A finger drag on the view, `dy` px down (pull to refresh) or up (load more). */
    private static void pull(View v, float dy) {
        // All the events share this down time, as a single gesture needs; event times then step by
        // 10 ms.
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px from the top when going down and 10 px from the bottom when going
        // up, so the whole drag happens inside the view.
        float x = v.getWidth() / 2f, y = dy > 0 ? 10 : v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each (for example 30 px per step when dy = -300) present a gradual
        // drag rather than a jump, and the up event at 120 ms ends at y + dy.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Runs `body` with every HTTP connection of this JVM refused. */
    private static void offline(Runnable body) {
        // The default selector is shared by the whole JVM, so it is restored in finally even when
        // an assertion in body fails, keeping later tests online.
        ProxySelector saved = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Each URI is routed through an HTTP proxy on loopback port 9, which the test does
                // not serve, so clients that consult the default selector fail to connect.
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            body.run();
        } finally {
            ProxySelector.setDefault(saved);
        }
    }

    @Test
    public void bannerShowsServerImagesAndOpensHttpLinksInTheWebView() throws Exception {
        HomeActivity home = home();
        // The banner's ViewPager is its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) home.findViewById(R.id.home_banner)).getChildAt(0);
        // the server's three banners replace the placeholder; the first page gets its picture over HTTP
        TestEnv.waitFor(() -> pager.getAdapter().getCount() == 3 && bannerImagesLoaded(pager), 30000);
        Bitmap shown = ((BitmapDrawable) ((ImageView) current(pager)).getDrawable()).getBitmap();
        Bitmap served;
        // The same file is fetched directly from the server to give the expected picture.
        try (InputStream in = new URL(TestEnv.HOST + "/files/banner_1.png").openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        // The shown and served bitmaps may differ in size, so the pixel at the centre of each is
        // compared.
        assertEquals(served.getPixel(served.getWidth() / 2, served.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // page 0 has no link: a tap opens nothing; page 1 links to http: the web view with its url and title
        current(pager).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // Passing false skips the smooth scroll so the page changes at once, and idling lays the
        // new page out before current() looks for it.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        current(pager).performClick();
        WebViewActivity web = next(home, WebViewActivity.class);
        assertEquals(TestEnv.HOST + "/files/banner_2.png", web.getIntent().getStringExtra("url"));
        assertEquals("会员特惠", ((TextView) web.findViewById(R.id.rl_title_banner).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void aTemplateInASectionOpensItsDetail() {
        HomeActivity home = home();
        RecyclerView rv = sections(home);
        // 3 section headers + 6, 4 and 3 templates (main-video-list caps each group at 6)
        assertEquals(16, rv.getAdapter().getItemCount());
        row(rv, R.id.tv_group, "节日");
        View item = row(rv, R.id.tv_title, "模板 1-2");
        assertEquals("VIP", ((TextView) item.findViewById(R.id.tv_vip)).getText().toString());
        assertEquals("980", ((TextView) item.findViewById(R.id.tv_play_count)).getText().toString());
        // The tap goes to content_view inside the row, and the intent it starts carries the
        // template under "info".
        item.findViewById(R.id.content_view).performClick();
        TemplateVideoDetailActivity detail = next(home, TemplateVideoDetailActivity.class);
        assertEquals("模板 1-2", ((VideoTemplateInfo) detail.getIntent().getSerializableExtra("info")).title);
        assertEquals("示例模板 1-2", ((TextView) detail.findViewById(R.id.tv_desc)).getText().toString());
        assertEquals("模板 1-2", ((TextView) detail.findViewById(R.id.rl_title_banner).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void moreOpensTheTemplateCentreOnThatGroupAndPages() {
        HomeActivity home = home();
        // The more link sits in the header row of the chosen group.
        row(sections(home), R.id.tv_group, "热门").findViewById(R.id.tv_more).performClick();
        TemplateVideoListActivity centre = next(home, TemplateVideoListActivity.class);
        assertEquals("热门", ((VideoTemplateGroup) centre.getIntent().getSerializableExtra("group")).group_name);

        // a tab per group of get-template-group, stored for the next visit
        TestEnv.waitFor(() -> tabs(centre.findViewById(R.id.magic_indicator)).size() == 3, 30000);
        // The list is collected again, because the one built inside the wait was thrown away.
        List<TextView> tabs = tabs(centre.findViewById(R.id.magic_indicator));
        assertEquals("热门", tabs.get(0).getText().toString());
        assertEquals("节日", tabs.get(1).getText().toString());
        // The groups are stored as a JSON array under "TemplateGroupList"; the last test writes
        // this same key to control which tabs appear.
        assertEquals(3, JSON.parseArray(ConfigUtils.getString(centre, "TemplateGroupList"), VideoTemplateGroup.class).size());

        // the group has 25 templates: page 1 brings 20
        ViewPager pager = centre.findViewById(R.id.viewpager);
        // The first page shows the group that was passed in; 25 templates split into a first page
        // of 20.
        View page = current(pager);
        RecyclerView rv = page.findViewById(R.id.rv_template);
        View refresh = page.findViewById(R.id.refresh_layout);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 20, 30000);

        // load-more with the network down keeps the 20 and says so; the same page is asked again later
        rv.scrollToPosition(19);
        // The list must be at its bottom, or an upward drag would scroll it instead of asking for
        // more.
        TestEnv.waitFor(() -> !rv.canScrollVertically(1), 5000);
        // Reset so the wait below sees only the toast raised by this failure.
        ShadowToast.reset();
        offline(() -> {
            pull(refresh, -300);
            TestEnv.waitFor(() -> "网络异常，请重试".equals(ShadowToast.getTextOfLatestToast()), 30000);
        });
        // The failed load-more keeps the 20 already shown, and the next pull asks for page 2
        // again, adding 5 to reach 25, with the last at index 24.
        assertEquals(20, rv.getAdapter().getItemCount());
        pull(refresh, -300);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 25, 30000);
        assertEquals("模板 1-25", ((VideoTemplateInfo) ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().get(24)).title);

        // pull to refresh starts again from page 1
        rv.scrollToPosition(0);
        // The list must be at its top for the downward drag to count as a refresh, which reloads
        // page 1 and drops back to 20.
        TestEnv.waitFor(() -> !rv.canScrollVertically(-1), 5000);
        pull(refresh, 300);
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 20, 30000);

        // another tab loads its own group
        tabs.get(1).performClick();
        // Idling lets the pager switch to the second tab and lay out its page.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        RecyclerView rv2 = current(pager).findViewById(R.id.rv_template);
        TestEnv.waitFor(() -> rv2.getAdapter().getItemCount() == 4, 30000);
    }

    @Test
    public void aGroupMissingFromTheStoredListOpensOnTheFirstGroupLoaded() {
        // The stored list only has group 1, while the intent asks for group 42, which the stored
        // list lacks.
        ConfigUtils.setString(RuntimeEnvironment.getApplication(), "TemplateGroupList",
                "[{\"group_id\":1,\"group_name\":\"热门\",\"items\":[]}]");
        VideoTemplateGroup gone = new VideoTemplateGroup();
        gone.group_id = 42;
        TemplateVideoListActivity centre = Robolectric.buildActivity(TemplateVideoListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TemplateVideoListActivity.class).putExtra("group", gone)).setup().get();
        RecyclerView rv = current(centre.findViewById(R.id.viewpager)).findViewById(R.id.rv_template);
        // 20 rows show that a group's first page loads even though group 42 has no tab.
        TestEnv.waitFor(() -> rv.getAdapter().getItemCount() == 20, 10000);
    }

    @Test
    public void failedAndEmptyListsShowTheirMessagesAndRetry() {
        // home with the network down: the retry text, and the placeholder banner with no link
        HomeActivity[] home = new HomeActivity[1];
        TemplateVideoListActivity[] centre = new TemplateVideoListActivity[1];
        offline(() -> {
            // Built offline, so every first load fails.
            home[0] = home();
            TextView empty = home[0].findViewById(R.id.tv_empty);
            TestEnv.waitFor(() -> empty.getVisibility() == View.VISIBLE, 30000);
            // Enabled means that a tap on the text retries, unlike the disabled coming-soon text
            // at the end.
            assertTrue(empty.isEnabled());
            // the template centre from the menu: its group list fails too
            RecyclerView menu = home[0].findViewById(R.id.rv_menu);
            row(menu, R.id.tv_title, "素材中心").findViewById(R.id.content_view).performClick();
            centre[0] = next(home[0], TemplateVideoListActivity.class);
            TextView centreEmpty = centre[0].findViewById(R.id.tv_empty);
            TestEnv.waitFor(() -> centreEmpty.getVisibility() == View.VISIBLE, 30000);
            assertEquals("网络开小差了，点击重试", centreEmpty.getText().toString());
        });
        ViewPager banner = (ViewPager) ((ViewGroup) home[0].findViewById(R.id.home_banner)).getChildAt(0);
        // With the banner request failed, only the single placeholder page exists.
        assertEquals(1, banner.getAdapter().getCount());
        banner.getChildAt(0).performClick();
        assertNull(shadowOf(home[0]).getNextStartedActivity());

        // back online, a tap on each retry text loads the lists
        home[0].findViewById(R.id.tv_empty).performClick();
        assertEquals(16, sections(home[0]).getAdapter().getItemCount());
        assertEquals(View.GONE, home[0].findViewById(R.id.tv_empty).getVisibility());
        centre[0].findViewById(R.id.tv_empty).performClick();
        TestEnv.waitFor(() -> tabs(centre[0].findViewById(R.id.magic_indicator)).size() == 3, 30000);
        // The content area is shown once the group list arrives.
        assertEquals(View.VISIBLE, centre[0].findViewById(R.id.ll_content).getVisibility());

        // a stored group the server has no templates for: "coming soon", not a retry
        ConfigUtils.setString(centre[0], "TemplateGroupList", "[{\"group_id\":99,\"group_name\":\"新品\",\"items\":[]}]");
        TemplateVideoListActivity soon = Robolectric.buildActivity(TemplateVideoListActivity.class).setup().get();
        TextView soonEmpty = current(soon.findViewById(R.id.viewpager)).findViewById(R.id.tv_empty);
        TestEnv.waitFor(() -> soonEmpty.getVisibility() == View.VISIBLE, 30000);
        assertEquals("本类模版即将上新~", soonEmpty.getText().toString());
        // Disabled, so a tap on the message does not reload.
        assertFalse(soonEmpty.isEnabled());
    }
}
