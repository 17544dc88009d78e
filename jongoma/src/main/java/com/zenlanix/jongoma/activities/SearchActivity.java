package com.zenlanix.jongoma.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.PostAdapter;
import com.zenlanix.jongoma.helpers.Config;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.RecyclerItemClickListener;
import com.zenlanix.jongoma.models.Category;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.readers.SearchReader;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the search query to the blog server, stores the results as search posts in SQLite and
 * lists them from there.
 */
public class SearchActivity extends ActionBarActivity {

	private static final String LOG_TAG = "SearchActivity";

	private View errorView, loaderView;
	private DatabaseHelper databaseHelper;
	private List<Post> listPosts = new ArrayList<>();					// Posts array
	private PostAdapter mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);

		// Set a Toolbar to replace the ActionBar.
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(false);

		// Determine error and loader views
		errorView = findViewById(R.id.search_error_container);
		loaderView = findViewById(R.id.search_loader_container);

		//Setup RecyclerView
		final RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		mRecyclerView.setHasFixedSize(true);

		//Setup GridLayoutManager with a column count derived from the screen width in dp
		final Display display = getWindowManager().getDefaultDisplay();
		final DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		float density  = getResources().getDisplayMetrics().density;
		float dpWidth  = outMetrics.widthPixels / density;
		//the number 300 is the test size, can be changed to adapt to the real device size
		int columns = Math.round(dpWidth / 300);
		GridLayoutManager layoutManager = new GridLayoutManager(this, columns);

		mRecyclerView.setLayoutManager(layoutManager);
		final SearchActivity activity = this;
		mRecyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// Intent to post content Activity
						Intent intent = new Intent(activity, SearchReader.class);
						// The whole result list goes to the reader with the tapped index, so the
						// reader can page through every result. The cast holds because listPosts
						// is always created as an ArrayList.
						intent.putExtra("posts", (ArrayList<Post>) listPosts);
						intent.putExtra("position", position);
						startActivity(intent);
					}

					@Override public void onItemLongClick(View view, int position) {
					}
				})
		);

		// This only starts the request. The results arrive later on the UI thread and fill
		// whatever listPosts refers to then, which is the list given to the adapter below.
		handleIntent(getIntent());

		if (savedInstanceState == null) {
			listPosts = new ArrayList<>();
		}

		//Setup adapter
		mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);

		//Attach the adapter to the recyclerview to populate items
		mRecyclerView.setAdapter(mAdapter);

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



	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent is stored so getIntent returns the latest search rather than the one that
		// started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	/** handle user search intent
	 ** @param intent the intent that may carry a search query **/
	private void handleIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			doMySearch(query);
		}
	}


	/** when user submit search query
	 ** @param query the text to search for **/
	private void doMySearch(final String query) {

		final ImageView iconImg = (ImageView) findViewById(R.id.search_icon);


		// Old results are cleared both on screen and in the database before the request, because
		// onPostExecute reloads every stored search post. Leftovers would otherwise mix with the
		// new results.
		listPosts.clear();
		mAdapter.notifyDataSetChanged();

		DatabaseHelper.getInstance(this).clearSearchPosts();

		loaderView.setVisibility(LinearLayout.VISIBLE);
		errorView.setVisibility(LinearLayout.GONE);
		iconImg.setVisibility(LinearLayout.GONE);

		// Building search URL
		String BLOG_URL = Config.SEARCH_RESOURCE + Uri.encode(query);

		// Creating Request
		JsonObjectRequest req = new JsonObjectRequest(BLOG_URL, null, new Response.Listener<JSONObject>() {

			/** Posts Request Response */
			@Override
			public void onResponse(JSONObject response) {
				Log.d(LOG_TAG, response.toString());
				try {
					if (response.getString("status").equals("ok")) {
						// Check if search results is empty
						if (response.getInt("count_total") == 0) {
							loaderView.setVisibility(LinearLayout.GONE);
							errorView.setVisibility(LinearLayout.VISIBLE);
							iconImg.setVisibility(LinearLayout.GONE);
							setError("0 r\u00e9sultat ", " Aucun r\u00e9sultat trouv\u00e9 pour <b>" + TextUtils.htmlEncode(String.valueOf(query)) +"</b>");
						}
						else {
							/** Load post content in a back thread */
							new SearchTask().execute(response);
						}
					} else {	// server answered with a status other than "ok"
						// setError hides the loader and shows the error view itself.
						setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
					}

				} catch (JSONException e) {
					loaderView.setVisibility(LinearLayout.GONE);
					errorView.setVisibility(LinearLayout.VISIBLE);
					iconImg.setVisibility(LinearLayout.GONE);
					setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
				}
			}
		}, new Response.ErrorListener() {

			/** Posts Request Error */
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(LOG_TAG, " ServerSearch :: Server Request Error");
				loaderView.setVisibility(LinearLayout.GONE);
				errorView.setVisibility(LinearLayout.VISIBLE);
				iconImg.setVisibility(LinearLayout.GONE);
				setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");

			}
		});

		// Adding request req to request queue
		App.getInstance().addToRequestQueue(req, "App Search");
	}

	/** Inflate the search menu action bar. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_menu, menu);

		// Configure the search info and add any event listeners
		SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView =
				(SearchView) menu.findItem(R.id.action_search).getActionView();
		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		// The search field opens expanded and ready for typing.
		searchView.setIconified(false);
		return true;
	}

	/** Handle action bar item clicks here. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The click is consumed here because the SearchView handles the search itself.
		if (id == R.id.action_search) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/** store the search results in the sqlite database,
	 ** then load them into the list **/

	private class SearchTask extends AsyncTask<JSONObject, Void, Boolean> {

		@Override
		protected Boolean doInBackground(JSONObject... responses) {

			JSONObject response = responses[0];
			// Search results are stored under theme id 0.
			final long id_theme = 0;
			databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

			// Parsing json
			try {
				// A missing key or a wrong type in any post stops the remaining posts, and
				// onPostExecute shows the error instead of the list.
				JSONArray posts = response.getJSONArray("posts");
				//Parse and insert post categories
				for (int i = 0; i < posts.length(); i++) {
					JSONObject p = posts.getJSONObject(i);
					JSONArray pCategories = p.getJSONArray("categories");
					// Ends as the id of the last category whose slug is not "a-laffiche". It stays
					// 0 when a post has only that category or no categories.
					long idCategory = 0;
					for (int k = 0; k < pCategories.length(); k++) {
						JSONObject c = pCategories.getJSONObject(k);
						Category tmpCategory = new Category(c.getInt("id"), c.getString("title"));
						Category category;
						// The category is stored once. The returned object supplies the id used
						// for the post.
						category = databaseHelper.createCategoryIfNotExists(tmpCategory);
						String categorySlug = c.getString("slug");
						// If the current category is not 'a-laffiche'
						if (!categorySlug.equals("a-laffiche")) {
							idCategory = category.getId();
						}
					}

					Post post = new Post();
					String thumbUrl;
					// The full-size thumbnail URL is preferred, with the plain "thumbnail" field
					// as the fallback.
					if(p.has("thumbnail_images"))
						thumbUrl = p.getJSONObject("thumbnail_images").getJSONObject("full").getString("url");
					else
						thumbUrl = p.getString("thumbnail");

					// Decoding title in utf 8
					String cleanTitle = null;
					try {
						byte[] titleBytes = p.getString("title").getBytes("UTF-8");
						cleanTitle = new String(titleBytes, "UTF-8");
					} catch (UnsupportedEncodingException badEncodedTitleEx) {
						// If the encoding is not supported, the raw title is used.
						cleanTitle = p.getString("title");
					}

					post.setUid(p.getInt("id"));
					post.setThemeId(id_theme);
					post.setCategoryId(idCategory);
					post.setTitle(cleanTitle);
					post.setThumbnail(thumbUrl);
					post.setUrl(p.getString("url"));
					post.setAuthor(p.getJSONObject("author").getString("nickname"));
					post.setContent(p.getString("content"));
					post.setCreateAt(p.getString("date"));
					post.setUpdateAt(p.getString("modified"));

					//insert post to sqlite
					databaseHelper.createPost(post);
				}

			} catch (JSONException e) {
				// Views may only be changed on the UI thread
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean stored) {
			super.onPostExecute(stored);
			if (!stored) {
				setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
				return;
			}
			databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

			loaderView.setVisibility(LinearLayout.GONE);
			errorView.setVisibility(LinearLayout.GONE);
			listPosts.clear();
			// The list is rebuilt from the database, not from the JSON, and then sorted by Post's
			// natural ordering.
			listPosts.addAll(databaseHelper.getSearchPosts());
			Collections.sort(listPosts);
			mAdapter.notifyDataSetChanged();
		}
	}

	/** Set error message with provided title in title_string and message in html_message
	 ** @param title_string The title of the message
	 ** @param html_message Message with html tags **/

	private void setError(String title_string, String html_message) {
		// Both views are updated here, so callers need not toggle loader and error visibility
		// themselves.
		TextView title = (TextView) errorView.findViewById(R.id.error_title);
		TextView message = (TextView) errorView.findViewById(R.id.error_message);
		title.setText(title_string);
		message.setText(Html.fromHtml(html_message));
		loaderView.setVisibility(LinearLayout.GONE);
		errorView.setVisibility(LinearLayout.VISIBLE);
	}

}
