/*
 * Exercises the library through MainActivity's drawer. setUp opens the reader on post 101 and
 * presses its action button, so every test starts with that post saved. The tests check the saved
 * flag and toast, the library list, opening and long-press deletion, the one-time presentation
 * panel kept in app state, and that a saved search result survives a new search. Blog.start clears
 * the database singleton, so the library holds only what setUp and the test saved.
 */
package com.zenlanix.buzz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.zenlanix.buzz.activities.SearchActivity;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.readers.LibraryPostReader;
import com.zenlanix.buzz.readers.PostReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The library: saving from the reader, listing, opening and deleting, and its presentation panel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LibraryTest {

    private MainActivity main;
    private DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Blog.start();
        main = Blog.startMain();
        db = DatabaseHelper.getInstance(main);
        final PostReader reader = ReaderTest.open(db.getPostByUid(101));
        assertTrue(Blog.waitFor(() -> Blog.shownView(reader, R.id.action_button) != null));
        // Looked up through shownView so the click goes to the button on the visible page.
        Blog.shownView(reader, R.id.action_button).performClick();
    }

    @Test
    public void theAddButtonSavesAPostThatTheLibraryListsOpensAndDeletes() throws Exception {
        // The saved flag is stored as the string "yes".
        assertEquals("yes", db.getPostByUid(101).getFromLib());
        assertEquals(main.getString(R.string.add_to_library), ShadowToast.getTextOfLatestToast());

        openLibrary();
        RecyclerView items = (RecyclerView) main.findViewById(R.id.library_items);
        assertEquals(1, items.getAdapter().getItemCount());
        assertEquals("Le budget 2027 adopté", Blog.text(items.getChildAt(0), R.id.post_title));

        Blog.tap(items, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LibraryPostReader.class.getName(), intent.getComponent().getClassName());
        // The only saved post is at position 0 of the list handed to the reader.
        assertEquals(0, intent.getIntExtra("position", -1));

        // A long press asks for confirmation; clicking the positive button and idling the looper
        // lets the deletion reach both the database and the adapter.
        Blog.longPress(items, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Oui", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getLibraryPosts().isEmpty());
        assertEquals(0, items.getAdapter().getItemCount());
    }

    @Test
    public void thePresentationPanelSlidesAwayOnceAndStaysAway() throws Exception {
        openLibrary();
        View panel = main.findViewById(R.id.library_presentation);
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.library_summary_button).performClick();
        // Two seconds of looper time let the slide-away animation end before the visibility check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("installed", Buzz.getInstance().getLibraryState());

        // Drawer row 1 leaves the library, so reopening it builds the screen again, and the panel
        // must stay hidden from the stored state alone.
        Blog.tap((RecyclerView) main.findViewById(R.id.drawer_list), 1);
        openLibrary();
        assertEquals(View.GONE, main.findViewById(R.id.library_presentation).getVisibility());
    }

    @Test
    public void aSearchResultSavedToTheLibraryStaysThroughTheNextSearch() throws Exception {
        search("marathon");
        // Search results are stored apart from the library; one row means the first search has
        // finished.
        assertTrue(Blog.waitFor(() -> db.getSearchPosts().size() == 1));
        final PostReader reader = ReaderTest.open(db.getSearchPosts().get(0));
        assertTrue(Blog.waitFor(() -> Blog.shownView(reader, R.id.action_button) != null));
        Blog.shownView(reader, R.id.action_button).performClick();
        search("budget");
        // The second search replaces the search rows with post 101, yet the library still holds
        // two posts: 101 from setUp and the saved first result.
        assertTrue(Blog.waitFor(() -> db.getSearchPosts().size() == 1 && db.getSearchPosts().get(0).getUid() == 101));
        assertEquals(2, db.getLibraryPosts().size());
    }

    private static void search(String query) {
        // setup with an ACTION_SEARCH intent runs the search as a submitted query would.
        Robolectric.buildActivity(SearchActivity.class, new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).setup();
    }

    private void openLibrary() throws Exception {
        // Drawer row 2 opens the library; waiting for a laid-out row keeps callers from reading
        // the list before it fills.
        Blog.tap((RecyclerView) main.findViewById(R.id.drawer_list), 2);
        Blog.waitFor(() -> main.findViewById(R.id.library_items) != null
                && ((RecyclerView) main.findViewById(R.id.library_items)).getChildCount() > 0);
    }
}
