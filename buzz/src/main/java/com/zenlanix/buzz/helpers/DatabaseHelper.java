/*
 * Keeps themes (Tab objects), categories and posts in a local SQLite database of three tables,
 * reached through one shared helper from getInstance. Writers put model fields into ContentValues,
 * and readers rebuild models column by column from cursors. Categories and posts are matched by
 * uid for the create-or-update methods, while theme and post updates and most single-row reads go
 * by the local id. Posts point to a theme through theme_id, where 0 marks a search post, and a
 * 'yes'/'no' library flag keeps library posts out of every clearing delete. A rise in schema
 * version drops and recreates all three tables.
 */
package com.zenlanix.buzz.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.models.Category;
import com.zenlanix.buzz.models.Post;
import com.zenlanix.buzz.models.Tab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Model objects are filled by looking columns up by name, so renaming a column constant changes
 * both the schema and every reader at once.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    // Logcat tag
    private static final String LOG_TAG = DatabaseHelper.class.getName();

    // Database Name
    private static final String DATABASE_NAME = "buzz";

    // Table Names
    private static final String TABLE_THEMES = "buzz__themes";
    private static final String TABLE_CATEGORIES = "buzz__categories";
    private static final String TABLE_POSTS = "buzz__posts";

    // Common column names
    private static final String KEY_ID = "id";
    /**
     * uid is a second identifier stored from the model and used by the exists and create-or-update
     * methods to spot duplicates; id is the local row id that SQLite assigns, because an INTEGER
     * PRIMARY KEY column is the rowid.
     */
    private static final String KEY_UID = "uid";
    /**
     * For themes and categories this is filled from getDateTime on insert; for posts it is copied
     * from the Post object.
     */
    private static final String KEY_CREATED_AT = "create_date";
    /**
     * Never written for themes or categories; for posts it sets the order of the post lists and
     * drives the seven-day clearing delete.
     */
    private static final String KEY_UPDATED_AT = "update_date";

    // Theme table column names
    private static final String KEY_THEME_TITLE = "title";
    private static final String KEY_THEME_URL = "url";
    /**
     * createTheme leaves count and pages empty; only updateTheme writes them.
     */
    private static final String KEY_THEME_PAGE_COUNT = "count";
    private static final String KEY_THEME_NUMBER_PAGE = "pages";

    // Category table column names
    private static final String KEY_CATEGORY_TITLE = "title";

    // Post table column names
    private static final String KEY_POST_THEME_ID = "theme_id";
    /**
     * Written and read back with each post, but the post queries filter on theme_id, uid and
     * library instead.
     */
    private static final String KEY_POST_CATEGORY_ID = "category_id";
    private static final String KEY_POST_TITLE = "title";
    private static final String KEY_POST_AUTHOR = "author";
    private static final String KEY_POST_URL = "url";
    private static final String KEY_POST_THUMBNAIL = "thumbnail";
    private static final String KEY_POST_CONTENT = "content";
    /**
     * Holds the text 'yes' or 'no'; the library, search and clearing queries compare against
     * exactly these strings, so any other value, or null, makes the post match none of them.
     */
    private static final String KEY_POST_LIBRARY = "library";

    // Table Create Statements
    // Themes table create statement
    private static final String CREATE_TABLE_THEMES = "CREATE TABLE "
            + TABLE_THEMES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UID
            + " INTEGER," + KEY_THEME_TITLE + " TEXT," + KEY_THEME_URL
            + " TEXT," + KEY_THEME_PAGE_COUNT + " INTEGER,"+ KEY_THEME_NUMBER_PAGE
            + " INTEGER," +KEY_CREATED_AT + " DATETIME," + KEY_UPDATED_AT + " DATETIME" + ");";

    // Categories table create statement
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE "
            + TABLE_CATEGORIES + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UID + " INT,"
            + KEY_CATEGORY_TITLE + " TEXT," + KEY_CREATED_AT
            + " DATETIME," + KEY_UPDATED_AT + " DATETIME" + ");";

    // Posts table create statement
    private static final String CREATE_TABLE_POSTS = "CREATE TABLE " + TABLE_POSTS
            + "(" + KEY_ID + " INTEGER PRIMARY KEY," + KEY_UID + " INT," + KEY_POST_THEME_ID + " INT,"
            + KEY_POST_CATEGORY_ID + " INT," + KEY_POST_TITLE + " TEXT," + KEY_POST_THUMBNAIL + " TEXT,"
            + KEY_POST_URL + " TEXT," + KEY_POST_AUTHOR + " TEXT," + KEY_POST_CONTENT + " TEXT,"
            + KEY_POST_LIBRARY + " TEXT," + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME" + ");";

    // the DatabaseHelper object singleton
    private static DatabaseHelper sInstance;

    /**
     * The first call builds the helper and later calls return that same object, so the context
     * passed on later calls is not used.
     */
    public static DatabaseHelper getInstance(Context c) {
        if (sInstance == null) {
            // The application context is stored in place of the caller's, so the shared helper
            // keeps no reference to an Activity or other short-lived context.
            sInstance = new DatabaseHelper(c.getApplicationContext());
        }
        return sInstance;
    }


    /**
     * database constructor
     * */
    private DatabaseHelper(Context context) {
        // The schema version is taken from the Buzz instance; when it is higher than the version
        // stored in the file, SQLiteOpenHelper calls onUpgrade.
        super(context, DATABASE_NAME, null, Buzz.getInstance().getVersion());
    }

    /**
     * Runs when the database file has no schema yet. The tables declare no foreign keys, so a
     * post's theme_id is not checked against the themes table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // creating required tables
        db.execSQL(CREATE_TABLE_THEMES);
        db.execSQL(CREATE_TABLE_CATEGORIES);
        db.execSQL(CREATE_TABLE_POSTS);

    }

    /**
     * Any upgrade deletes every stored theme, category and post, library posts included, and
     * starts again from empty tables.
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

    // ------------------------ "Themes" table methods ----------------//

    /**
     * creating a theme
     */
    public Tab createTheme(Tab theme) {
        // Only uid, title, url and create_date are stored here; count and pages stay empty until
        // updateTheme writes them.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, theme.getUid());
        values.put(KEY_THEME_TITLE, theme.getTitle());
        values.put(KEY_THEME_URL, theme.getUrl());
        values.put(KEY_CREATED_AT, getDateTime());

        // insert row
        long id = db.insert(TABLE_THEMES, null, values);

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, and that -1 is then
        // set as the theme's id.
        theme.setId(id);

        return theme;
    }

    /**
     * get single theme from its id
     */
    public Tab getTheme(long id) {
        // Reads one theme by local id. A NullPointerException, or an id with no row, is logged and
        // the partly filled Tab is still returned. uid and update_date are not loaded.
        SQLiteDatabase db = this.getReadableDatabase();

        // The id is a long concatenated into the SQL text, so the WHERE clause matches at most the
        // one row with that primary key.
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES + " WHERE "
                + KEY_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);
        Tab theme = new Tab();
        if (c != null) {
            c.moveToFirst();

            try {
                theme.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                theme.setTitle(c.getString(c.getColumnIndex(KEY_THEME_TITLE)));
                theme.setUrl(c.getString(c.getColumnIndex(KEY_THEME_URL)));
                theme.setPageCount(c.getInt(c.getColumnIndex(KEY_THEME_PAGE_COUNT)));
                theme.setNumberOfPage(c.getInt(c.getColumnIndex(KEY_THEME_NUMBER_PAGE)));
                theme.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
                Log.e(LOG_TAG, "There was an error while fetching tab with id[" + id + "]");
            }
            c.close();
        }

        return theme;
    }

    /**
     * update single theme
     */
    public Tab updateTheme(Tab theme) {
        // Rewrites title, url, pages and count of the row whose local id matches; uid and
        // create_date keep their stored values.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_THEME_TITLE, theme.getTitle());
        values.put(KEY_THEME_URL, theme.getUrl());
        values.put(KEY_THEME_NUMBER_PAGE, theme.getNumberOfPage());
        values.put(KEY_THEME_PAGE_COUNT, theme.getPageCount());

        // update row
        db.update(TABLE_THEMES, values, KEY_ID + " = ?", new String[]{String
                .valueOf(theme.getId())});

        // The theme is read back from the table, so the caller gets the stored values; if no row
        // matched, getTheme returns the partly filled Tab.
        return getTheme(theme.getId());
    }

    /**
     * get all saved themes
     */
    public List<Tab> getAllThemes() {
        // No ORDER BY is given, so row order is whatever SQLite returns; an empty table gives an
        // empty list. As in getTheme, uid and update_date are not loaded.
        List<Tab> themes = new ArrayList<Tab>();
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c != null) {
            // looping through all rows and adding to list
            if (c.moveToFirst()) {
                do {
                    Tab tmpTheme = new Tab();
                    tmpTheme.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                    tmpTheme.setTitle(c.getString(c.getColumnIndex(KEY_THEME_TITLE)));
                    tmpTheme.setUrl(c.getString(c.getColumnIndex(KEY_THEME_URL)));
                    tmpTheme.setPageCount(c.getInt(c.getColumnIndex(KEY_THEME_PAGE_COUNT)));
                    tmpTheme.setNumberOfPage(c.getInt(c.getColumnIndex(KEY_THEME_NUMBER_PAGE)));
                    tmpTheme.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));

                    // adding to list
                    themes.add(tmpTheme);
                } while (c.moveToNext());
            }
            c.close();
        }

        return themes;
    }

    /**
     * get total number of themes
     */
    public int getThemeCount() {
        // The count is the number of rows the full select returns, and 0 when the cursor is null.
        String countQuery = "SELECT  * FROM " + TABLE_THEMES;
        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor cursor = db.rawQuery(countQuery, null);

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    // ------------------------ "Categories" table methods ----------------//

    /**
     * creating a category
     */
    public Category createCategory(Category category) {
        // create_date is set to the current time here, while update_date stays empty.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());
        values.put(KEY_CREATED_AT, getDateTime());

        // insert row
        long id = db.insert(TABLE_CATEGORIES, null, values);

        category.setId(id);

        return category;
    }

    /**
     * check if category already exists
     */
    private boolean categoryExists(long uid) {
        // Looks up by uid, not by local id; one or more rows with that uid give true.
        String countQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_UID + " = " + uid;

        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor c = db.rawQuery(countQuery, null);

        if (c != null) {
            count = c.getCount();
            c.close();
            return count > 0;
        }

        return false;
    }

    /**
     * update single category
     */
    public Category updateCategory(Category category) {
        // The WHERE clause is on uid, so every row sharing this uid is rewritten; re-putting uid
        // writes back the same value.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());

        // update row
        db.update(TABLE_CATEGORIES, values, KEY_UID + " = ?",
                new String[]{String.valueOf(category.getUid())});

        // Returns a fresh read of the first row with this uid, so the caller sees what is stored.
        return this.getCategoryByUid(category.getUid());
    }

    /**
     * creates a category if it does not exists
     * if exists, it updates it
     */
    public Category createCategoryIfNotExists(Category category) {
        Category tmpCategory;
        // When the uid is new, the returned object is the caller's Category with its new id set;
        // when it exists, a fresh read from the table is returned instead.
        if (!categoryExists(category.getUid())) {
            tmpCategory = this.createCategory(category);
        } else {
            tmpCategory = this.updateCategory(category);
        }
        return tmpCategory;
    }

    /**
     * get single category from its id
     */
    public Category getCategory(long id) {
        // moveToFirst returns false when no row matches, so the getCount check keeps the Category
        // empty for an unknown id; the date columns are not loaded.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_ID + " = " + id;
        Cursor c = db.rawQuery(selectQuery, null);
        Category category = new Category();

        if (c != null) {
            c.moveToFirst();

            // With a matching row the cursor already sits on it, since moveToFirst was called just
            // above.
            if (c.getCount() > 0) {
                category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                category.setTitle(c.getString(c.getColumnIndex(KEY_CATEGORY_TITLE)));
            }
            c.close();

        }

        return category;
    }

    /**
     * get single category from its uid
     */
    public Category getCategoryByUid(long uid) {
        // Looks up by uid rather than by local id; an unknown uid returns a new Category with
        // default values, not null.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES
                + " WHERE " + KEY_UID + " = " + uid;
        Cursor c = db.rawQuery(selectQuery, null);
        Category category = new Category();

        if (c != null) {
            // Both conditions are true only when at least one row matched; with several rows
            // sharing a uid, the first one returned is used.
            if (c.moveToFirst() && c.getCount() > 0) {

                category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                category.setTitle(c.getString(c.getColumnIndex(KEY_CATEGORY_TITLE)));

            }
            c.close();
        }

        return category;
    }

    // ------------------------ "Posts" table methods ----------------//

    /**
     * creating a post
     */
    public Post createPost(Post post) {
        // Unlike themes and categories, both dates come from the Post itself, so the order of post
        // lists depends on the update date the caller sets.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, post.getUid());
        values.put(KEY_POST_THEME_ID, post.getThemeId());
        values.put(KEY_POST_CATEGORY_ID, post.getCategoryId());
        values.put(KEY_POST_TITLE, post.getTitle());
        values.put(KEY_POST_AUTHOR, post.getAuthor());
        values.put(KEY_POST_THUMBNAIL, post.getThumbnail());
        values.put(KEY_POST_URL, post.getUrl());
        values.put(KEY_POST_CONTENT, post.getContent());
        // The flag is stored as given; only the values 'yes' and 'no' are seen by the library
        // query and the clearing deletes.
        values.put(KEY_POST_LIBRARY, post.getFromLib());
        values.put(KEY_CREATED_AT, post.getCreateAt());
        values.put(KEY_UPDATED_AT, post.getUpdateAt());

        // insert row
        long id = db.insert(TABLE_POSTS, null, values);

        // store the new row id in the post
        post.setId(id);
        return post;
    }

    /**
     * check if post already exists
     * checks ignore theme_id
     */
    public boolean postExists(long uid) {
        // Matches on uid across all themes, so a post stored under any theme, or as a search post,
        // counts.
        String countQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + uid;

        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor c = db.rawQuery(countQuery, null);

        if (c != null) {
            count = c.getCount();
            c.close();
            return count > 0;
        }

        return false;
    }

    /**
     * check if post already exists
     * checks the theme_id
     */
    public boolean postExistsInTheme(long theme_id, long post_uid) {
        // Both uid and theme_id must match: with uid 42 stored under theme 3, postExistsInTheme(5,
        // 42) is false while postExists(42) is true.
        String countQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + post_uid + " AND " + KEY_POST_THEME_ID
                + " = " + theme_id;


        SQLiteDatabase db = this.getReadableDatabase();
        int count = 0;
        Cursor c = db.rawQuery(countQuery, null);

        if (c != null) {
            count = c.getCount();
            c.close();
            return count > 0;
        }

        return false;
    }

    /**
     * update single post
     */
    public Post updatePost(Post post) {
        // Every column is rewritten for the row with this local id, so the Post must already hold
        // the id of a stored row.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(KEY_UID, post.getUid());
        values.put(KEY_POST_THEME_ID, post.getThemeId());
        values.put(KEY_POST_CATEGORY_ID, post.getCategoryId());
        values.put(KEY_POST_TITLE, post.getTitle());
        values.put(KEY_POST_AUTHOR, post.getAuthor());
        values.put(KEY_POST_THUMBNAIL, post.getThumbnail());
        values.put(KEY_POST_URL, post.getUrl());
        values.put(KEY_POST_CONTENT, post.getContent());
        values.put(KEY_POST_LIBRARY, post.getFromLib());
        values.put(KEY_CREATED_AT, post.getCreateAt());
        values.put(KEY_UPDATED_AT, post.getUpdateAt());

        // update row
        db.update(TABLE_POSTS, values, KEY_ID + " = ?",
                new String[]{String.valueOf(post.getId())});

        // The read-back is by uid, so it returns the first row with that uid, which is the updated
        // row when uids are unique.
        return this.getPostByUid(post.getUid());
    }

    /**
     * creates a post if it does not exists
     * if exists, it moves it to the given theme
     */
    public Post createPostIfNotExists(Post post) {
        Post tmpPost;
        // Example: uid 42 stored in theme 3, then passed in with theme 5, ends up as the stored
        // row moved to theme 5, its other fields unchanged; a new uid is inserted and returned
        // with its new id.
        if (!this.postExists(post.getUid())) {
            tmpPost = this.createPost(post);
        } else {
            // keep the stored post, only its theme id changes
            tmpPost = this.getPostByUid(post.getUid());
            tmpPost.setThemeId(post.getThemeId());
            this.updatePost(tmpPost);
        }
        return tmpPost;
    }

    /**
     * get single post from its uid
     */
    public Post getPostByUid(long uid) {
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + uid;

        Cursor c = db.rawQuery(selectQuery, null);
        // null is returned only when the cursor is null; a uid with no row gives an empty Post,
        // not null.
        Post post = null;
        if (c != null) {
            post = new Post();

            if (c.moveToFirst()) {
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL)));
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

    /**
     * get a single post
     */
    public Post getPost(long id) {
        // Looks up by local id, unlike getPostByUid, which uses uid.
        SQLiteDatabase db = this.getReadableDatabase();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS
                + " WHERE " + KEY_ID + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);
        Post post = new Post();

        if (c != null) {
            // An id with no row leaves the Post empty.
            if (c.moveToFirst()) {
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL)));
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

    /**
     * get a page of posts from a single theme
     */
    public ArrayList<Post> getAllPostsByTheme(long theme_id, int start, int count) {
        // start is the number of rows skipped and count the number returned, as in SQLite "LIMIT
        // skip,count". For example, start=20 and count=10 gives the 21st to 30th newest posts,
        // ordered by update_date with the newest first. Only the posts' columns are selected, so
        // the names read below and the order are the posts' own.
        ArrayList<Post> posts = new ArrayList<Post>();

        // The join with the themes table drops any post whose theme_id names no theme row, so
        // search posts with theme_id 0 never appear here.
        String selectQuery = "SELECT  po.* FROM " + TABLE_THEMES + " th, " + TABLE_POSTS + " po"
                + " WHERE th." + KEY_ID + " = " + theme_id + " AND po." + KEY_POST_THEME_ID
                + " = th." + KEY_ID + " " + " ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT " + start + "," + count;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        // With no matching rows moveToFirst returns false and an empty list is returned.
        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
                // adding to list
                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        return posts;
    }

    /**
     * get total number of saved posts from a theme id
     */
    public int getThemePostsCount(long theme_id) {
        // Counts the same joined rows the paging query draws from: with 25 posts and pages of 10,
        // pages start at 0, 10 and 20, the last holding 5.
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES + " th, " + TABLE_POSTS + " po"
                + " WHERE th." + KEY_ID + " = " + theme_id + " AND po." + KEY_POST_THEME_ID
                + " = th." + KEY_ID;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        int num = 0;
        if (c != null) {
            num = c.getCount();
            c.close();
        }

        return num;
    }

    /**
     * delete posts of a theme older than 7 days,
     * except those from library
     */
    public void clearPostsByTheme(long theme_id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // SQLite's date() drops the time of day, so the comparison is by day: if today is day 10
        // of a month the cutoff is day 3, and posts updated on day 3 or before are deleted. A null
        // or unreadable update_date gives a null date, and such rows are kept.
        String deleteQuery = "DELETE FROM " + TABLE_POSTS + " WHERE "
                + KEY_POST_THEME_ID + " = " + theme_id
                + " AND " + KEY_POST_LIBRARY + "='no' AND date(update_date)<= date('now','-7 day')";

        db.execSQL(deleteQuery);
    }

    /**
     * delete all posts of a theme whatever their date,
     * except those from library
     */
    public void clearPostsByTheme(long theme_id, boolean all) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Deletes every post of the theme whose library flag is 'no', with no date condition;
        // posts flagged 'yes' remain.
        String deleteQuery = "DELETE FROM " + TABLE_POSTS + " WHERE "
                + KEY_POST_THEME_ID + " = " + theme_id
                + " AND " + KEY_POST_LIBRARY + "='no'";

        db.execSQL(deleteQuery);
    }

    /**
     * get datetime
     */
    private String getDateTime() {
        // This text layout is one SQLite's date functions can parse; a new formatter is built on
        // each call and uses the device's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }


    public void closeDB() {
        // getReadableDatabase opens the database if needed before it is closed here; a later
        // get*Database call opens it again.
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    // get posts from library
    public ArrayList<Post> getLibraryPosts() {
        ArrayList<Post> posts = new ArrayList<Post>();

        // Covers all themes, search posts included, newest update_date first; only the exact value
        // 'yes' counts as in the library.
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS
                + " WHERE " + KEY_POST_LIBRARY + "='yes' ORDER BY "
                + KEY_UPDATED_AT + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
                // adding to list
                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        return posts;
    }

    // retrieve search posts (posts without theme)
    public List<Post> getSearchPosts() {
        // theme_id 0 marks posts stored from a search rather than under a theme; one kept in the
        // library stays out of later results.
        List<Post> posts = new ArrayList<>();

        String selectQuery = "SELECT  * FROM " + TABLE_POSTS
                + " WHERE " + KEY_POST_THEME_ID + "=0 AND " + KEY_POST_LIBRARY + "='no' ORDER BY "
                + KEY_UPDATED_AT + " DESC";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Post post = new Post();
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle(c.getString(c.getColumnIndex(KEY_POST_TITLE)));
                post.setAuthor(c.getString(c.getColumnIndex(KEY_POST_AUTHOR)));
                post.setThumbnail(c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL)));
                post.setUrl(c.getString(c.getColumnIndex(KEY_POST_URL)));
                post.setContent(c.getString(c.getColumnIndex(KEY_POST_CONTENT)));
                post.setFromLib(c.getString(c.getColumnIndex(KEY_POST_LIBRARY)));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
                // adding to list
                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        return posts;
    }

    // delete single post
    public void deletePost(long id) {
        SQLiteDatabase db = this.getWritableDatabase();

        // Deletes by local id whatever the library flag, so a library post is removed too.
        String deleteQuery = "DELETE FROM " + TABLE_POSTS + " WHERE "
                + KEY_ID + " = " + id;

        db.execSQL(deleteQuery);
    }

    // delete search posts (posts without theme)
    public void clearSearchPosts() {
        // Search posts flagged 'yes' stay in the library.
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteQuery = "DELETE FROM " + TABLE_POSTS + " WHERE "
                + KEY_POST_THEME_ID + " = 0 AND " + KEY_POST_LIBRARY + "='no'";

        db.execSQL(deleteQuery);
    }
}
