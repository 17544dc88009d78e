/*
 * Shows the images of one stored post's gallery in a full-screen swipeable pager, opened at a
 * chosen image. onCreate reads the post id and start position from the intent and starts
 * PrepareGallery. Its background step loads the post from the database and finds the gallery
 * element in the post's HTML. Its UI-thread step turns each link in that element into a
 * thumbnail/full-size pair and hands the pairs to the pager. The fields post, haveGallery and
 * galleryElement are written in the background step and read only after it finishes; onStart and
 * onStop report the screen to Google Analytics.
 */
package com.zenlanix.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.adapters.GalleryImageFullScreenAdapter;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.GalleryImageItem;
import com.zenlanix.app.models.Post;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GalleryImageFullScreenActivity extends Activity {

    private GalleryImageFullScreenAdapter adapter;
    private Activity context;
    private ViewPager viewPager;
    private List<GalleryImageItem> mediaList = new ArrayList<>();
    private int position;
    private long post_id;
    private Post post;
    private List<GalleryImageItem> galleryItems = new ArrayList<>();
    private Element galleryElement;
    private boolean haveGallery;


    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        /**
         * Basic View Configuration
         */
        setContentView(R.layout.gallery_image_full_screen);
        viewPager = (ViewPager) findViewById(R.id.gallery_image_pager);

        /**
         * Retrieval of Intent Bundle
         */
        Intent intent = getIntent();

        context = this;
        // Both extras fall back to 0 when absent, so a missing position opens the first image.
        position = intent.getIntExtra("position", 0);
        post_id = intent.getLongExtra("post_id", 0);

        /*
         * Preparation du gallery suivant l'id du post
         */
        new PrepareGallery().execute();

        /**
         * Tracking via Google Analytic
         */
        ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
    }

    @Override
    public void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    private class PrepareGallery extends AsyncTask<Void, Void, Void> {


        @Override
        protected Void doInBackground(Void... arg0) {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(App.getInstance());
            post = databaseHelper.getPost(post_id);

            Document doc = Jsoup.parse(post.getContent());
            // The "*" selector returns every element in document order, so the first element with
            // class "gallery" wins, and the break stops at it.
            Elements ele = doc.select("*");
            for (Element e : ele) {
                if (e.hasClass("gallery")) {
                    haveGallery = true;
                    galleryElement = e;
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // When the post has no gallery element the pager is left without an adapter and shows
            // nothing.
            if(haveGallery){
                Elements anchors = galleryElement.select("a");

                galleryItems = new ArrayList<>();
                for (Element input : anchors) {
                    // Takes the src of the first img inside this link that has one, so links
                    // without an image still add an item.
                    String imgSrc = input.select("img").attr("src");
                    // Drop the size suffix ("-WxH.ext") to get the full-size image
                    String urlImage = Utils.fullImageUrl(imgSrc);
                    GalleryImageItem item = new GalleryImageItem(imgSrc, urlImage);
                    galleryItems.add(item);
                }

                adapter = new GalleryImageFullScreenAdapter(context,galleryItems);
                viewPager.setAdapter(adapter);
                // This must follow setAdapter, because before an adapter is set the pager has no
                // pages to move to.
                viewPager.setCurrentItem(position);
            }

        }

    }

}
