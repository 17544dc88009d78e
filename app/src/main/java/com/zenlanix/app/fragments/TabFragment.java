/*
 * Shows one tab's posts in a grid, first from the local database and then from a JSON web service,
 * with pull-down to reload and pull-up to load the next page. onCreateView reads up to 20 stored
 * posts and calls initialize when none are stored or the last sync is over five minutes old.
 * initialize sends a Volley request and hands an ok response to InstallTask, which stores
 * categories and posts off the main thread through parseCategories and parsePost, then merges them
 * into listPosts on the main thread. The flags isRefreshing, isPaginating and isAutoUpdate record
 * which kind of load is in flight. Pull-down and pull-up each refuse to start while the other
 * runs, and the success and error paths reset the flags.
 */
package com.zenlanix.app.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.adapters.PostAdapter;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.RecyclerItemClickListener;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.helpers.swipe.SwipeRefreshLayoutBottom;
import com.zenlanix.app.models.Category;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.models.Tab;
import com.zenlanix.app.readers.PostReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabFragment extends Fragment {

    private final static String LOG_TAG = "TabFragment";

    /**
     * Tab being shown; InstallTask updates its number of pages and page count from each server
     * response, and the pull-up handler and paginate read those values.
     */
    private Tab activeTab;

    /**
     * Passed to App.setLastTab when a post is opened.
     */
    private long tabPosition;

    /**
     * Assigned only inside InstallTask, so parseCategories and parsePost, which use it, can only
     * run after a task has started.
     */
    private DatabaseHelper databaseHelper;

    private RecyclerView recyclerView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private SwipeRefreshLayoutBottom swipePaginateLayout;

    private View loader;

    /**
     * Posts on screen; the adapter holds this same list, so it is changed in place and each change
     * is followed by notifyDataSetChanged.
     */
    private ArrayList<Post> listPosts;

    private PostAdapter adapter;

    DisplayImageOptions options;

    private boolean loading;

    /**
     * Last page asked for; 1 matches the first load, and pull-up increments it before asking.
     */
    private int currentPage = 1;

    private boolean isRefreshing = false;

    /**
     * Set when cached posts are shown but are over five minutes old, so InstallTask replaces the
     * stored posts as it does for a pull refresh.
     */
    private boolean isAutoUpdate;

    private boolean isPaginating = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both arguments are required; activeTab is read throughout the view setup.
        tabPosition = getArguments().getLong("tab_position");
        activeTab = (Tab) getArguments().getSerializable("tab");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tab_fragment, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.posts_list);

        loader = view.findViewById(R.id.loader_container);
        // The loader stays up until stored posts are found or InstallTask finishes.
        loader.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(true);

        final Display display = getActivity().getWindowManager().getDefaultDisplay();
        final DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;

        // One column per about 300 dp of width, rounded: a 1080 px wide screen at density 3 is 360
        // dp, giving 1.2 and so 1 column; 1280 dp gives 4.27 and so 4.
        int columns = Math.round(dpWidth / 300);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent intent = new Intent(getActivity(), PostReader.class);

                // The whole list goes to the reader as a Serializable extra together with the
                // tapped index.
                intent.putExtra("posts", listPosts);
                intent.putExtra("position", position);

                App.getInstance().setLastTab(tabPosition);

                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }

        }));

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {}

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                boolean enable = false;

                // Pull-down refresh is enabled only when the grid is at the very top: the first
                // adapter item is the first visible one and its top edge is at 0.
                // swipeRefreshLayout is assigned later in onCreateView, before any scroll can
                // reach here.
                if (TabFragment.this.recyclerView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = layoutManager.findFirstVisibleItemPosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = TabFragment.this.recyclerView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefreshLayout.setEnabled(enable);
            }
        });

        swipePaginateLayout = (SwipeRefreshLayoutBottom) view.findViewById(R.id.swipe_bottom);
        swipePaginateLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // A pull-up is ignored while a pull-down refresh runs, so the two user loads don't
                // overlap on currentPage.
                if (!isRefreshing) {
                    swipePaginateLayout.setRefreshing(true);

                    isPaginating = true;
                    // Pull-down stays disabled while the page loads; the scroll listener enables
                    // it again on the next scroll that reaches the top.
                    swipeRefreshLayout.setEnabled(false);

                    // Incrementing current page number
                    currentPage ++;

                    // Past the last known page the spinner stops and the counter stays at the last
                    // page, so nothing is asked for twice.
                    if (currentPage <= activeTab.getNumberOfPage()) {

                        // Online, the page comes from the server and is stored; offline, the next
                        // slice of stored posts is read instead.
                        if (Utils.isConnected()) {
                            initialize(currentPage);
                        } else {
                            paginate(currentPage);
                        }

                    } else {
                        swipePaginateLayout.setRefreshing(false);

                        isPaginating = false;

                        // Example: with 3 pages known, a pull-up from page 3 raises the counter to
                        // 4, fails the check and returns to 3 here.
                        currentPage--;
                    }
                }
            }
        });

        // The tab whose title equals the home string has pull-up paging turned off.
        if (activeTab.getTitle().equals(getText(R.string.home).toString())) {
            swipePaginateLayout.setEnabled(false);
        }

        // Reads the first 20 stored posts of this tab from offset 0, before any network call, so
        // cached content appears at once.
        listPosts = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getAllPostsByTheme(activeTab.getId(), 0, 20);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // Ignored while a page is loading; otherwise page 1 is fetched, and InstallTask,
                // seeing isRefreshing, clears the tab's stored posts first.
                if (!isPaginating) {
                    isRefreshing = true;

                    initialize(1);
                }
            }
        });

        if (listPosts.size() > 0) {
            // Sorted by Post's own ordering, the same one onPostExecute uses after merging.
            Collections.sort(listPosts);

            loader.setVisibility(View.GONE);

            SharedPreferences preferences = App.getInstance().getPreferences();
            // Per-tab key that initialize writes each time a request is sent.
            String lastUpdate = preferences.getString("last_update_for_" + activeTab.getId(), "");

            Date now = new Date();
            Date dt = Utils.strToDate(lastUpdate);

            // Example: a last update 6 minutes ago gives 360 s, over 300, so a resync starts when
            // online; at exactly 300 s it does not.
            long diffInMs = now.getTime() - dt.getTime();

            // Reload from the server when the last update is older than 5 minutes
            if (TimeUnit.MILLISECONDS.toSeconds(diffInMs) > 300 && Utils.isConnected()) {
                isAutoUpdate = true;

                initialize(1);
            }
        } else {
            // Nothing stored: page 1 is requested with no flag set, so InstallTask clears nothing
            // and the fetched posts are appended.
            initialize(1);
        }

        // Volley and AsyncTask deliver results on the main thread after onCreateView returns, so
        // the adapter exists before any load calls notifyDataSetChanged.
        adapter = new PostAdapter(listPosts, R.layout.posts_list_item);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * Reads one page of stored posts: those that follow the posts already shown. The page count
     * is the "count" value saved by InstallTask.
     */
    private void paginate(int currentPage) {
        // The offset is the number of posts shown: with 20 shown and a page count of 10 it reads
        // the stored posts at offsets 20 to 29.
        int start = listPosts.size();

        final List<Post> posts = DatabaseHelper.getInstance(App.getInstance()).getAllPostsByTheme(activeTab.getId(), start, activeTab.getPageCount());

        // Appended without sorting, unlike posts loaded from the server.
        listPosts.addAll(posts);

        isPaginating = false;

        swipePaginateLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
    }

    private void initialize(int page) {

        SharedPreferences preferences = App.getInstance().getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        // The timestamp is saved when the request is sent, not when it succeeds, so the
        // five-minute check in onCreateView measures from the last attempt.
        editor.putString("last_update_for_" + activeTab.getId(), Utils.dateToStr(new Date()));
        editor.apply();

        // The page is appended with an ampersand, so the tab URL is expected to carry a query
        // string already; a null body makes this a GET request.
        JsonObjectRequest req = new JsonObjectRequest(activeTab.getUrl() + "&page=" + page, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Check the status node in json
                    if (response.getString("status").equals("ok")) { // Status is ok no error encountered
                        // Storing runs on a worker thread; the flags are read there and reset in
                        // onPostExecute.
                        new InstallTask().execute(response);
                    } else {
                        // Another status is an error: the catch below stops the spinner.
                        throw new JSONException("status " + response.getString("status"));
                    }
                } catch (JSONException e) {
                    // A failed resync must not make the next page load clear the stored posts.
                    isAutoUpdate = false;

                    if (isRefreshing) {
                        swipeRefreshLayout.setRefreshing(false);

                        isRefreshing = false;
                    }

                    if (isPaginating) {
                        swipePaginateLayout.setRefreshing(false);

                        isPaginating = false;
                        // The page was not loaded: the next pull up asks for it again.
                        currentPage--;
                    }

                    Log.e(LOG_TAG, " Error while Parsing Server Data Error");
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Like the parse failure path, a network failure resets the flags and stops
                // whichever spinner was running.
                isAutoUpdate = false;

                if (isRefreshing) {
                    swipeRefreshLayout.setRefreshing(false);

                    isRefreshing = false;
                }

                if (isPaginating) {
                    swipePaginateLayout.setRefreshing(false);

                    isPaginating = false;
                    // The page was not loaded: the next pull up asks for it again.
                    currentPage--;
                }

                Utils.toaster("Erreur de connexion", Toast.LENGTH_SHORT);

                Log.e(LOG_TAG, " Connexion Error while fetching data");
            }

        });

        App.getInstance().addToRequestQueue(req, activeTab.getTitle());
    }

    private long parseCategories(JSONArray categories) {

        // Stays 0 when the array is empty, every category has the excluded slug, or parsing fails
        // on the first entry.
        long categoryId = 0;

        try {
            for (int k = 0; k < categories.length(); k ++) {
                JSONObject c = categories.getJSONObject(k);
                Category category = new Category(c.getInt("id"), c.getString("title"));
                // The returned category carries the database id used below, whether it was just
                // created or already stored.
                category = databaseHelper.createCategoryIfNotExists(category); // Create category if not exists

                if ( ! c.getString("slug").equals("a-laffiche") ) { // Keep the id of a category other than "a-laffiche"
                    // When several categories qualify, the last one wins: ids 5 (other slug), 9
                    // (a-laffiche), 7 (other slug) give 7.
                    categoryId = category.getId();
                }
            }
        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG, " The was an error while parsing categories");
        }

        return categoryId;
    }

    /**
     * A post already stored under the same uid is read back from the database, not rebuilt from
     * the JSON. Either way it is appended to fetched, which InstallTask adds to listPosts on the
     * main thread.
     */
    private void parsePost(JSONObject p, long categoryId, List<Post> fetched) {

        Post post = new Post();

        // A missing field throws before anything is appended, so that post is skipped and fetched
        // may hold fewer posts than the response.
        try {
            String thumbnail;
            // The full-size URL from thumbnail_images is preferred; without that object the plain
            // thumbnail field is used.
            if (p.has("thumbnail_images")) {
                thumbnail = p.getJSONObject("thumbnail_images").getJSONObject("full").getString("url");
            } else {
                thumbnail = p.getString("thumbnail");
            }

            post.setUid(p.getInt("id"));
            post.setThemeId(activeTab.getId());
            post.setCategoryId(categoryId);
            // Only the title goes through Utils.utf8_decode; the content is stored as received.
            post.setTitle(Utils.utf8_decode(p.getString("title")));
            post.setThumbnail(thumbnail);
            post.setUrl(p.getString("url"));
            post.setAuthor(p.getJSONObject("author").getString("nickname"));
            post.setContent(p.getString("content"));
            post.setCreateAt(p.getString("date"));
            post.setUpdateAt(p.getString("modified"));

            if (!databaseHelper.postExistsInTheme(activeTab.getId(), post.getUid())) { // Create post if not in this theme
                post = databaseHelper.createPost(post);

                fetched.add(post);
            } else {
                post = databaseHelper.getPostByUid(post.getUid()); // Get post if already exists

                fetched.add(post);
            }
        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG, " The was an error while parsing post");
        }
    }

    /**
     * AsyncTask instances run once, so each response in initialize gets a new task.
     */
    private class InstallTask extends AsyncTask<JSONObject, Void, Void> {

        /**
         * Filled on the worker thread and read only in onPostExecute, so listPosts itself is
         * changed only on the main thread.
         */
        private final List<Post> fetched = new ArrayList<Post>();

        @Override
        protected Void doInBackground(JSONObject... arguments) {

            JSONObject response = arguments[0];

            // Sets the shared field that parseCategories and parsePost rely on.
            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

            // Delete all posts of the current tab to reload fresh posts
            if (isRefreshing || isAutoUpdate) {
                // Runs before parsing, so the posts written below become the tab's whole stored
                // set.
                databaseHelper.clearPostsByTheme(activeTab.getId(), true);
            }

            try {
                // Getting numbers of posts
                int postsPerPage = response.getInt("count");
                // Getting numbers of pages
                int numOfPages = response.getInt("pages");

                // Updating active tab with informations
                activeTab.setNumberOfPage(numOfPages);
                // These values set the pull-up limit and the size of each offline paginate slice.
                activeTab.setPageCount(postsPerPage);

                databaseHelper.updateTheme(activeTab);

                // Getting posts from server
                JSONArray posts = response.getJSONArray("posts");

                for (int i = 0; i < posts.length(); i ++) { // Looping in posts
                    JSONObject p = posts.getJSONObject(i);

                    JSONArray categories = p.getJSONArray("categories");

                    // The category id is computed first because parsePost stores it on the post.
                    long categoryId = parseCategories(categories);
                    parsePost(p, categoryId, fetched);
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "ServerSync :: There was an error while inserting new data into database");
                // A failure here ends the loop; posts already parsed stay in fetched and in the
                // database.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

            // Hidden on every completed task, including one whose response failed to parse.
            loader.setVisibility(View.GONE);

            listPosts.addAll(fetched);
            // Example: 20 shown plus 10 fetched for page 2 gives 30 posts, sorted together.
            Collections.sort(listPosts);

            // On a pull refresh or a resync, the posts just appended are replaced by the first 20
            // stored posts of the tab, and paging starts again after page 1.
            if (isRefreshing || isAutoUpdate) {
                listPosts.clear();
                listPosts.addAll(databaseHelper.getAllPostsByTheme(activeTab.getId(), 0, 20));
                // Resetting the counter means the next pull-up asks for page 2 again.
                currentPage = 1;

                swipeRefreshLayout.setRefreshing(false);

                isRefreshing = false;
            }

            // Reset on every completion, so only the load started by onCreateView for stale cache
            // counts as a resync.
            isAutoUpdate = false;

            if (isPaginating) {
                swipePaginateLayout.setRefreshing(false);

                isPaginating = false;
            }

            adapter.notifyDataSetChanged();
        }
    }

}
