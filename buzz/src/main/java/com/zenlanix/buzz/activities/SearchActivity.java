/*
 * Runs a remote search and lists the matching posts in a grid. A search intent, received at
 * creation or through onNewIntent, reaches doMySearch. doMySearch clears the list and the stored
 * search posts, shows the loader and sends a Volley JSON request with the URL-encoded query. A
 * non-empty "ok" response goes to SearchTask, which stores each post and its categories in the
 * background, then reloads the stored search posts, sorted, into listPosts, which backs mAdapter.
 * An empty result, a non-ok status, malformed JSON or a request error shows the error view
 * instead. Tapping a row opens SearchReader with the whole list and the tapped position.
 */
package com.zenlanix.buzz.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.adapters.PostAdapter;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.RecyclerItemClickListener;
import com.zenlanix.buzz.models.Category;
import com.zenlanix.buzz.models.Post;
import com.zenlanix.buzz.readers.SearchReader;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends ActionBarActivity {

    private static final String LOG_TAG = "buzz.SearchActivity";
    private DatabaseHelper databaseHelper;
    private List<Post> listPosts = new ArrayList<>();
    /**
     * These initial values exist because handleIntent runs in onCreate before the list and adapter
     * are replaced, and doMySearch already calls clear and notifyDataSetChanged on them.
     */
    private PostAdapter mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);
    private View errorView;
    private View loaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        final SearchActivity activity = this;
        // Setup Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);

        errorView = findViewById(R.id.search_error_container);
        loaderView = findViewById(R.id.search_loader_container);

        // Setup Posts layout
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Get Screen Width in Density Independent Pixels
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        // Converts the width to dp, for example 1080 px at density 3.0 gives 360 dp.
        float dpWidth = displayMetrics.widthPixels / getResources().getDisplayMetrics().density;

        // Calculate Number of Columns from Screen Width
        int columns = Math.round(dpWidth / 300);
        // Math.round(dpWidth / 300) above gives about one column per 300 dp: 360 dp gives
        // round(1.2) = 1 column, and 720 dp gives round(2.4) = 2.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent viewIntent = new Intent(activity, SearchReader.class);
                // The raw ArrayList cast selects the Serializable putExtra overload, so every Post
                // in the list must be serializable when the intent is sent. The listPosts field is
                // read at tap time, so this is the list currently shown.
                viewIntent.putExtra("posts", (ArrayList) listPosts);
                viewIntent.putExtra("position", position);
                activity.startActivity(viewIntent);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        // Get search intent
        handleIntent(getIntent());

        // This runs after handleIntent has started the request, so the list and adapter created
        // here replace the ones doMySearch cleared. The request callbacks and SearchTask read the
        // fields when they run, so they update these new instances.
        if (savedInstanceState == null) {
            listPosts = new ArrayList<>();
        }

        mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);
        mRecyclerView.setAdapter(mAdapter);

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

    @Override
    protected void onNewIntent(Intent intent) {
        // Keeps getIntent pointing at the newest search, in case the activity is later recreated.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Intents with any other action start no search and leave the list empty.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            doMySearch(query);
        }
    }

    private void doMySearch(final String query) {
        final ImageView imageView = (ImageView) findViewById(R.id.search_icon);

        // Both the shown list and the stored search posts are emptied before the request, because
        // SearchTask rebuilds the list from what is stored.
        listPosts.clear();
        mAdapter.notifyDataSetChanged();

        // Prepare database helper
        DatabaseHelper.getInstance(this).clearSearchPosts();

        // Set Container loader visible & error layout gone
        loaderView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        // Encode the query for use as a URL parameter
        String encodedQuery;
        try {
            // String.valueOf turns a null query into the text "null" instead of throwing. For
            // example, "fête foraine" is sent as "f%C3%AAte+foraine". UTF-8 is always available,
            // so the catch branch falls back to the unencoded text.
            encodedQuery = URLEncoder.encode(String.valueOf(query), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery = String.valueOf(query);
        }

        // Http web request
        JsonObjectRequest req = new JsonObjectRequest("http://news.example?json=get_search_results&search=" + encodedQuery,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(LOG_TAG, response.toString());

                        try {
                            // A missing "status" or "count_total" key makes getString or getInt
                            // throw, which lands in the catch below.
                            if (response.getString("status").equals("ok")) {
                                // The query is HTML-escaped before being placed in the bold tag,
                                // because setError renders the message through Html.fromHtml.
                                if (response.getInt("count_total") == 0) {
                                    loaderView.setVisibility(View.GONE);
                                    errorView.setVisibility(View.VISIBLE);
                                    imageView.setVisibility(View.GONE);

                                    setError("0 résultat ",
                                            " Aucun résultat trouvé pour <b>" + TextUtils.htmlEncode(String.valueOf(query)) + "</b>");
                                } else {
                                    // Parsing and database writes move off the UI thread. The
                                    // loader stays visible until SearchTask's onPostExecute runs.
                                    new SearchTask().execute(response);
                                }
                            } else {
                                // setError itself hides the loader and shows the error view, and
                                // the search icon was already hidden before the request.
                                setError("Erreur de connexion ",
                                        " Veuillez réessayer utltérieurement");
                            }
                        } catch (JSONException e) {
                            // Hide Container loader & show error layout
                            loaderView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);

                            setError("Erreur de connexion ",
                                    " Veuillez réessayer utltérieurement");
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and error HTTP responses reported by Volley; the list
                // stays empty.
                Log.e(LOG_TAG, " ServerSearch :: Server Request Error");
                loaderView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);

                setError("Erreur de connexion ",
                        " Veuillez réessayer utltérieurement");
            }
        });

        // Add request to queue
        Buzz.getInstance().addToRequestQueue(req, "Buzz Search");
    }

    // Create an options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        // Opens the search field expanded at once, instead of as a collapsed icon.
        searchView.setIconified(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Get selected menu id
        int id = item.getItemId();

        // Consumes the search item's click so the SearchView handles input itself, and the
        // superclass is never called for it.
        if (id == R.id.action_search) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores each returned post in the background, then reloads the stored search posts on the UI
     * thread, or shows the error there when a post could not be read.
     */
    private class SearchTask extends AsyncTask<JSONObject, Void, Boolean> {
        @Override
        protected Boolean doInBackground(JSONObject... params) {
            // Only the first response passed to execute is processed.
            JSONObject response = params[0];
            // Parsing json
            databaseHelper = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext());

            try {
                // A missing "posts" array, or any missing field in a post below, throws
                // JSONException and fails the whole task. Posts already written by then stay
                // stored.
                JSONArray posts = response.getJSONArray("posts");

                for (int i = 0; i < posts.length(); i++) {
                    JSONObject p = posts.getJSONObject(i);

                    JSONArray categories = p.getJSONArray("categories");
                    // Stays 0 when a post has no categories, or only "a-laffiche".
                    long categoryId = 0; // default value

                    // Every category is stored, but each one not slugged "a-laffiche" overwrites
                    // categoryId. For example, [news, a-laffiche, sport] keeps sport's id.
                    for (int k = 0; k < categories.length(); k++) {
                        JSONObject c = categories.getJSONObject(k);
                        // Insert Category
                        Category tmpCategory = new Category(c.getInt("id"), c.getString("title"));
                        // The id is taken from the returned category, not from tmpCategory, so the
                        // stored row is used whether it was just created or already existed.
                        Category category = databaseHelper.createCategoryIfNotExists(tmpCategory);

                        String categorySlug = c.getString("slug");

                        // Keep the last category that is not a-laffiche as the post's category
                        if (!categorySlug.equals("a-laffiche")) {
                            categoryId = category.getId();
                        }
                    }

                    // Insert the Post
                    Post post = new Post();
                    String postThumbnail = null;

                    // The full-size URL from "thumbnail_images" is preferred. Without that key,
                    // "thumbnail" must be present, or the task fails.
                    if (p.has("thumbnail_images")) {
                        postThumbnail = p.getJSONObject("thumbnail_images").getJSONObject("full").getString("url");
                    } else {
                        postThumbnail = p.getString("thumbnail");
                    }

                    String postTitle;
                    try {
                        byte ptext[] = p.getString("title").getBytes("UTF-8");
                        postTitle = new String(ptext, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        postTitle = p.getString("title");
                    }

                    post.setUid(p.getInt("id"));
                    post.setThemeId(0);
                    post.setCategoryId(categoryId);
                    post.setTitle(postTitle);
                    post.setThumbnail(postThumbnail);
                    post.setUrl(p.getString("url"));
                    post.setAuthor(p.getJSONObject("author").getString("nickname"));
                    post.setContent(p.getString("content"));
                    post.setCreateAt(p.getString("date"));
                    post.setUpdateAt(p.getString("modified"));

                    // Each post is written as soon as it is parsed, before the next one is read.
                    databaseHelper.createPost(post);
                }
            } catch (JSONException e) {
                // Views may only be touched on the UI thread, so onPostExecute shows the error
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean stored) {
            super.onPostExecute(stored);
            // On failure only the error view changes; setError hides the loader, and the list
            // stays empty.
            if (!stored) {
                setError("Erreur de connexion ", " Veuillez réessayer utlt\u00e9rieurement");
                return;
            }

            databaseHelper = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext());
            // Hide Container loader & error layout gone
            SearchActivity.this.loaderView.setVisibility(View.GONE);
            SearchActivity.this.errorView.setVisibility(View.GONE);

            listPosts.clear();
            // The list is rebuilt from the stored search posts rather than from the response
            // objects. The same list instance is refilled because both mAdapter and the click
            // listener reference it.
            listPosts.addAll(databaseHelper.getSearchPosts());
            // Uses Post's own natural ordering, so the display order is whatever Post's compareTo
            // defines.
            Collections.sort(listPosts);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * strong is shown as plain text, while line is parsed as HTML, so callers must escape any user
     * text placed in it. The loader and error views are switched here too, but the search icon is
     * left unchanged.
     */
    private void setError(String strong, String line) {
        TextView strongText = (TextView) errorView.findViewById(R.id.error_title);
        TextView simpleText = (TextView) errorView.findViewById(R.id.error_message);

        strongText.setText(strong);
        simpleText.setText(Html.fromHtml(line));

        loaderView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }
}
