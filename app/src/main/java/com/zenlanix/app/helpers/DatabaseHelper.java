/*
 * Keeps themes, categories and posts in a local SQLite database and maps its rows to and from Tab,
 * Category and Post objects. One instance is shared through getInstance; each query method opens
 * the database from it, builds a SQL string, runs it and copies cursor columns onto a new model
 * object or a list. Posts point at a theme through theme_id, with 0 marking search results, and
 * are matched by uid, so createPostIfNotExists updates a known uid instead of adding a second row.
 * The library column, compared with 'yes' and 'no', decides which posts the clear methods remove
 * and which the library query returns.
 */
package com.zenlanix.app.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlanix.app.models.Category;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.models.Tab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database Version
    private static final int DATABASE_VERSION = 1;

    // Database Name
    private static final String DATABASE_NAME = "zenlanix_sport";

    // Table Names
    private static final String TABLE_THEMES = "themes";
    private static final String TABLE_CATEGORIES = "categories";
    private static final String TABLE_POSTS = "posts";

    // Common column names
    private static final String KEY_ID = "id";
    /**
     * Identifier carried by the model objects, separate from the local id primary key; categories
     * and posts are looked up and de-duplicated by it.
     */
    private static final String KEY_UID = "uid";
    /**
     * Both date columns hold text; update_date orders the post lists and decides which posts the
     * seven-day cleanup in clearPostsByTheme removes.
     */
    private static final String KEY_CREATED_AT = "create_date";
    private static final String KEY_UPDATED_AT = "update_date";

    // THEMES Table - column names
    private static final String KEY_THEME_TITLE = "title";
    private static final String KEY_THEME_PAGE_COUNT = "count";
    private static final String KEY_THEME_NUMBER_PAGE = "pages";
    private static final String KEY_THEME_URL = "url";

    // CATEGORIES Table - column names
    private static final String KEY_CATEGORY_TITLE = "title";

    // POSTS Table - column names
    private static final String KEY_THEME_ID = "theme_id";
    private static final String KEY_POST_CATEGORY_ID = "category_id";
    private static final String KEY_POST_TITLE = "title";
    private static final String KEY_POST_URL = "url";
    private static final String KEY_POST_THUMBNAIL = "thumbnail";
    private static final String KEY_POST_AUTHOR = "author";
    private static final String KEY_POST_CONTENT = "content";
    /**
     * Text flag compared with 'yes' for library posts and 'no' for posts that may be cleared; a
     * row holding any other value or null is neither listed by getLibraryPosts or getSearchPosts
     * nor removed by the theme and search clear methods.
     */
    private static final String KEY_POST_LIBRARY = "library";

	// Logcat tag
    private static final String LOG_TAG = "DatabaseHelper";

    // Table Create Statements
    // THEMES table create statement
    private static final String CREATE_TABLE_THEMES = "CREATE TABLE "
            + TABLE_THEMES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_UID + " INTEGER,"
            + KEY_THEME_TITLE + " TEXT,"
            + KEY_THEME_URL + " TEXT,"
            + KEY_THEME_PAGE_COUNT + " INTEGER,"
            + KEY_THEME_NUMBER_PAGE + " INTEGER,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME" + ");";

    // CATEGORIES table create statement
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE "
            + TABLE_CATEGORIES + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_UID + " INT,"
            + KEY_CATEGORY_TITLE + " TEXT,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME" + ");";

    // POSTS table create statement
    private static final String CREATE_TABLE_POSTS = "CREATE TABLE "
            + TABLE_POSTS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_UID + " INT,"
            + KEY_THEME_ID + " INT,"
            + KEY_POST_CATEGORY_ID + " INT,"
            + KEY_POST_TITLE + " TEXT,"
            + KEY_POST_THUMBNAIL + " TEXT,"
            + KEY_POST_URL + " TEXT,"
            + KEY_POST_AUTHOR + " TEXT,"
            + KEY_POST_CONTENT + " TEXT,"
            + KEY_POST_LIBRARY + " TEXT,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME" + ");";


    /**
     * Single shared helper, created on the first getInstance call.
     */
    private static DatabaseHelper sInstance;

    /**
     * Later calls ignore their context and return the first instance; the application context is
     * stored so that the static field does not hold on to an Activity.
     */
    public static DatabaseHelper getInstance(Context context){
        if(sInstance == null){
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        // A null cursor factory means SQLite's default cursors are used.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database is first created; the three tables have no foreign keys
        // between them, so their creation order does not matter.
        db.execSQL(CREATE_TABLE_THEMES);
        db.execSQL(CREATE_TABLE_CATEGORIES);
        db.execSQL(CREATE_TABLE_POSTS);
    }

    /**
     * Any version increase discards all themes, categories and posts, library posts included, and
     * rebuilds empty tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_THEMES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORIES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_POSTS);

        // create new tables
        onCreate(db);
    }

    /*
     * Database main methods
     */
    // THEMES table methods

    // Creating an theme tab
    public Tab createTheme(Tab tab) {
        // Inserts only uid, title, url and create_date; count and pages stay null until
        // updateTheme writes them, and update_date is never set for themes. The passed tab
        // receives the new row id and is returned itself; insert reports -1 on failure, and that
        // value is then stored as the id.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, tab.getUid());
        values.put(KEY_THEME_TITLE, tab.getTitle());
        values.put(KEY_THEME_URL, tab.getUrl());
        values.put(KEY_CREATED_AT, getDateTime());

        long theme_id = db.insert(TABLE_THEMES, null, values);

        tab.setId(theme_id);

        return tab;
    }

    // get a tab based on its ID
    public Tab getTheme(long theme_id) {
        // Matches the local id, not uid. Example: getTheme(3) runs SELECT * FROM themes WHERE id =
        // 3; update_date is not read into the tab.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_THEMES + " WHERE "
                + KEY_ID + " = " + theme_id;

        Cursor c = db.rawQuery(selectQuery, null);

        Tab tab = new Tab();

        if (c != null) {
            c.moveToFirst();

            // A Tab is returned in every case; if reading throws, as for an id with no row, the
            // error is logged and the partly filled tab is returned.
            try {
                tab.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                tab.setTitle(c.getString(c
                        .getColumnIndex(KEY_THEME_TITLE)));
                tab.setUrl(c.getString(c.getColumnIndex(KEY_THEME_URL)));
                tab.setPageCount(c.getInt((c.getColumnIndex(KEY_THEME_PAGE_COUNT))));
                tab.setNumberOfPage(c.getInt(c
                        .getColumnIndex(KEY_THEME_NUMBER_PAGE)));

                tab.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

            } catch (NullPointerException | CursorIndexOutOfBoundsException e){
                Log.e("DatabaseHelper", "There was an error while fetching tab with id["+theme_id+"]");
            }

            c.close();
        }
        return tab;
    }

    // update an existing tab
    public Tab updateTheme(Tab tab) {
        // Rewrites title, url, pages and count of the row with the tab's local id, leaving uid and
        // create_date as they were, then re-reads that row, so the returned Tab is a new object
        // showing what was actually stored.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_THEME_TITLE, tab.getTitle());
        values.put(KEY_THEME_URL, tab.getUrl());
        values.put(KEY_THEME_NUMBER_PAGE, tab.getNumberOfPage());
        values.put(KEY_THEME_PAGE_COUNT,tab.getPageCount());

        // updating row
        db.update(TABLE_THEMES, values, KEY_ID + " = ?",
                new String[] { String.valueOf(tab.getId()) });

        return getTheme(tab.getId());
    }

    // Get all themes
    public List<Tab> getAllThemes() {
        // There is no ORDER BY, so SQL leaves the order of the returned tabs unspecified; an empty
        // table gives an empty list.
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        List<Tab> tabs = new ArrayList<>();

        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    Tab tab = new Tab();
                    tab.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    tab.setTitle(c.getString(c
                            .getColumnIndex(KEY_THEME_TITLE)));
                    tab.setUrl(c.getString(c.getColumnIndex(KEY_THEME_URL)));
                    tab.setPageCount(c.getInt(c.getColumnIndex(KEY_THEME_PAGE_COUNT)));
                    tab.setNumberOfPage(c.getInt(c
                            .getColumnIndex(KEY_THEME_NUMBER_PAGE)));

                    tab.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

                    // adding to tab list
                    tabs.add(tab);
                } while (c.moveToNext());
            }
            c.close();
        }

        return tabs;
    }

    public int getThemeCount() {
        // Fetches every row only to count them through the cursor; the result is 0 when the cursor
        // is null.
        String countQuery = "SELECT  * FROM " + TABLE_THEMES;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = 0;
        if(cursor != null){
            count = cursor.getCount();
            cursor.close();
        }

        // return count
        return count;
    }

    // CATEGORIES table methods

    // Creating a category
    public Category createCategory(Category category) {
        // Always inserts, even when the uid is already stored; createCategoryIfNotExists is the
        // path that checks first. The passed category gets the new row id and is returned itself.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());
        values.put(KEY_CREATED_AT, getDateTime());

        long id = db.insert(TABLE_CATEGORIES, null, values);

        category.setId(id);

        return category;
    }

    /**
     * True when at least one row has this uid, whatever its local id.
     */
    private boolean categoryExists(long uid) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_UID + " = " + uid;

        Cursor c = db.rawQuery(selectQuery, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count > 0;
    }

    // update an existing category
    public Category updateCategory(Category category) {
        // Matches by uid rather than local id, so every row sharing the uid gets the new title.
        // The returned Category is re-read through getCategoryByUid, which takes the first
        // matching row, and is not the object passed in.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());

        // updating row
        db.update(TABLE_CATEGORIES, values, KEY_UID + " = ?",
                new String[] { String.valueOf(category.getUid()) });

        return getCategoryByUid(category.getUid());
    }

    /**
     * Upsert by uid. Example: the first call with uid 12 inserts a row and returns the same object
     * with its id set; a second call with uid 12 only updates that row's title and returns a
     * freshly read copy.
     */
    public Category createCategoryIfNotExists(Category category){
        Category tmpCategory;
        if (!categoryExists(category.getUid())){
            tmpCategory = createCategory(category);
        } else {
            tmpCategory = updateCategory(category);
        }

        return tmpCategory;
    }


    // get a category based on its ID
    public Category getCategory(long category_id) {
        // Returns an empty Category when no row has this local id; the count check keeps the reads
        // from running on a cursor with no current row.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_ID + " = " + category_id;

        Cursor c = db.rawQuery(selectQuery, null);

        Category category = new Category();

        if (c != null) {
            c.moveToFirst();
            if (c.getCount() > 0) {
                category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                category.setTitle(c.getString(c
                        .getColumnIndex(KEY_CATEGORY_TITLE)));
            }
            c.close();
        }
        return category;
    }

    // get a category based on its UID
    public Category getCategoryByUid(long category_uid) {
        // Same mapping as getCategory but keyed by uid; when several rows share the uid, the first
        // row the query yields is used.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_UID + " = " + category_uid;

        Cursor c = db.rawQuery(selectQuery, null);

        Category category = new Category();

        if (c != null) {
            if (c.moveToFirst() && c.getCount() > 0) {
                category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                category.setTitle(c.getString(c
                        .getColumnIndex(KEY_CATEGORY_TITLE)));
            }

            c.close();
        }
        return category;
    }

    // POSTS table methods

    // Creating a post
    public Post createPost(Post post) {
        // Unlike createTheme and createCategory, both dates come from the post itself rather than
        // getDateTime, so whatever text the caller sets is what the ordering and the date()
        // cleanup later compare.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, post.getUid());
        values.put(KEY_THEME_ID, post.getThemeId());
        values.put(KEY_POST_CATEGORY_ID, post.getCategoryId());
        values.put(KEY_POST_TITLE, post.getTitle());
        values.put(KEY_POST_AUTHOR, post.getAuthor());
        values.put(KEY_POST_THUMBNAIL, post.getThumbnail());
        values.put(KEY_POST_URL, post.getUrl());
        values.put(KEY_POST_CONTENT, post.getContent());
        values.put(KEY_POST_LIBRARY, post.getFromLib());
        values.put(KEY_CREATED_AT, post.getCreateAt());
        values.put(KEY_UPDATED_AT, post.getUpdateAt());

        long id = db.insert(TABLE_POSTS, null, values);

        post.setId(id);

        return post;
    }

    // check if a post exists based on its UID
    /**
     * Check if a post exists in the database or not
     *
     * @param uid the post uid
     * @return true if the post exists false otherwise
     */
    public boolean postExists(long uid) {
        // Looks across every theme, including search posts stored with theme_id 0.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + uid;

        Cursor c = db.rawQuery(selectQuery, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count > 0;
    }

    // Checks if a post exists for a specific theme
    public boolean postExistsInTheme(long theme_id, long post_uid){
        // Both uid and theme must match; a post stored under another theme counts as absent here.
        // Example: post_uid 55 and theme_id 7 give WHERE uid = 55 AND theme_id = 7.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + post_uid + " AND " + KEY_THEME_ID + " = " + theme_id;

        Cursor c = db.rawQuery(selectQuery, null);
        int count = 0;
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count > 0;
    }

    // update an existing post
    public Post updatePost(Post post) {
        // Writes every column, dates included, to the row with the post's local id, then returns a
        // new Post read back by uid; if that id matches no row nothing is written and the stored
        // row for the uid is returned unchanged.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, post.getUid());
        values.put(KEY_THEME_ID, post.getThemeId());
        values.put(KEY_POST_CATEGORY_ID, post.getCategoryId());
        values.put(KEY_POST_TITLE, post.getTitle());
        values.put(KEY_POST_AUTHOR, post.getAuthor());
        values.put(KEY_POST_THUMBNAIL, post.getThumbnail());
        values.put(KEY_POST_URL, post.getUrl());
        values.put(KEY_POST_CONTENT, post.getContent());
        values.put(KEY_POST_LIBRARY,post.getFromLib());
        values.put(KEY_CREATED_AT, post.getCreateAt());
        values.put(KEY_UPDATED_AT, post.getUpdateAt());

        // updating row
        db.update(TABLE_POSTS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(post.getId()) });

        return getPostByUid(post.getUid());
    }

    /**
     * For a known uid, every incoming field except the theme id is dropped: the stored post is
     * read, moved to the new theme and saved. Example: uid 55 stored under theme 3 and arriving
     * under theme 7 ends as one row under theme 7, so a post sits in one theme at a time, and a
     * search post re-saved under a theme leaves the search results. The object returned is the one
     * read from the database, not the one passed in.
     */
    public Post createPostIfNotExists(Post post){
        Post tmpPost;
        if (!postExists(post.getUid())){
            tmpPost = createPost(post);
        } else {
            tmpPost = getPostByUid(post.getUid());
            tmpPost.setThemeId(post.getThemeId());
            updatePost(tmpPost);
        }

        return tmpPost;
    }

    // get a post based on its UID
    public Post getPostByUid(long post_uid) {
        // Returns null only when the cursor is null; otherwise a Post, empty when no row has the
        // uid, or built from the first matching row when several share it.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + post_uid;

        Cursor c = db.rawQuery(selectQuery, null);

        Post post = null;

        if (c != null) {
            post = new Post();
            if (c.moveToFirst()){
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_THEME_ID)));
                post.setCategoryId(c.getInt(c
                        .getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c
                        .getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
            }


            c.close();
        }

        return post;
    }


    // get a post based on its ID
    public Post getPost(long post_id) {
        SQLiteDatabase db = this.getReadableDatabase();

        // Keyed by the local id, unlike getPostByUid.
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_ID + " = " + post_id;

        Cursor c = db.rawQuery(selectQuery, null);

        Post post = new Post();

        if (c != null) {
            // An id with no row leaves the Post empty.
            if (c.moveToFirst()) {
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_THEME_ID)));
                post.setCategoryId(c.getInt(c
                        .getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c
                        .getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
            }
            c.close();
        }

        return post;
    }

    public ArrayList<Post> getAllPostsByTheme(long theme_id, int start, int count) {
        ArrayList<Post> posts = new ArrayList<>();


        // In SQLite, LIMIT a,b skips a rows and returns b, so start is the offset and count the
        // page size. With start 20 and count 10, this returns the 21st to 30th newest
        // posts. The join returns nothing if the theme row itself is missing. Only the posts'
        // columns are selected, so the names read below and the order are the posts' own.
        String selectQuery = "SELECT  po.* FROM " + TABLE_THEMES + " th, "
                + TABLE_POSTS + " po " + " WHERE th." + KEY_ID + " = "
                + theme_id + " AND po." + KEY_THEME_ID + " = th." + KEY_ID
                + " " + " ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT " + start + "," + count;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_THEME_ID)));
                post.setCategoryId(c.getInt(c
                        .getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c
                        .getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));

                // adding to Posts list
                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        // The list is empty when start lies past the last post of the theme.
        return posts;
    }

    /**
     * Counts the same joined set that getAllPostsByTheme pages through, without LIMIT; it is 0
     * when the theme row is missing even if posts still carry its id.
     */
    public int getThemePostsCount(long theme_id){
        int count = 0;
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES + " th, "
                + TABLE_POSTS + " po " + " WHERE th." + KEY_ID + " = "
                + theme_id + " AND po." + KEY_THEME_ID + " = th." + KEY_ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if(c!=null){

            count = c.getCount();
            c.close();
        }

        return count;
    }

    /**
     * Deletes posts of the theme that are not in the library and whose update_date falls on or
     * before the date seven days ago. date() drops the time of day and date('now') is taken in
     * UTC: run on the 10th, rows updated on the 3rd go and rows from the 4th stay. An update_date
     * that date() cannot parse yields NULL, the comparison is then not true and the row stays.
     */
    public void clearPostsByTheme(long theme_id){

        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_THEME_ID + " = " + theme_id + " AND " + KEY_POST_LIBRARY + "='no'"
                +  " AND date(" + KEY_UPDATED_AT + ")" + "<= date('now','-7 day')";

        db.execSQL(deleteQuery);
    }

    /**
     * Removes every post of the theme whose library flag is 'no', whatever its update_date.
     */
    public void clearPostsByTheme(long theme_id, boolean all){

        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_THEME_ID + " = " + theme_id + " AND " + KEY_POST_LIBRARY + "='no'";

        db.execSQL(deleteQuery);
    }

    /**
     * Returns date and time with a defined format for database storing
     * @return date and time
     */
    private String getDateTime() {
        // Get current date
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();

        // Formats in the device's default time zone, while SQLite's date('now') uses UTC; the
        // pattern is the text form that SQLite date functions parse. Used for the create_date of
        // themes and categories.
        return dateFormat.format(date);
    }

    /**
     * Closes the database !
     */
    public void closeDB() {
        // getReadableDatabase opens the database if it is closed, so it may be opened only to be
        // closed; the shared helper stays, and any later query opens the database again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Library posts from every theme, search posts included, newest update_date first.
     */
    public ArrayList<Post> getLibraryPosts() {
        ArrayList<Post> posts = new ArrayList<>();


        String selectQuery = "SELECT  * FROM " + TABLE_POSTS
                + " WHERE " + KEY_POST_LIBRARY + "='yes'"
                + " ORDER BY " + KEY_UPDATED_AT + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_THEME_ID)));
                post.setCategoryId(c.getInt(c
                        .getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c
                        .getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));

                // adding to Posts list
                posts.add(post);
            } while (c.moveToNext());

        }
        c.close();

        return posts;

    }

    public List<Post> getSearchPosts() {
        List<Post> posts = new ArrayList<>();
        // theme_id 0 marks posts saved from search; clearSearchPosts removes the same set. A
        // search post kept in the library stays out of later results.
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS
                + " WHERE " + KEY_THEME_ID + "=0 AND " + KEY_POST_LIBRARY + "='no'"
                + " ORDER BY " + KEY_UPDATED_AT + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_THEME_ID)));
                post.setCategoryId(c.getInt(c
                        .getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c
                        .getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));

                // adding to Posts list
                posts.add(post);
            } while (c.moveToNext());

        }
        c.close();

        return posts;
    }

    /**
     * Removes the row with this local id whatever its library flag; an unknown id deletes nothing.
     */
    public void deletePost(long post_id){
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_ID + " = " + post_id;

        db.execSQL(deleteQuery);
    }

    public void clearSearchPosts(){
        SQLiteDatabase db = this.getWritableDatabase();

        // A search post kept in the library stays.
        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_THEME_ID + " = 0 AND " + KEY_POST_LIBRARY + "='no'";
        db.execSQL(deleteQuery);
    }

    /**
     * Empties the posts table, library posts included, unlike the theme and search clear methods.
     */
    public void clearPosts(){
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_POSTS;
        db.execSQL(deleteQuery);
    }

    /**
     * Deletes all themes, then all posts through clearPosts, library posts included; the two
     * statements run one after the other, so both tables are empty only once both have completed.
     */
    public void clearTabs(){

        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_THEMES;

        db.execSQL(deleteQuery);

        clearPosts();
    }
}
