/*
 * Shows the images of a stored post's gallery in a swipeable full-screen pager, opened at a
 * requested index. onCreate reads the index and post id from the launching intent and starts a
 * background task. The task loads the post from the database, parses its HTML with Jsoup and keeps
 * the first element with the "gallery" class. Back on the UI thread, each link inside that element
 * becomes an item for the pager's adapter. Analytics start and stop follow the activity lifecycle.
 */
package com.zenlanix.jongoma.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.GalleryImageFullScreenAdapter;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.models.GalleryImageItem;
import com.zenlanix.jongoma.models.Post;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GalleryImageFullScreenActivity extends Activity{
	private int position;
	private long post_id;

	private ViewPager viewPager;
	private GalleryImageFullScreenAdapter adapter;

	private List<GalleryImageItem> mediaList = new ArrayList<>();
	private List<GalleryImageItem> galleryItems = new ArrayList<>();
	private Post post;

	private boolean haveGallery;
	private Element galleryElement;

	private Activity context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.gallery_image_full_screen);

		viewPager = (ViewPager) findViewById(R.id.gallery_image_pager);

		Intent i = getIntent();
		context = this;
		// A missing extra gives 0, so the first image is shown.
		position = i.getIntExtra("position", 0);
		post_id = i.getLongExtra("post_id", 0);

		new PrepareGallery().execute();

		// [Google Analytics] Obtain the shared Tracker instance.
		App application = (App) getApplication();
		application.getTracker(App.TrackerName.APP_TRACKER);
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


	private class PrepareGallery extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... voids) {

			// Runs off the UI thread; haveGallery and galleryElement set here are read in
			// onPostExecute once the task finishes.
			post = DatabaseHelper.getInstance(App.getInstance()).getPost(post_id);

			Document document = Jsoup.parse(post.getContent());
			// select("*") yields elements in document order, so the break keeps the first gallery
			// found.
			Elements contentEls = document.select("*");

			for (Element contentEl : contentEls) {
				if (contentEl.hasClass("gallery")) {
					haveGallery = true;
					galleryElement = contentEl;
					break;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Without a gallery element no adapter is set and the pager stays empty.
			if(haveGallery){

				Elements pics = galleryElement.select("a");
				galleryItems = new ArrayList<>();
				for (Element pic : pics) {

					// Each anchor adds one item, with its img src as thumbnail and the URL from
					// Utils.fullImageUrl as the large image.
					String thumbnail = pic.select("img").attr("src");
					String big = Utils.fullImageUrl(thumbnail);
					GalleryImageItem galleryItem = new GalleryImageItem(thumbnail, big);
					galleryItems.add(galleryItem);
				}

				adapter = new GalleryImageFullScreenAdapter(context, galleryItems);

				viewPager.setAdapter(adapter);

				// displaying selected image first
				viewPager.setCurrentItem(position);
			}
		}
	}

}
