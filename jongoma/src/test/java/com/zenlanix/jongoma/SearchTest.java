package com.zenlanix.jongoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlanix.jongoma.activities.SearchActivity;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.readers.SearchReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Search: from the toolbar, its results, no result and a failing server.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        Blog.start();
    }

    @After
    public void tearDown() {
        Blog.restore();
    }

    @Test
    public void theToolbarsSearchOpensSearchWhoseResultsAreStoredListedAndOpened() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        final SearchActivity search = search("MARATHON");
        final RecyclerView results = (RecyclerView) search.findViewById(R.id.recycler_view);
        assertTrue(Blog.waitFor(() -> results.getChildCount() == 1));
        assertEquals("Le marathon de la ville", Blog.text(results.getChildAt(0), R.id.post_title));
        List<Post> stored = DatabaseHelper.getInstance(search).getSearchPosts();
        assertEquals(1, stored.size());
        assertEquals(0, stored.get(0).getThemeId());

        Blog.tap(results, 0);
        Intent intent = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchReader.class.getName(), intent.getComponent().getClassName());
        assertEquals(0, intent.getIntExtra("position", -1));
    }

    @Test
    public void noResultShowsTheErrorPanel() throws Exception {
        final SearchActivity search = search("introuvable");
        final View error = search.findViewById(R.id.search_error_container);
        assertTrue(Blog.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("0 résultat ", Blog.text(error, R.id.error_title));
        assertEquals(View.GONE, search.findViewById(R.id.search_loader_container).getVisibility());
    }

    @Test
    public void aResultThatLacksAFieldShowsTheErrorPanel() throws Exception {
        Blog.answerAll("{\"status\":\"ok\",\"count_total\":1,\"posts\":[{\"id\":7,\"categories\":[]}]}");
        final View error = search("budget").findViewById(R.id.search_error_container);
        assertTrue(Blog.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("Erreur de connexion ", Blog.text(error, R.id.error_title));
    }

    private static SearchActivity search(String query) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }
}
