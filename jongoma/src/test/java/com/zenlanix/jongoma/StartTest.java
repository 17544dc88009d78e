package com.zenlanix.jongoma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.zenlanix.jongoma.activities.SearchActivity;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start, the drawer and tracking, as a user meets them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Blog.start();
    }

    @After
    public void tearDown() {
        Blog.restore();
    }

    @Test
    public void startStoresTheServersThemesAndShowsThemAsTabs() throws Exception {
        MainActivity activity = Blog.startMain();
        List<TextView> tabs = Blog.shown(activity.findViewById(R.id.tabLayout), TextView.class);
        assertEquals(3, tabs.size());
        assertEquals("A LA UNE", tabs.get(0).getText().toString());
        assertEquals("SPORT", tabs.get(2).getText().toString());
        assertEquals(3, DatabaseHelper.getInstance(activity).getThemeCount());
        assertEquals("Finale de la coupe", Blog.text(Blog.cards(activity).get(0), R.id.post_title));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fourThemesTitlesFitWholeOnOneLineEach() throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        for (String title : new String[] {"A la une", "Politique", "Économie", "Football"}) {
            db.createTheme(new Tab(title, "http://news.example/?json=get_category_posts&slug=sport"));
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TextView> tabs = Blog.shown(activity.findViewById(R.id.tabLayout), TextView.class);
        assertEquals(4, tabs.size());
        for (TextView tab : tabs) {
            assertEquals(tab.getText() + " on one line", 1, tab.getLineCount());
            assertTrue(tab.getText() + " whole", tab.getPaint().measureText(tab.getText().toString())
                    <= tab.getWidth() - tab.getTotalPaddingLeft() - tab.getTotalPaddingRight());
        }
    }

    @Test
    public void offlineWithNothingStoredShowsTheErrorPanelAndRetryLoads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View error = activity.findViewById(R.id.error_container);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Erreur de connexion", Blog.text(error, R.id.error_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refresh_button).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.findViewById(R.id.refresh_button).performClick();
        assertTrue(Blog.waitFor(() -> !Blog.cards(activity).isEmpty()));
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void aThemesAnswerWithoutStatusOkShowsADataError() throws Exception {
        Blog.answerAll("{\"status\":\"error\"}");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View error = activity.findViewById(R.id.error_container);
        assertTrue(Blog.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("Erreur de données", Blog.text(error, R.id.error_title));
        assertEquals(0, DatabaseHelper.getInstance(activity).getThemeCount());
    }

    @Test
    public void aThemeThatLacksAFieldShowsADataErrorAndIsInstalledByTheNextAnswer() throws Exception {
        Blog.answerAll("{\"status\":\"ok\",\"version\":\"1\",\"themes\":[{\"title\":\"Sport\"}]}");
        final View error = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.error_container);
        assertTrue(Blog.waitFor(() -> error.getVisibility() == View.VISIBLE));
        assertEquals("Erreur de données", Blog.text(error, R.id.error_title));
        Blog.restore();
        Blog.startMain();
        assertEquals(3, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getThemeCount());
    }

    @Test
    public void leavingWhileTheThemesInstallDoesNotCrash() throws Exception {
        final List<Runnable> installs = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(installs::add);
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Blog.waitFor(() -> !installs.isEmpty()));
        start.pause().stop().destroy();
        installs.get(0).run();
        Blog.waitFor(() -> true);
        assertEquals(3, DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getThemeCount());
    }

    @Test
    public void storedTabsShowAtOnceAndAreReinstalledOnlyWhenTheServersVersionChanges() throws Exception {
        MainActivity first = Blog.startMain();
        App app = App.getInstance();
        assertEquals("1", app.getPreferences().getString("cr_config_version", ""));
        final DatabaseHelper db = DatabaseHelper.getInstance(first);
        Post saved = db.getPostByUid(101);
        saved.setFromLib("yes");
        db.updatePost(saved);

        Blog.startMain();
        assertEquals("the same version keeps what is stored", 1, db.getLibraryPosts().size());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, Blog.shown(offline.findViewById(R.id.tabLayout), TextView.class).size());
        assertEquals(View.GONE, offline.findViewById(R.id.error_container).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        app.getPreferences().edit().putString("cr_config_version", "0").apply();
        Blog.startMain();
        assertTrue("another version reinstalls the themes, clearing every post",
                Blog.waitFor(() -> db.getLibraryPosts().isEmpty()));
        assertEquals(3, db.getThemeCount());
        assertEquals("1", app.getPreferences().getString("cr_config_version", ""));
    }

    @Test
    public void aVersionChangeWhileTheStoredTabsAreLaidOutShowsTheNewThemes() throws Exception {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .createTheme(new Tab("Ancien", "http://news.example/?json=get_category_posts&slug=sport"));
        final ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            task.run();
            // the screen is laid out before the task's result reaches the main thread
            View screen = start.get().getWindow().getDecorView();
            start.get().findViewById(R.id.tabPager).requestLayout();
            screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        });
        start.setup();
        assertTrue(Blog.waitFor(() -> Blog.shown(start.get().findViewById(R.id.tabLayout), TextView.class).size() == 3));
        assertEquals("A LA UNE", Blog.shown(start.get().findViewById(R.id.tabLayout), TextView.class).get(0).getText().toString());
    }

    @Test
    public void clearPostsDeletesEveryPostAndClearTabsTheThemesToo() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        db.createTheme(new Tab("Sport", "http://news.example/?json=get_category_posts&slug=sport"));
        Post post = new Post();
        post.setUid(5);
        post.setFromLib("yes");
        db.createPost(post);
        db.clearPosts();
        assertFalse(db.postExists(5));
        assertEquals(1, db.getThemeCount());

        long id = db.createPost(post).getId();
        db.clearTabs();
        assertEquals(0, db.getThemeCount());
        assertFalse(db.postExists(5));
        assertEquals("a cleared post reads empty", 0, db.getPost(id).getUid());
        assertEquals("a cleared theme reads empty", null, db.getTheme(1).getTitle());
    }

    @Test
    public void drawerGreetsTheAccountHighlightsTheChosenRowAndShowsAbout() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("lecteur@example.com", "com.google"));
        MainActivity activity = Blog.startMain();
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.drawer_list);
        View header = drawer.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bienvenue", Blog.text(header, R.id.header_title));
        assertEquals("lecteur@example.com", Blog.text(header, R.id.user_email));
        assertEquals("Bibliothèque", Blog.text(drawer.findViewHolderForAdapterPosition(2).itemView, R.id.nav_title));

        Blog.tap(drawer, 3);
        Dialog about = ShadowDialog.getLatestDialog();
        StringBuilder texts = new StringBuilder();
        for (TextView text : Blog.shown(about.getWindow().getDecorView(), TextView.class)) {
            texts.append(text.getText()).append('\n');
        }
        assertTrue(texts.toString(), texts.toString().contains("Jongoma\n") && texts.toString().contains("Version 1.0"));
        Blog.waitFor(() -> true);
        int selected = activity.getResources().getColor(R.color.drawer_item_selected);
        int white = activity.getResources().getColor(R.color.white_color);
        assertEquals(selected, background(drawer, 3));
        assertEquals(white, background(drawer, 1));

        Blog.tap(drawer, 2);
        Blog.waitFor(() -> activity.findViewById(R.id.library_items) != null);
        assertTrue(activity.findViewById(R.id.library_items).isShown());
        assertEquals(selected, background(drawer, 2));
        assertEquals(white, background(drawer, 3));

        Blog.tap(drawer, 4);
        assertEquals("market://search?q=pub:Example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static int background(RecyclerView drawer, int position) {
        return ((ColorDrawable) drawer.findViewHolderForAdapterPosition(position).itemView.getBackground()).getColor();
    }

    @Test
    public void aScreenMakesItsTrackerWithTheTrackingIdOfTheResources() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        Field trackers = App.class.getDeclaredField("mTrackers");
        trackers.setAccessible(true);
        Robolectric.buildActivity(SearchActivity.class).setup().stop();
        Tracker made = (Tracker) ((Map<?, ?>) trackers.get(app)).get(App.TrackerName.APP_TRACKER);
        assertEquals(app.getString(R.string.ga_tracking_id), made.get("&tid"));
    }
}
