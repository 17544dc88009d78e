/*
 * Runs a search typed into the toolbar SearchView and lists the matching posts in a grid. A search
 * intent, arriving in onCreate or onNewIntent, clears the old results from the screen and from the
 * database and sends one request with the encoded query. When the reply is "ok" with a non-zero
 * count, SearchTask stores the posts and their categories in the database in the background. It
 * then reloads the stored search posts, sorts them and refreshes the adapter. Empty, failed or
 * malformed replies go through setError instead. Tapping a result opens SearchReader with the
 * whole result list and the tapped index. listPosts is shared by the adapter, the click listener
 * and the task, and it is changed in place so the adapter sees each change.
 */
package com.zenlanix.app.activities;

import android.app.SearchManager;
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
import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.adapters.PostAdapter;
import com.zenlanix.app.helpers.Config;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.RecyclerItemClickListener;
import com.zenlanix.app.models.Category;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.readers.SearchReader;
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
    private static final String LOG_TAG = "SearchActivity";
    private List<Post> listPosts;
    private View errorView;
    private View loaderView;
    private PostAdapter mAdapter;
    private DatabaseHelper databaseHelper;

    /**
     * Creates the list and an adapter before onCreate runs, so doMySearch can clear and notify
     * them even when handleIntent runs early in onCreate.
     */
    public SearchActivity() {
        listPosts = new ArrayList<>();
        mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);

        /**
         * Basic View Configuration
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        errorView = findViewById(R.id.search_error_container);
        loaderView = findViewById(R.id.search_loader_container);


        /**
         * Recycle View Configuration
         */
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);

        // Initializes the column per row: one column per 300dp of screen width
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        // Example: 360dp wide gives 360 / 300 = 1.2, rounded to 1 column; 800dp wide gives 2.67,
        // rounded to 3.
        int columns = Math.round(dpWidth / 300);

        // Set up layout manager
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this,columns);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        // Opens the reader on the tapped result
        final SearchActivity activity = this;
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, mRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(activity, SearchReader.class);
                        // The whole list goes with the intent so the reader can page through all
                        // results starting at the tapped one. The cast is there because the field
                        // is declared as List.
                        intent.putExtra("posts", (ArrayList<Post>) listPosts);
                        intent.putExtra("position", position);
                        startActivity(intent);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {

                    }
                })
        );

        /**
         * Instantiation des variables pour le traitement de la recherche
         */
        handleIntent(getIntent());

        // A fresh start gets a new empty list. The adapter below is then rebuilt on whatever list
        // the field holds, and the click listener reads the field too, so both use the same list.
        if (savedInstanceState == null) {
            listPosts = new ArrayList<>();
        }
        /**
         * Configuration de l'adapter avec listPosts et le layout
         */
        mAdapter = new PostAdapter(listPosts, R.layout.posts_list_item);
        /**
         *  Initialisation du mAdapter
         */
        mRecyclerView.setAdapter(mAdapter);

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

    /**
     * Handling new intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes a later getIntent return this newest search and not the one that first
        // started the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Runs the search when the intent is a search action
     */
    private void handleIntent(Intent intent) {
        // Any other action, such as a plain launch, runs no search and leaves the grid empty.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            doMySearch(query);
        }
    }

    /**
     * Queries the server and shows the results or an error
     */
    private void doMySearch(final String query) {
        final ImageView imageView = (ImageView) findViewById(R.id.search_icon);
        // Clears the shown results and the stored search posts before sending the request, so
        // results from an earlier query never mix with the new ones.
        listPosts.clear();
        mAdapter.notifyDataSetChanged();
        DatabaseHelper.getInstance(this).clearSearchPosts();
        loaderView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        imageView.setVisibility(View.GONE);

        String encodedQuery;
        try {
            // String.valueOf turns a null query into "null". Encoding makes the query fit in a
            // URL, for example "a b" becomes "a+b". If UTF-8 is unavailable, the raw text is used.
            encodedQuery = URLEncoder.encode(String.valueOf(query), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            encodedQuery = String.valueOf(query);
        }

        // The null request body makes Volley send this as a GET, with the query appended to the
        // search URL.
        JsonObjectRequest req = new JsonObjectRequest(Config.SEARCH_RESOURCE
                + encodedQuery, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(LOG_TAG, response.toString());
                try {
                    // A missing "status" or "count_total" key throws JSONException, which the
                    // catch below shows as a connection error.
                    if (response.getString("status").equals("ok")) {
                        if (response.getInt("count_total") == 0) {
                            loaderView.setVisibility(View.GONE);
                            errorView.setVisibility(View.VISIBLE);
                            imageView.setVisibility(View.GONE);
                            // The query is HTML-escaped because setError renders the message as
                            // HTML, so a query such as "<i>" is shown literally.
                            setError("0 r\u00e9sultat ", " Aucun r\u00e9sultat trouv\u00e9 pour <b>" + TextUtils.htmlEncode(String.valueOf(query)) + "</b>");
                        } else {
                            new SearchTask().execute(response);
                        }
                    } else {
                        // Here setError hides the loader and shows the error container, while the
                        // search icon keeps its current visibility.
                        setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
                    }
                } catch (JSONException e) {
                    loaderView.setVisibility(View.GONE);
                    errorView.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(LOG_TAG, " ServerSearch :: Server Request Error");
                loaderView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
            }
        });
        App.getInstance().addToRequestQueue(req, "App Search");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Opens the search field straight away, so the user can type without first tapping the
        // icon.
        searchView.setIconified(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            // Returning true consumes the tap, because the SearchView in the action bar handles
            // the search itself.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the error container with the given title and HTML message
     */
    private void setError(String title, String message) {
        TextView errorTitle = (TextView) errorView.findViewById(R.id.error_title);
        TextView errorMessage = (TextView) errorView.findViewById(R.id.error_message);
        errorTitle.setText(title);
        // The message is parsed as HTML so that tags such as the <b> around the query render as
        // formatting.
        errorMessage.setText(Html.fromHtml(message));
        loaderView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the search results in the database, then displays them
     */
    private class SearchTask extends AsyncTask<JSONObject, Void, Boolean> {

        @Override
        protected Boolean doInBackground(JSONObject... params) {
            JSONObject response = params[0];
            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
            try {
                JSONArray posts = response.getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject jsonPost = posts.getJSONObject(i);
                    JSONArray categories = jsonPost.getJSONArray("categories");

                    // Keep the last category that is not the featured one
                    long categoryId = 0;
                    for (int k = 0; k < categories.length(); k++) {
                        JSONObject jsonCategory = categories.getJSONObject(k);
                        Category tmpCategory = new Category(jsonCategory.getInt("id"), jsonCategory.getString("title"));
                        Category category = databaseHelper.createCategoryIfNotExists(tmpCategory);
                        String categorySlug = jsonCategory.getString("slug");
                        if (!categorySlug.equals("a-laffiche")) {
                            // Uses the id of the category returned by the database helper, not the
                            // id from the JSON.
                            categoryId = category.getId();
                        }
                    }

                    Post post = new Post();
                    String thumbnail;
                    // Prefers the URL of the full-size image in thumbnail_images and falls back to
                    // the plain thumbnail field when that object is absent.
                    if (jsonPost.has("thumbnail_images")) {
                        thumbnail = jsonPost.getJSONObject("thumbnail_images").getJSONObject("full").getString("url");
                    } else {
                        thumbnail = jsonPost.getString("thumbnail");
                    }

                    String title;
                    try {
                        byte[] bytes = jsonPost.getString("title").getBytes("UTF-8");
                        title = new String(bytes, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        title = jsonPost.getString("title");
                    }

                    post.setUid(jsonPost.getInt("id"));
                    post.setThemeId(0);
                    post.setCategoryId(categoryId);
                    post.setTitle(title);
                    post.setThumbnail(thumbnail);
                    post.setUrl(jsonPost.getString("url"));
                    post.setAuthor(jsonPost.getJSONObject("author").getString("nickname"));
                    post.setContent(jsonPost.getString("content"));
                    post.setCreateAt(jsonPost.getString("date"));
                    post.setUpdateAt(jsonPost.getString("modified"));
                    // Each post is stored as it is read. A JSONException on a later post leaves
                    // the earlier ones stored, but the task then returns false and only the error
                    // is shown.
                    databaseHelper.createPost(post);
                }
            } catch (JSONException e) {
                // Views may only be changed on the UI thread, so onPostExecute shows the error.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean stored) {
            super.onPostExecute(stored);
            // If storing failed, the loader is swapped for the error message and the list stays
            // empty.
            if (!stored) {
                setError("Erreur de connexion ", " Veuillez r\u00e9essayer utlt\u00e9rieurement");
                return;
            }
            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
            loaderView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            listPosts.clear();
            // The results shown are read back from the database, not from the JSON reply. They are
            // then ordered by Post's own comparison before the adapter is notified.
            listPosts.addAll(databaseHelper.getSearchPosts());
            Collections.sort(listPosts);
            mAdapter.notifyDataSetChanged();
        }
    }

}
