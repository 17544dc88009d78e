/*
 * Shows one tab's posts in a grid: it fills the grid from the posts cached in the database first,
 * then syncs the tab with its server feed. Network pages are fetched with Volley by initialize; a
 * status "ok" reply goes to InstallTask, which stores the posts on a background thread through
 * parseCategories and parsePost and then updates the list on the main thread. Pull-down refresh
 * and pull-up paging share the isRefreshing, isPaginating, isAutoUpdate and currentPage fields,
 * and each pull is ignored while the other is running. When offline, paging reads further rows
 * from the cache through paginate instead.
 */
package com.zenlanix.buzz.fragments;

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
import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.adapters.PostAdapter;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.RecyclerItemClickListener;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.helpers.swipe.SwipeRefreshLayoutBottom;
import com.zenlanix.buzz.models.Category;
import com.zenlanix.buzz.models.Post;
import com.zenlanix.buzz.models.Tab;
import com.zenlanix.buzz.readers.PostReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment holding one tab's post grid; it needs "tab_position" and "tab" in its arguments.
 */
public class TabFragment extends Fragment {

    private RecyclerView recyclerView;
    private PostAdapter adapter;
    /**
     * Backs the adapter and is passed whole to the reader when an item is tapped; it is changed
     * only on the main thread.
     */
    private ArrayList<Post> listPosts;

    private static final String LOG_TAG = "TabFragment";
    private View loader;
    /**
     * Gives the theme id, feed URL and page counts; InstallTask overwrites the counts from each
     * server reply.
     */
    private Tab activeTab;
    /**
     * Sent to Buzz.setLastTab before the reader opens.
     */
    private long tabPosition;

    /**
     * The last page loaded, counted from 1; pull-up increments it first and failures decrement it
     * again.
     */
    private int currentPage = 1;
    private boolean loading, isAutoUpdate;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatabaseHelper databaseHelper;
    private SwipeRefreshLayoutBottom swipePaginateLayout;
    /**
     * Top and bottom pulls check each other's flag, so only one of them runs a load at a time.
     */
    private boolean isRefreshing = false;
    private boolean isPaginating = false;
    DisplayImageOptions options;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, and "tab" must hold a serialized Tab.
        this.tabPosition = getArguments().getLong("tab_position");
        this.activeTab = (Tab) getArguments().getSerializable("tab");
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
        loader.setVisibility(View.VISIBLE);


        recyclerView.setHasFixedSize(true);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        // The column count is the screen width in dp divided by 300 and rounded: for example, 1080
        // px at density 3 is 360 dp, which gives 1 column, while 1280 px at density 1.5 is about
        // 853 dp, which gives 3.
        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth / 300);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), PostReader.class);
                // The reader receives the whole current list plus the tapped index, so the index
                // must refer to listPosts as the adapter shows it.
                intent.putExtra("posts", listPosts);
                intent.putExtra("position", position);

                Buzz.getInstance().setLastTab(tabPosition);
                startActivity(intent);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Top refresh is allowed only when item 0 is first and its top edge is exactly at 0, so a
        // downward swipe in mid-list scrolls instead of refreshing.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {

                boolean enable = false;
                if (recyclerView.getChildCount() > 0) {
                    boolean firstItemVisible = layoutManager.findFirstVisibleItemPosition() == 0;
                    boolean topOfFirstItemVisible = recyclerView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }

                // swipeRefreshLayout is assigned further down in this method, but scroll callbacks
                // arrive only after the view is laid out, so it is set by then.
                swipeRefreshLayout.setEnabled(enable);
            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {

            }
        });

        swipePaginateLayout = (SwipeRefreshLayoutBottom) view.findViewById(R.id.swipe_bottom);
        swipePaginateLayout.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A bottom pull during a top refresh is dropped, and top refresh stays disabled
                // until paging ends.
                if (!isRefreshing) {
                    swipePaginateLayout.setRefreshing(true);
                    isPaginating = true;
                    swipeRefreshLayout.setEnabled(false);

                    currentPage++;

                    // When online the next page comes from the server; offline it is read from the
                    // posts cached for this theme. Past the last known page nothing loads and the
                    // counter stays at the last page.
                    if (currentPage <= activeTab.getNumberOfPage()) {
                        if (Utils.isConnected()) {
                            initialize(currentPage);
                        } else {
                            paginate(currentPage);
                        }
                    } else {
                        swipePaginateLayout.setRefreshing(false);
                        currentPage--;
                        isPaginating = false;
                    }
                }

            }
        });

        // The home tab gets no pull-up paging; it is found by comparing its title with the home
        // string resource.
        if (activeTab.getTitle().equals(getText(R.string.home).toString())) {
            swipePaginateLayout.setEnabled(false);
        }

        // The first 20 cached rows for this theme fill the grid at once, before any network reply.
        listPosts = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext()).getAllPostsByTheme(activeTab.getId(), 0, 20);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A top pull during paging is dropped; isRefreshing also makes InstallTask clear
                // the theme's cached posts before storing page 1.
                if (!isPaginating) {
                    isRefreshing = true;
                    initialize(1);
                }
            }
        });

        if (listPosts.size() > 0) {
            Collections.sort(listPosts);
            loader.setVisibility(View.GONE);

            SharedPreferences prefs = Buzz.getInstance().getPreferences();
            // The key is per theme, matching the one written in initialize.
            String lastUpdate = prefs.getString("last_update_for_" + activeTab.getId(), "");

            Date now = new Date();
            Date dt = Utils.strToDate(lastUpdate);

            long diffInMs = now.getTime() - dt.getTime();

            long diffInSecs = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

            // Resynchronize tab if the last sync was more than five minutes ago
            if (diffInSecs > 300 && Utils.isConnected()) {
                // Resync all posts
                isAutoUpdate = true;
                initialize(1);
            }

        } else {
            // With an empty cache page 1 is requested even when offline, and the loader stays up
            // until the request finishes; the error path does not hide it.
            initialize(1);
        }

        // initialize only queues a request, and Volley delivers its reply on the main thread after
        // this method returns, so the adapter exists before InstallTask calls
        // notifyDataSetChanged.
        adapter = new PostAdapter(listPosts, R.layout.posts_list_item);
        recyclerView.setAdapter(adapter);

        return view;
    }

    private void paginate(int currentPage) {
        // Offset into the cached rows: the stored posts that follow those already shown.
        int start = listPosts.size();

        // The number of rows read is the page size last stored on the tab: for example, with 20
        // posts shown and a page count of 10, rows 20 to 29 are appended.
        List<Post> posts = DatabaseHelper.getInstance(Buzz.getInstance()).getAllPostsByTheme(activeTab.getId(), start, activeTab.getPageCount());
        listPosts.addAll(posts);

        isPaginating = false;
        // Runs on the main thread and synchronously, so both the spinner and the flag are reset
        // before the next pull.
        swipePaginateLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
    }

    private void initialize(int page) {

        SharedPreferences prefs = Buzz.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        // The timestamp is written when the request is sent, not when it succeeds, so a failed
        // attempt also postpones the next automatic resync by five minutes.
        Date date = new Date();
        editor.putString("last_update_for_" + activeTab.getId(), Utils.dateToStr(date));
        editor.apply();

        // The page is appended with "&", so the tab URL must already contain a query string.
        JsonObjectRequest req = new JsonObjectRequest(activeTab.getUrl() + "&page=" + page, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getString("status").equals("ok")) {
                                // Parsing and database writes go to a background task; list and
                                // view updates wait for its onPostExecute.
                                new InstallTask().execute(response);
                            } else {
                                // Another status is an error, handled by the catch below.
                                throw new JSONException("status " + response.getString("status"));
                            }
                        } catch (JSONException e) {
                            // A failed resync must not make the next page load clear the cache.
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
                // Shown for every network error, including failed automatic resyncs the user did
                // not ask for.
                Utils.toaster("Erreur de connexion", Toast.LENGTH_SHORT);
                Log.e(LOG_TAG, " Connexion Error while fetching data");
            }
        });

        // Requests are tagged with the tab title.
        Buzz.getInstance().addToRequestQueue(req, activeTab.getTitle());
    }

    /**
     * Stores each category if it is new and returns the id of the last one whose slug is not
     * "a-laffiche", or 0 if there is none. For example, [a-laffiche id 5, sport id 7] gives 7. If
     * parsing fails partway, the id found so far is returned. It uses databaseHelper, which must
     * be set by InstallTask first.
     */
    private long parseCategories(JSONArray categories) {
        long categoryId = 0;
        try {
            for (int k = 0; k < categories.length(); k++) {
                JSONObject c = categories.getJSONObject(k);

                Category category = new Category(c.getInt("id"), c.getString("title"));

                category = databaseHelper.createCategoryIfNotExists(category);

                // The "a-laffiche" category is still stored but never chosen as the post's
                // category.
                if (!c.getString("slug").equals("a-laffiche")) {
                    categoryId = category.getId();
                }
            }
        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG, " The was an error while parsing categories");
        }

        return categoryId;
    }

    private void parsePost(JSONObject p, long categoryId, List<Post> fetched) {
        Post post = new Post();
        try {
            String thumbnail;

            // The full-size image from thumbnail_images is preferred; otherwise the plain
            // "thumbnail" string is used.
            if (p.has("thumbnail_images")) {
                JSONObject full = p.getJSONObject("thumbnail_images").getJSONObject("full");
                thumbnail = full.getString("url");
            } else {
                thumbnail = p.getString("thumbnail");
            }

            // Every field is read before anything is stored, so a post missing any of them raises
            // JSONException and is left out of fetched.
            post.setUid(p.getInt("id"));
            post.setThemeId(activeTab.getId());
            post.setCategoryId(categoryId);

            post.setTitle(Utils.utf8_decode(p.getString("title")));
            post.setThumbnail(thumbnail);
            post.setUrl(p.getString("url"));
            post.setAuthor(p.getJSONObject("author").getString("nickname"));

            post.setContent(p.getString("content"));
            post.setCreateAt(p.getString("date"));
            post.setUpdateAt(p.getString("modified"));

            // A post is inserted only once per uid in each theme. Later syncs load the stored row
            // instead, and both paths append it to fetched, which InstallTask adds to listPosts on
            // the main thread.
            if (!databaseHelper.postExistsInTheme(activeTab.getId(), post.getUid())) {
                post = databaseHelper.createPost(post);
                fetched.add(post);
            } else {
                // The lookup is by uid alone, while the existence check above is per theme.
                post = databaseHelper.getPostByUid(post.getUid());
                fetched.add(post);
            }

        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG, " The was an error while parsing post");
        }
    }

    /**
     * Running on I/O Thread the async process to clear current data and store new ones
     */
    private class InstallTask extends AsyncTask<JSONObject, Void, Void> {
        /**
         * Filled on the background thread and read only in onPostExecute, so the shared listPosts
         * is never touched off the main thread.
         */
        private final List<Post> fetched = new ArrayList<Post>();

        @Override
        protected Void doInBackground(JSONObject... responses) {

            JSONObject response = responses[0];
            // Assigns the shared helper before parseCategories and parsePost run, because both use
            // this field.
            databaseHelper = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext());

            if (isRefreshing || isAutoUpdate) {
                // The theme's rows are removed before the new page is inserted, so a refresh or
                // resync keeps only what the server now returns.
                databaseHelper.clearPostsByTheme(activeTab.getId(), true);
            }

            try {
                // The reply's "count" is stored as the page size, and paginate later uses it as
                // the number of cached rows to read.
                int postsPerPage = response.getInt("count");
                int numOfPages = response.getInt("pages");

                activeTab.setNumberOfPage(numOfPages);
                activeTab.setPageCount(postsPerPage);

                // The new page totals are saved with the theme, so the limit on pull-up paging
                // holds for this tab's stored record.
                databaseHelper.updateTheme(activeTab);
                JSONArray posts = response.getJSONArray("posts");
                for (int i = 0; i < posts.length(); i++) {
                    JSONObject p = posts.getJSONObject(i);

                    JSONArray categories = p.getJSONArray("categories");
                    long categoryId = parseCategories(categories);

                    parsePost(p, categoryId, fetched);
                }
            } catch (JSONException e) {

                Log.e(LOG_TAG, "ServerSync :: There was an error while inserting new data into database");
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            databaseHelper = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext());
            // The loader is hidden here on success, whichever kind of load started the request.
            loader.setVisibility(View.GONE);
            listPosts.addAll(fetched);
            // Sorting uses the Comparable order defined by Post.
            Collections.sort(listPosts);

            // After a manual refresh or a resync, the list is rebuilt from the first 20 stored
            // posts for this theme, and paging starts again after page 1.
            if (isRefreshing || isAutoUpdate) {
                // The merged list is thrown away so the grid shows exactly the first 20 stored
                // rows, and paging restarts from page 1.
                listPosts.clear();
                listPosts.addAll(databaseHelper.getAllPostsByTheme(activeTab.getId(), 0, 20));
                currentPage = 1;

                swipeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
            }

            // Cleared on every completion, so the next pull-up page does not clear the theme's
            // cache.
            isAutoUpdate = false;

            if (isPaginating) {
                swipePaginateLayout.setRefreshing(false);
                isPaginating = false;
            }

            // One full rebind covers appends, clears and re-sorting alike.
            adapter.notifyDataSetChanged();
        }
    }
}
