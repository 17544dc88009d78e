package com.zenlanix.app;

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

import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.models.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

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
        Blog.restore();
    }

    @Test
    public void aThemeShowsItsFirstPageAsCardsAndStoresIt() throws Exception {
        MainActivity activity = Blog.startMain();
        View card = Blog.cards(activity).get(0);
        assertEquals("Finale de la coupe", Blog.text(card, R.id.post_title));
        assertEquals("Kofi", Blog.text(card, R.id.post_author));
        assertEquals("Sport", Blog.text(card, R.id.post_category));
        assertTrue(Blog.text(card, R.id.post_date).startsWith("il y a "));
        assertEquals("Le budget 2027 adopté", Blog.text(Blog.cards(activity).get(1), R.id.post_title));
        assertEquals(2, DatabaseHelper.getInstance(activity).getAllPostsByTheme(1, 0, 20).size());
    }

    @Test
    public void pullingDownReloadsThePostsFromTheServer() throws Exception {
        final MainActivity activity = Blog.startMain();
        DatabaseHelper db = DatabaseHelper.getInstance(activity);
        db.deletePost(db.getPostByUid(105).getId());
        SwipeRefreshLayout swipe = Blog.shownView(activity, R.id.swipe_refresh_layout);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(Blog.waitFor(() -> !((SwipeRefreshLayout) Blog.shownView(activity, R.id.swipe_refresh_layout)).isRefreshing()));
        assertTrue(db.postExists(105));
        assertEquals(2, Blog.cards(activity).size());
    }

    @Test
    public void pullingUpLoadsTheNextPageUntilTheLastButNotOnTheHomeTab() throws Exception {
        final MainActivity activity = Blog.startMain();
        assertFalse(((View) Blog.shownView(activity, R.id.swipe_bottom)).isEnabled());

        ((ViewPager) activity.findViewById(R.id.tabPager)).setCurrentItem(1, false);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 3));
        pullUp(activity);
        assertTrue(Blog.waitFor(() -> Blog.cards(activity).size() == 4));
        assertEquals("Débat au parlement", Blog.text(Blog.cards(activity).get(3), R.id.post_title));

        pullUp(activity);
        Blog.waitFor(() -> false);
        assertEquals(4, Blog.cards(activity).size());
        assertTrue("no spinner", Blog.shown(Blog.shownView(activity, R.id.swipe_bottom), ProgressBar.class).isEmpty());
    }

    private static Post post(long uid, long themeId, String date) {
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

    private static void pullUp(MainActivity activity) {
        View bottom = Blog.shownView(activity, R.id.swipe_bottom);
        float x = bottom.getWidth() / 2f;
        float y = bottom.getHeight() - 20f;
        long down = SystemClock.uptimeMillis();
        bottom.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            bottom.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 10, MotionEvent.ACTION_MOVE, x, y - step * 60, 0));
        }
        bottom.dispatchTouchEvent(MotionEvent.obtain(down, down + 60, MotionEvent.ACTION_UP, x, y - 300, 0));
    }
}
