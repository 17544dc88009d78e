/*
 * Shows the images of one stored post's gallery as swipeable full-screen pages. onCreate reads the
 * post id and the tapped image index from the intent and starts PrepareGallery. That task loads
 * the post from the database off the UI thread and finds the first element with the "gallery"
 * class. Its onPostExecute then turns each link inside that element into a thumbnail and
 * full-image pair, gives the list to the pager adapter and jumps to the tapped index. When no such
 * element exists, the pager never gets an adapter and stays empty.
 */
package com.zenlanix.buzz.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.adapters.GalleryImageFullScreenAdapter;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.models.GalleryImageItem;
import com.zenlanix.buzz.models.Post;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GalleryImageFullScreenActivity extends Activity {

    private Activity context;
    private List<GalleryImageItem> mediaList = new ArrayList<>();

    private int position;
    private long post_id;
    private Post post;

    private Element galleryElement;
    private boolean haveGallery;
    private List<GalleryImageItem> galleryItems = new ArrayList<>();
    private GalleryImageFullScreenAdapter adapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_image_full_screen);
        viewPager = (ViewPager) findViewById(R.id.gallery_image_pager);

        Intent intent = getIntent();
        context = this;
        // Index of the tapped image within the gallery; a missing extra falls back to 0, the first
        // image.
        position = intent.getIntExtra("position", 0);
        // A missing extra gives id 0, which is passed straight to getPost below.
        post_id = intent.getLongExtra("post_id", 0);

        new PrepareGallery().execute();

        // Set Google Analytic Tracker Name
        ((Buzz) getApplication()).getTracker(Buzz.TrackerName.APP_TRACKER);
    }

    public void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    public void onStop() {
        super.onStop();
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private class PrepareGallery extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            post = DatabaseHelper.getInstance(Buzz.getInstance()).getPost(post_id);
            Document page = Jsoup.parse(post.getContent());
            // "*" matches every element in document order, so the loop below stops at the first
            // element carrying the gallery class, and any later gallery in the content is ignored.
            Elements root = page.select("*");

            for (Element element : root) {
                if (element.hasClass("gallery")) {
                    haveGallery = true;
                    galleryElement = element;
                    break;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // haveGallery and galleryElement were set in doInBackground; onPostExecute runs on the
            // UI thread after it returns, so the pager can be touched here.
            if (haveGallery) {
                // Load Images
                Elements elements = galleryElement.select("a");
                String thumbUrl;
                String photoUrl;
                galleryItems = new ArrayList<>();

                for (Element element : elements) {
                    thumbUrl = element.select("img").attr("src");

                    // Full image URL is the thumbnail URL without its last "-..." suffix
                    photoUrl = Utils.fullImageUrl(thumbUrl);

                    GalleryImageItem galleryImageItem = new GalleryImageItem(thumbUrl, photoUrl);

                    galleryItems.add(galleryImageItem);
                }

                adapter = new GalleryImageFullScreenAdapter(context, galleryItems);
                // The adapter must be set before setCurrentItem, otherwise the pager has no pages
                // to move to.
                viewPager.setAdapter(adapter);
                // Displays the clicked image at first
                viewPager.setCurrentItem(position);
            }
        }
    }
}
