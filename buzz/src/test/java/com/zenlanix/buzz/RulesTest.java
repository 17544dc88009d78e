/*
 * Checks, against a real DatabaseHelper under Robolectric, the storage and helper rules the rest
 * of the app leans on: categories keyed by uid, clearing a theme's posts, the natural order of
 * Post and the date helpers of Utils. Each test builds its own rows through the post and daysAgo
 * helpers, after Blog.start() has run in setUp.
 */
package com.zenlanix.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.models.Category;
import com.zenlanix.buzz.models.Post;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The rules the jobs rest on: what the database keeps and clears, the posts' order and the dates.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Blog.start();
        // The helper is fetched once per test from the Robolectric application context, the same
        // kind of context the screens pass in.
        db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void aCategoryKeepsOneRowPerUidAndTakesTheNewTitle() {
        Category sport = db.createCategoryIfNotExists(new Category(3, "Sport"));
        // Same uid 3 with a new title: the second call must return the first row's id and rename
        // it, so a category never gets a second row.
        Category renamed = db.createCategoryIfNotExists(new Category(3, "Sports"));
        assertEquals(sport.getId(), renamed.getId());
        assertEquals("Sports", db.getCategory(sport.getId()).getTitle());
    }

    @Test
    public void clearingAThemeKeepsItsLibraryPostsAndTheOtherThemes() {
        db.createPost(post(2, 5, "no", daysAgo(2)));
        db.createPost(post(3, 5, "yes", daysAgo(9)));
        db.createPost(post(4, 6, "no", daysAgo(9)));

        // The row id is read before clearing, because afterwards the uid no longer finds the post.
        long id = db.getPostByUid(2).getId();
        // Theme 5 holds uid 2 (not library) and uid 3 (library); with the flag true only uid 2
        // goes, uid 4 of theme 6 stays, and one library post is left.
        db.clearPostsByTheme(5, true);
        assertFalse(db.postExists(2));
        // Reading a deleted id gives an empty Post rather than null, so its uid is 0.
        assertEquals("a cleared post reads empty", 0, db.getPost(id).getUid());
        assertEquals("a theme never stored reads empty", null, db.getTheme(7).getTitle());
        assertTrue("library", db.postExists(3));
        assertTrue("other theme", db.postExists(4));
        assertEquals(1, db.getLibraryPosts().size());
    }

    @Test
    public void postsSortNewestFirst() {
        List<Post> posts = new ArrayList<>(Arrays.asList(post(1, 1, "no", "2026-12-01 10:00:00"),
                post(2, 1, "no", "2026-12-03 09:00:00"), post(3, 1, "no", "2026-12-03 08:00:00")));
        // Newest first: of the two posts on the same day the later hour (uid 2) leads, then the
        // earlier hour (uid 3), then the earlier day (uid 1).
        Collections.sort(posts);
        assertEquals(Arrays.asList(2L, 3L, 1L), Arrays.asList(posts.get(0).getUid(), posts.get(1).getUid(), posts.get(2).getUid()));
        assertEquals("no", new Post().getFromLib());
    }

    @Test
    public void datesReadAndWriteTheServersFormAndTellHowLongAgo() {
        assertEquals("2026-12-03 09:05:00", Utils.dateToStr(Utils.strToDate("2026-12-03 09:05:00")));
        // An empty string parses to time 0, so an unreadable date counts as long ago.
        assertEquals("unreadable is long ago", 0, Utils.strToDate("").getTime());
        long now = System.currentTimeMillis();
        assertEquals("à l'instant", Utils.sinceDate(Utils.dateToStr(new Date(now - 5000))));
        // 90 seconds reads as 1 minute, so counts are rounded down; 2 hours plus 1 second likewise
        // reads 2 hours.
        assertEquals("il y a 1 minute", Utils.sinceDate(Utils.dateToStr(new Date(now - 90 * 1000L))));
        assertEquals("il y a 2 heures", Utils.sinceDate(Utils.dateToStr(new Date(now - 2 * 3600 * 1000L - 1000))));
        assertEquals("il y a 3 jours", Utils.sinceDate(daysAgo(3)));
        assertEquals("il y a 2 mois", Utils.sinceDate(daysAgo(61)));
    }

    private static String daysAgo(int days) {
        // days times 86400000L is a long product: for 61 days it is 5,270,400,000, past the int
        // range. The extra minute puts each span just beyond whole days, so a rounded-down count
        // lands on the intended number.
        return Utils.dateToStr(new Date(System.currentTimeMillis() - days * 86400000L - 60000));
    }

    /**
     * Builds an unsaved Post with the given uid, theme and library flag, titled "Article " plus
     * the uid, with one date for both creation and update.
     */
    private static Post post(long uid, long themeId, String library, String date) {
        Post post = new Post();
        post.setUid(uid);
        post.setThemeId(themeId);
        post.setTitle("Article " + uid);
        post.setFromLib(library);
        post.setCreateAt(date);
        post.setUpdateAt(date);
        return post;
    }
}
