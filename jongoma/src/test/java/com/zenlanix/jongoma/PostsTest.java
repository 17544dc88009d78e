/*
 * Drives a theme tab's loading through touch gestures and the SwipeRefreshLayout listener, and
 * checks the results both in the database and in the cards on screen. Some tests start from the
 * server's sample data. Others seed themes, posts and the last-update preference directly before
 * building MainActivity, which decides from them whether to fetch. Some tests replace the server's
 * answers with answerAll or cut the network, so tearDown always restores the proxy port. Without
 * that, a failing test would leave later tests talking to the fixed-answer socket.
 */
package com.zenlanix.jongoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.models.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * A theme's posts: first page, refresh, resync, errors and the next pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PostsTest {

    @Before
    public void setUp() throws Exception {
        Blog.start();
    }

    @After
    public void tearDown() {
        // Harmless when answerAll was never called, since the saved port is simply written back
        // unchanged.
        Blog.restore();
    }

    @Test
    public void pullingDownOnALaidOutTabReloadsItAndAPostOfTwoThemesStaysInBoth() throws Exception {
        final MainActivity activity = Blog.startMain();
        final DatabaseHelper db = DatabaseHelper.getInstance(activity);
        // Post 102 being stored means the first fetch finished.
        assertTrue(Blog.waitFor(() -> db.postExists(102)));
        // The post is deleted by its database id; the pull down must fetch it again.
        db.deletePost(db.getPostByUid(105).getId());
        pullDown(activity);
        assertTrue(Blog.waitFor(() -> db.postExists(105)));
        assertEquals(Arrays.asList("Finale de la coupe", "Le budget 2027 adopté"), titles(activity));

        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        // Tab 1, reached without animation, shows three cards on its first page.
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        db.deletePost(db.getPostByUid(102).getId());
        // The pull down on this tab must bring 102 back and keep three cards, with the budget
        // title among them.
        pullDown(activity);
        assertTrue(Blog.waitFor(() -> db.postExists(102)));
        assertTrue(Blog.waitFor(() -> titles(activity).size() == 3));
        assertTrue(titles(activity).contains("Le budget 2027 adopté"));
    }

    @Test
    public void storedPostsResyncOnlyAfterFiveMinutesAndShowEachPostOnce() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        // A seeded theme using the home tab's URL, plus a post 999 written straight into the
        // database.
        Tab home = db.createTheme(new Tab("A la une", "http://news.example/?json=get_category_posts&slug=a-laffiche"));
        db.createPost(post(999, home.getId(), "2026-12-01 10:00:00"));
        App app = (App) RuntimeEnvironment.getApplication();
        // A last update of now marks the theme as freshly synced, so startup must not refetch it.
        app.getPreferences().edit().putString("cr_config_version", "1")
                .putString("last_update_for_" + home.getId(), Utils.dateToStr(new Date())).apply();

        Blog.startMain();
        // Half a second of real time for any fetch that startup might begin, then one idle.
        Thread.sleep(500);
        Blog.waitFor(() -> true);
        assertTrue("a fresh sync keeps the stored posts", db.postExists(999));
        assertFalse(db.postExists(105));

        // A long-past last update makes the next MainActivity resync the theme.
        app.getPreferences().edit().putString("last_update_for_" + home.getId(), "2026-01-01 00:00:00").apply();
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Blog.waitFor(() -> db.postExists(105)));
        // The resync replaces the theme's stored posts, so 999 is gone.
        assertFalse("a resync replaces them", db.postExists(999));
        // Exactly two titles proves that no post shows twice after the resync.
        assertTrue("each post shows once", Blog.waitFor(() ->
                titles(again).equals(Arrays.asList("Finale de la coupe", "Le budget 2027 adopté"))));
    }

    @Test
    public void pullingUpLoadsTheNextPageUntilTheLastAlsoAfterARefreshButNotOnTheHomeTab() throws Exception {
        final MainActivity activity = Blog.startMain();
        // The home tab's bottom pull is disabled.
        assertFalse(((View) Blog.shownView(activity, R.id.swipe_bottom)).isEnabled());

        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        pullUp(activity);
        // Pulling up fetches page 2, which adds one card.
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 4));
        assertEquals("Débat au parlement", Blog.text(Blog.cards(activity).get(3), R.id.post_title));

        // A refresh drops back to the first page's three cards, and the next pull up must ask for
        // page 2 again, not page 3.
        refresh(activity);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        pullUp(activity);
        assertTrue("page 2 again", Blog.waitFor(() -> Blog.cards(activity).size() == 4));

        // Two more pulls go past the last page. The first is followed by one idle and the second
        // by the full 15-second wait, so any late answer has time to arrive. The list must still
        // hold the same four distinct titles, with no spinner left.
        pullUp(activity);
        Blog.waitFor(() -> true);
        pullUp(activity);
        Blog.waitFor(() -> false);
        assertEquals(4, new HashSet<>(titles(activity)).size());
        assertEquals(4, Blog.cards(activity).size());
        assertTrue("no spinner", Blog.shown(Blog.shownView(activity, R.id.swipe_bottom), ProgressBar.class).isEmpty());
        refresh(activity);
        // Reaching the last page must not block a later refresh.
        assertTrue("a pull down still refreshes", Blog.waitFor(() -> Blog.cards(activity).size() == 3));
    }

    @Test
    public void aFailedPageStopsItsSpinnerAndIsAskedAgainAndARefreshWithABadPostShowsTheStoredPostsOnce() throws Exception {
        final MainActivity activity = Blog.startMain();
        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        // Every request now gets an error status.
        Blog.answerAll("{\"status\":\"error\"}");
        pullUp(activity);
        // The spinner must stop even though the page failed.
        assertTrue("no spinner", Blog.waitFor(() -> Blog.shown(Blog.shownView(activity, R.id.swipe_bottom), ProgressBar.class).isEmpty()));
        Blog.restore();
        // With the server back, the same pull must fetch the page that failed.
        pullUp(activity);
        assertTrue("the page that failed", Blog.waitFor(() -> Blog.cards(activity).size() == 4));

        Blog.answerAll("{\"status\":\"ok\",\"count\":2,\"pages\":1,\"posts\":[{\"id\":201,\"title\":\"Nouveau\",\"url\":\"http://news.example/n/\",\"thumbnail\":\"http://media.example/uploads/sport.jpg\",\"author\":{\"nickname\":\"Awa\"},\"content\":\"<p>Texte</p>\",\"date\":\"2026-12-15 10:00:00\",\"modified\":\"2026-12-15 10:00:00\",\"categories\":[]},{\"id\":202}]}");
        // The answer is a first page of two posts, the second having only an id. The refresh must
        // show only the complete post and stop refreshing. answerAll stays on for the rest of this
        // test, and tearDown restores the port.
        refresh(activity);
        assertTrue(Blog.waitFor(() -> titles(activity).equals(Arrays.asList("Nouveau"))));
        assertFalse(((SwipeRefreshLayout) Blog.shownView(activity, R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void theShownListChangesOnlyOnTheMainThread() throws Exception {
        final MainActivity activity = Blog.startMain();
        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        final RecyclerView list = Blog.shownView(activity, R.id.posts_list);
        final List<Integer> counts = new ArrayList<>();
        // Each AsyncTask's work runs on the calling thread here. The adapter's count is noted
        // right after, before the main looper runs the result the task posted.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            counts.add(list.getAdapter().getItemCount());
        });
        pullUp(activity);
        assertTrue(Blog.waitFor(() -> list.getAdapter().getItemCount() == 4));
        // No count of 4 means the new row was added only later, when the looper delivered the
        // result.
        assertFalse("unchanged until the result reaches the main thread", counts.contains(4));
    }

    @Test
    public void offlinePullingUpReadsTheStoredPostsThatFollowThoseShown() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.createTheme(new Tab("A la une", "http://news.example/?json=get_category_posts&slug=a-laffiche"));
        Tab politics = db.createTheme(new Tab("Politique", "http://news.example/?json=get_category_posts&slug=politique"));
        politics.setPageCount(2);
        politics.setNumberOfPage(12);
        db.updateTheme(politics);
        // stored oldest first: the newest are shown first all the same
        for (int minute = 10; minute <= 32; minute++) {
            // Minutes run from 10 to 32, always two digits, so the 23 timestamps of posts 910 to
            // 932 sort as text in time order.
            db.createPost(post(900 + minute, politics.getId(), "2026-12-01 10:" + minute + ":00"));
        }
        App app = (App) RuntimeEnvironment.getApplication();
        // A fresh last update keeps startup from treating the theme as stale.
        app.getPreferences().edit().putString("last_update_for_" + politics.getId(), Utils.dateToStr(new Date())).apply();
        // No active network, so further posts must come from the database.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        assertTrue(Blog.waitFor(() -> !Blog.cards(activity).isEmpty()));
        final RecyclerView list = Blog.shownView(activity, R.id.posts_list);
        // Twenty of the 23 stored posts, newest first: 932 down to 913.
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling to the last row brings the list's end into view before the pull up.
        list.scrollToPosition(19);
        Blog.waitFor(() -> true);
        pullUp(activity);
        // the two stored posts that follow the twenty shown
        assertEquals(22, list.getAdapter().getItemCount());
        // The count above is checked with no wait, so the test requires the stored page to be in
        // the adapter by the time the gesture returns.
        list.scrollToPosition(21);
        assertTrue(Blog.waitFor(() -> list.findViewHolderForAdapterPosition(21) != null));
        // Rows 20 and 21 are 912 and 911, the next two newest; only 910 is left unshown.
        assertEquals("Article 912", Blog.text(list.findViewHolderForAdapterPosition(20).itemView, R.id.post_title));
        assertEquals("Article 911", Blog.text(list.findViewHolderForAdapterPosition(21).itemView, R.id.post_title));
    }

    private static Post post(long uid, long themeId, String date) {
        // Every seeded post gets the title Article followed by its uid, which the offline test
        // reads back.
        Post post = new Post();
        post.setUid(uid);
        post.setThemeId(themeId);
        post.setTitle("Article " + uid);
        post.setAuthor("Awa");
        post.setUrl("http://news.example/" + uid + "/");
        post.setContent("<p>Texte</p>");
        post.setCreateAt(date);
        post.setUpdateAt(date);
        return post;
    }

    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (View card : Blog.cards(activity)) {
            titles.add(Blog.text(card, R.id.post_title));
        }
        return titles;
    }

    /** Pulls the shown tab down from its top, as a finger would, then ends the spinner's animation. */
    private static void pullDown(MainActivity activity) throws Exception {
        // Starts 20 px below the layout's top and drags 400 px down.
        SwipeRefreshLayout top = Blog.shownView(activity, R.id.swipe_refresh_layout);
        drag(top, 20f, 400f);
        assertTrue("the gesture starts a refresh", top.isRefreshing());
        refresh(activity);
    }

    /** What a pull down does once its spinner is in place (Robolectric draws no animation). */
    private static void refresh(MainActivity activity) throws Exception {
        SwipeRefreshLayout swipe = Blog.shownView(activity, R.id.swipe_refresh_layout);
        // The listener is private in SwipeRefreshLayout, and setRefreshing(true) from code does
        // not call it, so it is read by reflection and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    private static void pullUp(MainActivity activity) {
        View bottom = Blog.shownView(activity, R.id.swipe_bottom);
        // Starts 20 px above the bottom and drags 300 px up.
        drag(bottom, bottom.getHeight() - 20f, -300f);
    }

    /** A finger put down at y on the view's middle and moved by dy in five steps, then lifted. */
    private static void drag(View view, float y, float dy) {
        // Coordinates are in the view's own space, since the events go straight to it.
        float x = view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Each move adds a fifth of dy, 10 ms apart: for dy = -300 the finger is at y - 60,
            // then y - 120, and so on to y - 300.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y + step * dy / 5, 0));
        }
        // The up event lands on the final spot, 60 ms after the down.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
