/*
 * Shows one tab's posts in a grid, backed by a local database and refreshed from a JSON web
 * service. onCreateView first fills the list from stored posts and then decides whether to fetch
 * page 1: it does when nothing is stored, or when the last fetch is over five minutes old and the
 * device is online. initialize sends the request, and InstallTask stores the response off the main
 * thread and then merges it into the shown list. Pull-down refresh and pull-up paging are kept
 * apart by the isRefreshing and isPaginating flags. These flags, together with isAutoUpdate,
 * decide whether stored posts are cleared and whether currentPage is rolled back on failure.
 */
package com.zenlanix.jongoma.fragments;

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
import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.PostAdapter;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.RecyclerItemClickListener;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.helpers.swipe.SwipeRefreshLayoutBottom;
import com.zenlanix.jongoma.models.Category;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.models.Tab;
import com.zenlanix.jongoma.readers.PostReader;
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

    private static final String LOG_TAG = "TabFragment";
    /**
     * Recorded with App.setLastTab when a post is opened.
     */
    private long tabPosition;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SwipeRefreshLayoutBottom swipePaginateLayout;
    private PostAdapter adapter;
    private ArrayList<Post> listPosts;
    /**
     * Highest page loaded so far, starting at 1. Pull-up raises it, and a failure or an
     * out-of-range page lowers it again.
     */
    private int currentPage = 1;
    private Tab activeTab;
    private View loader;
    private boolean loading;
    private boolean isRefreshing = false;
    /**
     * Set for a stale-data resync started from onCreateView. Like isRefreshing, it makes
     * InstallTask clear the tab's stored posts and reset to page 1.
     */
    private boolean isAutoUpdate;
    private boolean isPaginating = false;
    DisplayImageOptions options;
    /**
     * Assigned by InstallTask before parseCategories and parsePost run, because both use it.
     */
    private DatabaseHelper databaseHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The arguments must carry "tab_position" and "tab", and activeTab must be set here before
        // onCreateView reads it.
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
        loader.setVisibility(View.VISIBLE);

        recyclerView.setHasFixedSize(true);

        // Converts the screen width to dp and allows one column per 300 dp, rounded to the nearest
        // whole number. For example, 720 dp gives 2.4, so 2 columns, and 360 dp gives 1.2, so 1
        // column.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        float dpWidth  = outMetrics.widthPixels / density;
        int columns = Math.round(dpWidth/300);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The reader gets the whole current list together with the tapped index, so it can
                // move between the loaded posts.
                Intent readPost = new Intent(getActivity(), PostReader.class);
                readPost.putExtra("posts", listPosts);
                readPost.putExtra("position", position);
                App.getInstance().setLastTab(tabPosition);
                startActivity(readPost);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        // Pull-to-refresh is enabled only while the list sits exactly at its top. Otherwise a
        // downward swipe in the middle of the list would start a refresh instead of scrolling.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                boolean enable = false;
                if(TabFragment.this.recyclerView.getChildCount() > 0){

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
                // A pull-up is ignored while a pull-down refresh is running, so the two never
                // overlap.
                if(!isRefreshing){

                    swipePaginateLayout.setRefreshing(true);
                    isPaginating = true;
                    swipeRefreshLayout.setEnabled(false);
                    // The page is incremented before the bound check. Going past the last known
                    // page keeps the counter at the last page and loads nothing.
                    currentPage ++;

                    if(currentPage <= activeTab.getNumberOfPage()){
                        // Online, the next page is fetched from the server. Offline, more stored
                        // posts are read from the database instead.
                        if(Utils.isConnected()){
                            initialize(currentPage);
                        }else{
                            paginate(currentPage);
                        }
                    }else{
                        swipePaginateLayout.setRefreshing(false);
                        isPaginating = false;
                        currentPage--;
                    }
                }
            }
        });

        // The home tab never pages.
        if(activeTab.getTitle().equals(getText(R.string.home).toString())){
            swipePaginateLayout.setEnabled(false);
        }

        // The first 20 stored posts for this tab, from offset 0, are shown before any network
        // result arrives.
        listPosts = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getAllPostsByTheme(this.activeTab.getId(), 0, 20);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {

                // A pull-down is ignored while a page is loading. isRefreshing then tells
                // InstallTask to clear the stored posts and show page 1 again.
                if(!isPaginating){
                    isRefreshing = true;
                    initialize(1);
                }
            }
        });

        // When stored posts exist, the loader is hidden at once. A resync runs only if the last
        // fetch was more than 300 seconds ago and the device is online. For example, a fetch 7
        // minutes ago gives 420 s, so page 1 is fetched again. With no stored posts, page 1 is
        // requested whatever the connection state.
        if(listPosts.size() > 0){

            Collections.sort(listPosts);

            loader.setVisibility(View.GONE);

            SharedPreferences prefs = App.getInstance().getPreferences();
            String lastUpdate = prefs.getString("last_update_for_" + this.activeTab.getId(), "");
            Date now = new Date();
            Date dt = Utils.strToDate(lastUpdate);
            long diffInMs = now.getTime() - dt.getTime();
            long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

            if(diffInSec > 300 && Utils.isConnected()){
                this.isAutoUpdate = true;
                initialize(1);
            }
        }else{
            initialize(1);
        }

        // Both the request callback and onPostExecute run on the main thread after this method
        // returns, so the adapter is already set when they notify it.
        adapter = new PostAdapter(listPosts, R.layout.posts_list_item);
        recyclerView.setAdapter(adapter);

        return view;
    }

    /**
     * The currentPage parameter is not used. The offset is the current list size and the limit is
     * the tab's posts-per-page from the last response, so each offline pull-up appends the next
     * stored posts.
     */
    private void paginate(int currentPage) {

        // This is the database offset for the page: the stored posts that follow those shown.
        int start = listPosts.size();
        DatabaseHelper dbh = DatabaseHelper.getInstance(App.getInstance());
        List<Post> posts = dbh.getAllPostsByTheme(this.activeTab.getId(), start, this.activeTab.getPageCount());
        listPosts.addAll(posts);
        isPaginating = false;
        swipePaginateLayout.setRefreshing(false);
        adapter.notifyDataSetChanged();
    }

    /**
     * The timestamp is saved before the request is sent, so a failed fetch also restarts the
     * five-minute window that onCreateView checks.
     */
    private void initialize(int page) {

        SharedPreferences prefs = App.getInstance().getPreferences();
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("last_update_for_" + this.activeTab.getId(), Utils.dateToStr(new Date()));
        editor.apply();

        // The page number is added with "&", so the tab URL must already contain a query string.
        // For example, page 2 appends "&page=2".
        JsonObjectRequest req = new JsonObjectRequest(this.activeTab.getUrl() + "&page=" + page, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String status = response.getString("status");
                    if(status.equals("ok")) {
                        // Parsing and database writes run in the background, not in this
                        // main-thread callback.
                        new InstallTask().execute(response);
                    }else{
                        // Another status is an error, handled by the catch below.
                        throw new JSONException("status " + status);
                    }
                } catch (JSONException e) {
                    // A failed resync must not make the next page load clear the stored posts.
                    isAutoUpdate = false;

                    if(isRefreshing){
                        swipeRefreshLayout.setRefreshing(false);
                        isRefreshing = false;
                    }
                    if(isPaginating){
                        swipePaginateLayout.setRefreshing(false);
                        isPaginating = false;
                        // The page was not loaded: the next pull up asks for it again.
                        currentPage--;
                    }
                    Log.e(LOG_TAG, " Error while Parsing Server Data Error");
                }

            }

        }, new Response.ErrorListener() {

            // A network failure undoes the same state as a parse failure, and it also shows a
            // toast.
            @Override
            public void onErrorResponse(VolleyError error) {
                isAutoUpdate = false;
                if(isRefreshing){
                    swipeRefreshLayout.setRefreshing(false);
                    isRefreshing = false;
                }
                if(isPaginating){
                    swipePaginateLayout.setRefreshing(false);
                    isPaginating = false;
                    // The page was not loaded: the next pull up asks for it again.
                    currentPage--;
                }
                Utils.toaster("Erreur de connexion", Toast.LENGTH_SHORT);
                Log.e(LOG_TAG," Connexion Error while fetching data");
            }

        });

        App.getInstance().addToRequestQueue(req, this.activeTab.getTitle());
    }

    /**
     * Stores a response's posts and categories in the background, then merges them into the shown
     * list and resets the flags on the main thread. fetched is filled in doInBackground and read
     * only in onPostExecute.
     */
    private class InstallTask extends AsyncTask<JSONObject, Void, Void>
    {
        private final List<Post> fetched = new ArrayList<Post>();

        @Override
        protected Void doInBackground(JSONObject... params)
        {
            JSONObject response =  params[0];
            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());

            // Clearing happens before parsing, so after a refresh or resync the tab's stored posts
            // are only those from this response.
            if(isRefreshing || isAutoUpdate){
                // Suppression des anciens articles
                databaseHelper.clearPostsByTheme(activeTab.getId(), true);
            }

            try {

                int postsPerPage   = response.getInt("count");
                int numOfPages     = response.getInt("pages");

                // The page count and posts-per-page are saved with the theme. The pull-up bound
                // check and the offline paginate use them.
                activeTab.setNumberOfPage(numOfPages);
                activeTab.setPageCount(postsPerPage);

                databaseHelper.updateTheme(activeTab);
                JSONArray posts = response.getJSONArray("posts");

                // Each post's categories are stored first, so the post can be saved with the
                // chosen category id.
                for (int i = 0; i < posts.length(); i++) {

                    JSONObject p = posts.getJSONObject(i);
                    JSONArray categories = p.getJSONArray("categories");

                    long categoryId = parseCategories(categories);
                    parsePost(p, categoryId, fetched);
                }

            } catch (JSONException e) {
                Log.e(LOG_TAG,"ServerSync :: There was an error while inserting new data into database");
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The parsed posts are appended and the whole list is re-sorted by Post's natural
            // order.
            databaseHelper = DatabaseHelper.getInstance(App.getInstance().getApplicationContext());
            loader.setVisibility(View.GONE);

            listPosts.addAll(fetched);
            Collections.sort(listPosts);

            if(isRefreshing || isAutoUpdate){
                // The in-memory list, with the posts that parsePost fetched, is swapped for the
                // first 20 stored posts. A refresh or a resync therefore shows page 1 without
                // leftovers from earlier pages, and paging starts again after page 1.
                listPosts.clear();
                listPosts.addAll(databaseHelper.getAllPostsByTheme(activeTab.getId(), 0, 20));
                currentPage = 1;
                swipeRefreshLayout.setRefreshing(false);
                isRefreshing = false;
            }

            // Cleared on every completion, so a later pull-up never wipes the stored posts.
            isAutoUpdate = false;

            // After a successful page load, currentPage keeps its incremented value.
            if(isPaginating){
                swipePaginateLayout.setRefreshing(false);
                isPaginating = false;
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores every category on the post, but returns the id of the last one whose slug is not
     * "a-laffiche". For example, [id 5 slug "sport", id 9 slug "a-laffiche"] gives 5, and only
     * "a-laffiche" gives 0. A parse error returns the id found up to that point.
     */
    private long parseCategories(JSONArray categories) {

        long categoryId = 0;
        try {
            for (int j = 0; j < categories.length(); j++) {
                JSONObject c = categories.getJSONObject(j);
                Category category = new Category(c.getInt("id"), c.getString("title"));
                category = databaseHelper.createCategoryIfNotExists(category);

                String slug = c.getString("slug");
                if(!slug.equals("a-laffiche")){
                    categoryId = category.getId();
                }
            }

        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG," The was an error while parsing categories");
        }
        return categoryId;
    }

    /**
     * Fills a Post from one JSON entry. The thumbnail comes from thumbnail_images.full.url when
     * present, else from the plain "thumbnail" field. If a field is missing, the exception skips
     * the post and it is not added to fetched.
     */
    private void parsePost(JSONObject p, long categoryId, List<Post> fetched) {

        Post post = new Post();
        try {
            String thumbnail;
            if(p.has("thumbnail_images")){
                JSONObject thumbImages = p.getJSONObject("thumbnail_images");
                JSONObject thumbFull = thumbImages.getJSONObject("full");
                thumbnail = thumbFull.getString("url");
            }else{
                thumbnail = p.getString("thumbnail");
            }

            post.setUid(p.getInt("id"));
            post.setThemeId(activeTab.getId());
            post.setCategoryId(categoryId);
            post.setTitle(Utils.utf8_decode(p.getString("title")));
            post.setThumbnail(thumbnail);
            post.setUrl(p.getString("url"));
            JSONObject author = p.getJSONObject("author");
            post.setAuthor(author.getString("nickname"));
            post.setContent(p.getString("content"));
            post.setCreateAt(p.getString("date"));
            post.setUpdateAt(p.getString("modified"));

            // A post whose uid is already stored in this theme is not written again; the stored row
            // is shown as it is. Either way the post is appended to fetched, which InstallTask adds
            // to the displayed list on the main thread.
            if(!databaseHelper.postExistsInTheme(activeTab.getId(), post.getUid())){
                post = databaseHelper.createPost(post);
                fetched.add(post);
            }else{
                post = databaseHelper.getPostByUid(post.getUid());
                fetched.add(post);
            }

        } catch (JSONException e) {
            // Runs in the background: InstallTask.onPostExecute stops the spinner.
            Log.e(LOG_TAG," The was an error while parsing post");
        }
    }
}
