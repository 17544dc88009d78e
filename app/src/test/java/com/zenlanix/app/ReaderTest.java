/*
 * Drives the post reader through Robolectric. Each test reaches a PostReader either by tapping a
 * card on the main screen or through open, which wraps one Post in a list extra at position 0. It
 * then checks what the reader shows and which activity its buttons start. Started activities are
 * never launched for real: each test reads the Intent with getNextStartedActivity and builds the
 * next activity from it, so the checks on the next screen rest on that Intent's extras. setUp runs
 * before every test and leaves posts 102 and 106 stored, which several tests fetch by uid.
 */
package com.zenlanix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlanix.app.activities.AudioActivity;
import com.zenlanix.app.activities.GalleryImageFullScreenActivity;
import com.zenlanix.app.activities.PostImageActivity;
import com.zenlanix.app.activities.SearchActivity;
import com.zenlanix.app.activities.VideoActivity;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.models.GalleryImageItem;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.readers.PostReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader: opening it from a card, swiping, media and sharing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ReaderTest {

    /**
     * Shared DatabaseHelper through which the tests read and write posts; set in setUp from the
     * main activity.
     */
    private DatabaseHelper db;

    /**
     * Moves the main pager to its third tab without animation and waits until posts 102 and 106
     * are stored. The wait's result is not asserted here, so a timeout only shows later, as a
     * missing post in a test.
     */
    @Before
    public void setUp() throws Exception {
        Blog.start();
        final MainActivity main = Blog.startMain();
        ((ViewPager) main.findViewById(R.id.tabPager)).setCurrentItem(2, false);
        db = DatabaseHelper.getInstance(main);
        Blog.waitFor(() -> db.postExists(102) && db.postExists(106));
    }

    @Test
    public void tappingACardOpensTheReaderAtThatPostAndSwipingShowsTheNext() throws Exception {
        MainActivity main = Blog.startMain();
        // The parent of the second card is its RecyclerView, and tapping adapter position 1 must
        // start PostReader with a position extra of 1, matching the card's index.
        Blog.tap((RecyclerView) Blog.cards(main).get(1).getParent(), 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PostReader.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("position", -1));

        // Built from the captured intent, so the reader gets the same extras a real launch would
        // give it. The body fills in later, which is why the test waits on its text before reading
        // the title and author.
        final PostReader reader = Robolectric.buildActivity(PostReader.class, intent).setup().get();
        assertTrue(Blog.waitFor(() -> contentShown(reader).contains("Les députés")));
        assertEquals("Le budget 2027 adopté", shownText(reader, R.id.full_post_title));
        assertEquals("Awa", shownText(reader, R.id.full_post_author));
        Spanned content = (Spanned) shownTextView(reader, R.id.full_post_content).getText();
        // The body is a Spanned, and its first URLSpan must carry the link from the post's HTML,
        // so links survive as clickable spans.
        assertEquals("http://news.example/budget-details/", content.getSpans(0, content.length(), URLSpan.class)[0].getURL());

        ((ViewPager) reader.findViewById(R.id.reader_pager)).setCurrentItem(0, false);
        Blog.waitFor(() -> true);
        assertEquals("Finale de la coupe", shownText(reader, R.id.full_post_title));
    }

    @Test
    public void aGalleryShowsAsAGridWhoseImagesOpenFullScreen() throws Exception {
        Post post = db.getPostByUid(102);
        final PostReader reader = open(post);
        // The grid must reach three cells before a cell is clicked; clicking earlier would hit an
        // adapter that is still empty.
        assertTrue(Blog.waitFor(() -> ((GridView) Blog.shownView(reader, R.id.grid_view)).getCount() == 3));
        GridView grid = Blog.shownView(reader, R.id.grid_view);
        // getView builds a cell for index 1 outside the grid's own layout, so the click goes
        // through the listener the adapter attaches to that cell.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(GalleryImageFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        // post_id carries the database id, not the uid 102, which is why it is compared with
        // getId.
        assertEquals(post.getId(), intent.getLongExtra("post_id", 0));

        GalleryImageFullScreenActivity gallery = Robolectric.buildActivity(GalleryImageFullScreenActivity.class, intent).setup().get();
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_image_pager);
        assertTrue(Blog.waitFor(() -> pager.getAdapter() != null));
        assertEquals(3, pager.getAdapter().getCount());
        // The full-screen pager holds all three images and opens at the tapped index, 1.
        assertEquals(1, pager.getCurrentItem());

        // The thumbnail opens a separate single-image screen, which gets only the image address as
        // an extra.
        Blog.shownView(reader, R.id.full_post_thumbnail).performClick();
        intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(PostImageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://media.example/uploads/politique.jpg", intent.getStringExtra("image_url"));
    }

    @Test
    public void aVideoButtonOpensTheVideo() throws Exception {
        // Building SearchActivity with a search for "derby" is what gets post 108 stored here. The
        // test waits for that post to exist before opening it.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "derby");
        Robolectric.buildActivity(SearchActivity.class, search).setup();
        assertTrue(Blog.waitFor(() -> db.postExists(108)));
        final PostReader video = open(db.getPostByUid(108));
        assertTrue(Blog.waitFor(() -> Blog.shownView(video, R.id.play_media_button) != null));
        Blog.shownView(video, R.id.play_media_button).performClick();
        Intent intent = shadowOf(video).getNextStartedActivity();
        // videoId is the bare embed id. The player then loads the embed address, which ends in
        // that id and a slash.
        assertEquals("xyz789", intent.getStringExtra("videoId"));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        WebView web = Blog.shown(player.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://videos.example/embed/xyz789/", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void anAudioButtonOpensThePlayerAndBackLeavesIt() throws Exception {
        final PostReader audio = open(db.getPostByUid(106));
        assertTrue(Blog.waitFor(() -> Blog.shownView(audio, R.id.play_media_button) != null));
        Blog.shownView(audio, R.id.play_media_button).performClick();
        Intent intent = shadowOf(audio).getNextStartedActivity();
        assertEquals(AudioActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://media.example/uploads/interview.wav", intent.getStringExtra("audioURL"));
        // ShadowMediaPlayer needs media info registered for the data source before the player
        // prepares it. A duration of 1000 ms and a preparation delay of 0 let playback begin at
        // once, so isPlaying can be checked right away.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(intent.getStringExtra("audioURL")),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioActivity player = Robolectric.buildActivity(AudioActivity.class, intent).setup().get();
        Blog.waitFor(() -> true);
        assertTrue(player.isPlaying());
        // Back arrives as a down event then an up event, as a real key press does, and the player
        // must be finishing afterwards.
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowUiAutomation.injectInputEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("Back leaves the audio screen", player.isFinishing());
    }

    @Test
    public void shareListsFourTargetsThenAllAndSendsTheTitleAndAddress() throws Exception {
        // Registers five text/plain ACTION_SEND targets, each with a package, class name, label
        // and filter. That is one target more than the share list shows at first.
        for (int i = 1; i <= 5; i++) {
            ResolveInfo target = new ResolveInfo();
            target.activityInfo = new ActivityInfo();
            target.activityInfo.applicationInfo = new ApplicationInfo();
            target.activityInfo.applicationInfo.packageName = "com.example.share" + i;
            target.activityInfo.packageName = "com.example.share" + i;
            target.activityInfo.name = "com.example.share" + i + ".Share";
            target.nonLocalizedLabel = "Cible " + i;
            target.filter = new IntentFilter(Intent.ACTION_SEND);
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, target);
        }
        PostReader reader = open(db.getPostByUid(101));
        shadowOf(reader).clickMenuItem(R.id.action_share);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = Blog.shown(popup.getContentView(), ListView.class).get(0);
        // The adapter holds five rows: four targets and a last row titled "See All". Clicking that
        // row must turn it into the fifth target, with its icon visible.
        assertEquals(5, list.getAdapter().getCount());
        assertTrue(Blog.waitFor(() -> list.getChildCount() == 5));
        assertEquals("See All", Blog.text(list.getChildAt(4), R.id.title));
        list.getChildAt(4).performClick();
        assertTrue(Blog.waitFor(() -> "Cible 5".equals(Blog.text(list.getChildAt(4), R.id.title))));
        assertEquals("the fifth target's icon shows", View.VISIBLE, list.getChildAt(4).findViewById(R.id.icon).getVisibility());

        // The first row starts its target by explicit component. EXTRA_TEXT holds the post title
        // and the post address, joined by one space.
        list.getChildAt(0).performClick();
        Intent sent = shadowOf(reader).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.share1", "com.example.share1.Share"), sent.getComponent());
        assertEquals("Le budget 2027 adopté http://news.example/budget-2027/", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void galleryImagesWithoutASizeOrNotJpegAndAVideoAddressWithoutEndSlashOpen() throws Exception {
        Post post = db.getPostByUid(102);
        // The content is replaced with two gallery images and an iframe. One image is on another
        // host and has no size suffix, one is a PNG with a -150x150 suffix, and the iframe's embed
        // address has no trailing slash. updatePost stores the change, because the full-screen
        // activity loads the post by post_id.
        post.setContent("<div class=\"gallery\"><a><img src=\"http://media-site.example/uploads/photo.png\"></a>"
                + "<a><img src=\"http://media.example/uploads/g4-150x150.png\"></a></div>"
                + "<iframe src=\"http://videos.example/embed/abc999\"></iframe>");
        db.updatePost(post);
        final PostReader reader = open(post);
        assertTrue(Blog.waitFor(() -> Blog.shownView(reader, R.id.play_media_button) != null));
        assertEquals(2, ((GridView) Blog.shownView(reader, R.id.grid_view)).getCount());
        Blog.shownView(reader, R.id.play_media_button).performClick();
        // The embed id is still taken whole when the address lacks its ending slash.
        assertEquals("abc999", shadowOf(reader).getNextStartedActivity().getStringExtra("videoId"));

        Intent intent = new Intent(reader, GalleryImageFullScreenActivity.class).putExtra("post_id", post.getId());
        final ViewPager pager = (ViewPager) Robolectric.buildActivity(GalleryImageFullScreenActivity.class, intent)
                .setup().get().findViewById(R.id.gallery_image_pager);
        assertTrue(Blog.waitFor(() -> pager.getAdapter() != null));
        // The adapter's private items field is read by reflection to get each GalleryImageItem's
        // full-size address. The expected list shows the -150x150 suffix dropped from the second
        // address and the first address left unchanged.
        Field items = pager.getAdapter().getClass().getDeclaredField("items");
        items.setAccessible(true);
        List<String> fulls = new ArrayList<>();
        for (Object item : (List<?>) items.get(pager.getAdapter())) {
            fulls.add(((GalleryImageItem) item).getFull());
        }
        assertEquals(Arrays.asList("http://media-site.example/uploads/photo.png", "http://media.example/uploads/g4.png"), fulls);
    }

    /**
     * Builds a set-up PostReader for one post: an ArrayList extra named posts holding just that
     * post, with position 0.
     */
    static PostReader open(Post post) {
        ArrayList<Post> posts = new ArrayList<>();
        posts.add(post);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostReader.class)
                .putExtra("posts", posts).putExtra("position", 0);
        return Robolectric.buildActivity(PostReader.class, intent).setup().get();
    }

    /**
     * Returns an empty string while the content view is not shown, so it can be polled inside
     * waitFor without a NullPointerException.
     */
    private static String contentShown(PostReader reader) {
        TextView content = shownTextView(reader, R.id.full_post_content);
        return content == null ? "" : content.getText().toString();
    }

    /**
     * Unlike contentShown, this throws if the view is not shown, so call it only after a wait has
     * seen the content.
     */
    private static String shownText(PostReader reader, int id) {
        return shownTextView(reader, id).getText().toString();
    }

    private static TextView shownTextView(PostReader reader, int id) {
        return Blog.shownView(reader, id);
    }
}
