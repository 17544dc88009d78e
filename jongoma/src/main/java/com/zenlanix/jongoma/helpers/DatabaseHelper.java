/*
 * Stores themes (tabs), categories and posts in a local SQLite database and maps rows to and from
 * Tab, Category and Post objects. One shared instance from getInstance opens the database when
 * first asked for a handle; each method then runs one query or write, and the query methods close
 * their cursor before returning. Posts point at a theme through theme_id, with 0 used for search
 * results, and the text library column, 'yes' or 'no', decides which posts the library list shows
 * and which posts the clear methods keep. The IfNotExists methods look a row up by uid first and
 * then insert or update, so the same item can be fed in repeatedly without adding a second row.
 */
package com.zenlanix.jongoma.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenlanix.jongoma.models.Category;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.models.Tab;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {
	
    // Logcat tag
    private static final String LOG_TAG =  "com.zenlanix.jongoma.helpers.DatabaseHelper";
 
    // Database Version
    private static final int DATABASE_VERSION = 1;
    
    // Database Name
    private static final String DATABASE_NAME = "jongoma";
    
    // Tables Name
    private static final String TABLE_THEMES = "jongoma__themes";
    private static final String TABLE_CATEGORIES = "jongoma__categories";
    private static final String TABLE_POSTS = "jongoma__posts";

    // Common column names
    private static final String KEY_ID = "id";
    /**
     * uid is the id the caller supplies, separate from the id row key SQLite assigns; the schema
     * puts no UNIQUE constraint on it, so only the IfNotExists methods keep one row per uid.
     */
    private static final String KEY_UID = "uid";
    
    // Theme Table - column names
    private static final String KEY_THEME_TITLE = "title";
    private static final String KEY_THEME_URL = "url";
    /**
     * Neither page column is set by createTheme; they stay NULL until updateTheme writes them, and
     * cursor getInt reads NULL back as 0.
     */
    private static final String KEY_THEME_PAGE_COUNT = "count";
    private static final String KEY_THEME_NUMBER_PAGE = "pages";
    
    // Category Table - column names
    private static final String KEY_CATEGORY_TITLE = "title";
    
    // Post Table - column names
    private static final String KEY_POST_THEME_ID = "theme_id";
    private static final String KEY_POST_CATEGORY_ID = "category_id";
    private static final String KEY_POST_TITLE = "title";
    private static final String KEY_POST_THUMBNAIL = "thumbnail";
    private static final String KEY_POST_URL = "url";
    private static final String KEY_POST_AUTHOR = "author";
    private static final String KEY_POST_CONTENT = "content";
    /**
     * Stored as text and compared against 'yes' and 'no' in the queries, so a value other than
     * these two is neither listed in the library nor removed by the clear methods that filter on
     * 'no'.
     */
    private static final String KEY_POST_LIBRARY = "library";
    
    // Created date
    private static final String KEY_CREATED_AT = "create_date";
    // Updated date
    private static final String KEY_UPDATED_AT = "update_date";

    // Themes table create commande
    private static final String CREATE_TABLE_THEMES = "CREATE TABLE "
            + TABLE_THEMES + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_UID + " INTEGER,"
                + KEY_THEME_TITLE + " TEXT,"
                + KEY_THEME_URL + " TEXT,"
                + KEY_THEME_PAGE_COUNT + " INTEGER,"
                + KEY_THEME_NUMBER_PAGE + " INTEGER,"
                + KEY_CREATED_AT + " DATETIME,"
                + KEY_UPDATED_AT + " DATETIME"
            + ");";
    
    // Categories table create command
    private static final String CREATE_TABLE_CATEGORIES = "CREATE TABLE " + TABLE_CATEGORIES + "("
            + KEY_ID + " INTEGER PRIMARY KEY," 
            + KEY_UID + " INT,"
            + KEY_CATEGORY_TITLE + " TEXT," 
            + KEY_CREATED_AT + " DATETIME," 
            + KEY_UPDATED_AT + " DATETIME" 
            + ");";
    
    // Posts table create command
    private static final String CREATE_TABLE_POSTS = "CREATE TABLE " + TABLE_POSTS + "("
    		+ KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_UID + " INT,"
            + KEY_POST_THEME_ID + " INT,"
            + KEY_POST_CATEGORY_ID + " INT," 
            + KEY_POST_TITLE + " TEXT,"
            + KEY_POST_THUMBNAIL + " TEXT,"
            + KEY_POST_URL + " TEXT,"
            + KEY_POST_AUTHOR + " TEXT,"
            + KEY_POST_CONTENT + " TEXT,"
            + KEY_POST_LIBRARY + " TEXT,"
            + KEY_CREATED_AT + " DATETIME,"
            + KEY_UPDATED_AT + " DATETIME"
            + ");";
    
    /**
     * Shared by every caller of getInstance and created on its first call.
     */
    private static DatabaseHelper sInstance;

    
    /**
     * Returns the one shared helper, building it on the first call and reusing it afterwards, so
     * every caller works against the same SQLiteOpenHelper.
     */
    public static DatabaseHelper getInstance(Context context) { 
        // Use the application context, which will ensure that you
        // don't accidentally leak an Activity's context.
        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }
    
    /**
     * Private so instances come only from getInstance; the database file is not opened until a
     * readable or writable database is first requested.
     */
    private DatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

	/**
	 * Runs only when the database file does not exist yet and builds all three tables; each id is
	 * INTEGER PRIMARY KEY, so SQLite assigns it on insert.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
        db.execSQL(CREATE_TABLE_THEMES);
        db.execSQL(CREATE_TABLE_CATEGORIES);
        db.execSQL(CREATE_TABLE_POSTS);
	}

	/**
	 * Raising DATABASE_VERSION makes the helper call this, which drops and rebuilds every table,
	 * so all themes, categories and posts, library posts included, are lost on upgrade.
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
     * Insert a new tab and set its generated id
     */
    public Tab createTheme(Tab tab) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_UID, tab.getUid());
        values.put(KEY_THEME_TITLE, tab.getTitle());
        values.put(KEY_THEME_URL, tab.getUrl());
        // Only the creation time is stamped here; the page columns and update_date stay NULL.
        values.put(KEY_CREATED_AT, getDateTime());
 
        // insert row
        long theme_id = db.insert(TABLE_THEMES, null, values);
        // insert returns the new row id, or -1 if the insert fails, and that value is set on the
        // tab as it comes.
        tab.setId(theme_id);
        
        return tab;
    }
    
    public Tab getTheme(long theme_id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES + " WHERE "
                + KEY_ID + " = " + theme_id;
     
        Cursor c = db.rawQuery(selectQuery, null);
        Tab tab = new Tab();
     
        if (c != null) {
            // The result of moveToFirst is not checked; with no matching row the first getInt
            // throws CursorIndexOutOfBoundsException, which the catch below turns into a log line.
            c.moveToFirst();
            try {
                tab.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                tab.setTitle((c.getString(c.getColumnIndex(KEY_THEME_TITLE))));
                tab.setUrl((c.getString(c.getColumnIndex(KEY_THEME_URL))));
                tab.setPageCount(c.getInt(c.getColumnIndex(KEY_THEME_PAGE_COUNT)));
                tab.setNumberOfPage(c.getInt(c.getColumnIndex(KEY_THEME_NUMBER_PAGE)));
                // uid and update_date are not read back, here or in getAllThemes, so the Tab
                // carries only the fields set above.
                tab.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                
            } catch (NullPointerException | CursorIndexOutOfBoundsException e) {
            	// An id with no row leaves the Tab empty.
            	Log.e(LOG_TAG, "There was an error while fetching tab with id[" + theme_id +"]");
            }
     
            c.close();
        }
     
        return tab;
    }
    
    /**
     * Writes title, url and both page values to the row with tab's id, leaving uid and dates as
     * they were, then returns a fresh read through getTheme so the caller sees what the database
     * now holds.
     */
    public Tab updateTheme(Tab tab) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_THEME_TITLE, tab.getTitle());
        values.put(KEY_THEME_URL, tab.getUrl());
        values.put(KEY_THEME_NUMBER_PAGE, tab.getNumberOfPage());
        values.put(KEY_THEME_PAGE_COUNT, tab.getPageCount());
 
        // updating row
        db.update(TABLE_THEMES, values, KEY_ID + " = ?",
                new String[] { String.valueOf(tab.getId()) });
        
        // return updated tab
        return getTheme(tab.getId());
    }
    
    /*
     * Retrieve all tabs from database
     */
    public List<Tab> getAllThemes() {
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES;
     
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);
        List<Tab> tabs = new ArrayList<>();
        Tab tab;
     
        if (c != null) {
        	// moveToFirst is false on an empty table, which skips the loop and returns an empty
        	// list.
        	if (c.moveToFirst()) {
	            do {
	            	tab = new Tab();
	                tab.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	                tab.setTitle((c.getString(c.getColumnIndex(KEY_THEME_TITLE))));
	                tab.setUrl((c.getString(c.getColumnIndex(KEY_THEME_URL))));
	                tab.setPageCount(c.getInt(c.getColumnIndex(KEY_THEME_PAGE_COUNT)));
	                tab.setNumberOfPage(c.getInt(c.getColumnIndex(KEY_THEME_NUMBER_PAGE)));
	                tab.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
	         
	                // adding to tab list
	                tabs.add(tab);
	            } while (c.moveToNext());
        	}
            c.close();
        }
     
        return tabs;
    }
    
    /**
     * Counts by loading every theme row and asking the cursor for its size, so it matches
     * getAllThemes().size() at that moment.
     */
    public int getThemeCount() {
        String selectQuery = "SELECT  * FROM " + TABLE_THEMES;
     
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);
        int count = 0;
        
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        
        return count;
    }
    
    public Category createCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());
        // Like themes, the creation time comes from getDateTime rather than from the object.
        values.put(KEY_CREATED_AT, getDateTime());
 
        // insert row
        long category_id = db.insert(TABLE_CATEGORIES, null, values);
        category.setId(category_id);
        
        return category;
    }
    
    /**
     * True when at least one category row carries this uid; it decides the branch in
     * createCategoryIfNotExists.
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
        
        return (count > 0);
    }
    
    /**
     * Finds rows by uid rather than id, so every row sharing that uid gets the new title; the
     * result is re-read through getCategoryByUid.
     */
    public Category updateCategory(Category category) {
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        // uid is written as well, but since the row is matched on that same uid its value stays
        // the same.
        values.put(KEY_UID, category.getUid());
        values.put(KEY_CATEGORY_TITLE, category.getTitle());
 
        // updating row
        db.update(TABLE_CATEGORIES, values, KEY_UID + " = ?",
                new String[] { String.valueOf(category.getUid()) });
        return getCategoryByUid(category.getUid());
    }
    
    /**
     * Example: with no row of uid 5, the category is inserted and returned with its new id; a
     * second call with uid 5 and a new title updates that row in place and returns it read back,
     * so the id stays the same.
     */
    public Category createCategoryIfNotExists(Category category) {
    	Category tmpCategory;
		if (!categoryExists(category.getUid())) {
			tmpCategory = createCategory(category);
		} else {
			tmpCategory = updateCategory(category);
		}
		
    	return tmpCategory;
    }
    
    public Category getCategory(long category_id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_ID + " = " + category_id;
     
        Cursor c = db.rawQuery(selectQuery, null);
        Category category = new Category();
     
        if (c != null) {
            c.moveToFirst();
            // The count check guards the reads: with no row, the returned Category is left as new
            // Category() made it instead of throwing.
            if (c.getCount() > 0) {
	            category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	            category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
	            category.setTitle((c.getString(c.getColumnIndex(KEY_CATEGORY_TITLE))));
            }
            
            c.close();
        }
        
        return category;
    }
    
    public Category getCategoryByUid(long uid) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = "SELECT  * FROM " + TABLE_CATEGORIES + " WHERE "
                + KEY_UID + " = " + uid;
     
        Cursor c = db.rawQuery(selectQuery, null);
        Category category = new Category();
     
        if (c != null) {
        	if (c.moveToFirst()) {
        		// moveToFirst has already returned true, so the count here is at least one; when
        		// several rows share the uid only the first one the query yields is read.
        		if (c.getCount() > 0) {
	        		category.setId(c.getInt(c.getColumnIndex(KEY_ID)));
		            category.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
		            category.setTitle((c.getString(c.getColumnIndex(KEY_CATEGORY_TITLE))));
        		}
        	}
            
            c.close();
        }
        
        return category;
    }
    
    public Post createPost(Post post) {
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
        // Unlike themes and categories, both dates come from the post itself. A NULL update_date
        // sorts last in the DESC lists, and the one-argument clearPostsByTheme never removes it
        // because date(NULL) compares as NULL.
        values.put(KEY_UPDATED_AT, post.getUpdateAt());
        

        // insert row
        long post_id = db.insert(TABLE_POSTS, null, values);
        // The returned post is the same object passed in, now carrying the row id.
        post.setId(post_id);
        
        return post;
    }
    
    /**
     * Matches uid across all themes, so a post stored under any theme counts as existing;
     * postExistsInTheme narrows the test to one theme.
     */
    public boolean postExists(long uid) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = 
        		"SELECT  * " +
				"FROM " + TABLE_POSTS + " " +
				"WHERE " + KEY_UID + " = " + uid;
     
        Cursor c = db.rawQuery(selectQuery, null);
        int count = 0;
     
        if (c != null) {
            count = c.getCount();
            c.close();
        }
        
        return  count > 0;
    }
    
    /**
     * Both conditions must hold: a post of uid 42 stored only under theme 3 gives true for (3, 42)
     * and false for (7, 42).
     */
    public boolean postExistsInTheme(long theme_id, long post_uid) {
            SQLiteDatabase db = this.getReadableDatabase();
         
            String selectQuery = 
                    "SELECT  * " +
                    "FROM " + TABLE_POSTS + " " +
                    "WHERE " + KEY_UID + " = " + post_uid + " " +
                    "AND " + KEY_POST_THEME_ID + " = " + theme_id;
         
            Cursor c = db.rawQuery(selectQuery, null);
            int count = 0;
         
            if (c != null) {
                count = c.getCount();
                c.close();
            }
            
            return  count > 0;
        }
    
    /**
     * The row is found by post.getId(), so the post must already carry a local row id. Every
     * column is rewritten from post, uid and both dates included, so it should be a fully filled
     * post such as one read by getPostByUid.
     */
    public Post updatePost(Post post) {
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
 
        // updating row
        db.update(TABLE_POSTS, values, KEY_ID + " = ?", new String[] {String.valueOf(post.getId())});
        
        // The post is re-read by uid rather than by the id used in the update.
        return getPostByUid(post.getUid());
    }
    
    /**
     * For a uid not yet stored the argument is inserted and returned. For a known uid the stored
     * post is reloaded, only its theme id is replaced from the argument, and that is written back;
     * the argument's other fields are not saved, and the returned object is the reloaded post.
     */
    public Post createPostIfNotExists(Post post) {
    	Post tmpPost;
    	if (!postExists(post.getUid())){
    		tmpPost = createPost(post);
    	} else {
            tmpPost = getPostByUid(post.getUid());
            // Example: a post saved under theme 3 and fetched again under theme 7 moves to theme 7
            // and keeps its stored title and library flag.
            tmpPost.setThemeId(post.getThemeId());
    		updatePost(tmpPost);
    	}
	    	
		return tmpPost;
    }
    
    /**
     * Returns null only when the cursor itself is null; an unknown uid gives a Post left as new
     * Post() made it.
     */
    public Post getPostByUid(long uid) {
    	SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_UID + " = " + uid;
     
        Cursor c = db.rawQuery(selectQuery, null);
        Post post = null;
     
        if (c != null) {
        	post = new Post();
        	if (c.moveToFirst()) {
	            post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	            post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
	            post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
	            post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
	            post.setTitle((c.getString(c.getColumnIndex(KEY_POST_TITLE))));
	            post.setAuthor((c.getString(c.getColumnIndex(KEY_POST_AUTHOR))));
	            post.setThumbnail((c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL))));
	            post.setUrl((c.getString(c.getColumnIndex(KEY_POST_URL))));
	            post.setContent((c.getString(c.getColumnIndex(KEY_POST_CONTENT))));
	            post.setFromLib((c.getString(c.getColumnIndex(KEY_POST_LIBRARY))));
	            post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
	            post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
        	}
            
            c.close();
        }
        
        return post;
    }
    
    /**
     * Reads one post by its local row id, the same key deletePost and updatePost match on.
     */
    public Post getPost(long post_id) {
        SQLiteDatabase db = this.getReadableDatabase();
     
        String selectQuery = "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                + KEY_ID + " = " + post_id;
     
        Cursor c = db.rawQuery(selectQuery, null);
        Post post = new Post();
     
        if (c != null) {
            // An id with no row leaves the Post empty.
            if (c.moveToFirst()) {
                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle((c.getString(c.getColumnIndex(KEY_POST_TITLE))));
                post.setAuthor((c.getString(c.getColumnIndex(KEY_POST_AUTHOR))));
                post.setThumbnail((c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL))));
                post.setUrl((c.getString(c.getColumnIndex(KEY_POST_URL))));
                post.setContent((c.getString(c.getColumnIndex(KEY_POST_CONTENT))));
                post.setFromLib((c.getString(c.getColumnIndex(KEY_POST_LIBRARY))));
                post.setCreateAt(c.getString(c.getColumnIndex(KEY_CREATED_AT)));
                post.setUpdateAt(c.getString(c.getColumnIndex(KEY_UPDATED_AT)));
            }
            c.close();
        }
        
        return post;
    }
    
    public ArrayList<Post> getAllPostsByTheme(long theme_id, int start, int count) {
        ArrayList<Post> posts = new ArrayList<>();
        // In SQLite "LIMIT start,count" skips start rows and then returns at most count rows.
        // For example, start 20 and count 10 give the 21st to 30th newest posts. The join keeps
        // only posts whose theme row still exists, and only the posts' columns are selected.
        String selectQuery = 
        		"SELECT  po.* FROM " + TABLE_THEMES + " th, " + TABLE_POSTS + " po " +
        		" WHERE th." + KEY_ID + " = " + theme_id + " " +
        		"AND po." + KEY_POST_THEME_ID + " = th." + KEY_ID + " " +
        		" ORDER BY " + KEY_UPDATED_AT + " DESC LIMIT " + start + "," + count;
  
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);

        // A start past the last post makes moveToFirst false, so the list comes back empty.
        if (c.moveToFirst()) {
            do {
            	Post post = new Post();
	            post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
	            post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
	            post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
	            post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
	            post.setTitle((c.getString(c.getColumnIndex(KEY_POST_TITLE))));
	            post.setAuthor((c.getString(c.getColumnIndex(KEY_POST_AUTHOR))));
	            post.setThumbnail((c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL))));
	            post.setUrl((c.getString(c.getColumnIndex(KEY_POST_URL))));
	            post.setContent((c.getString(c.getColumnIndex(KEY_POST_CONTENT))));
	            post.setFromLib((c.getString(c.getColumnIndex(KEY_POST_LIBRARY))));
	            post.setCreateAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
	            post.setUpdateAt((c.getString(c.getColumnIndex(KEY_UPDATED_AT))));
	         
	            posts.add(post);
            } while (c.moveToNext());
        }
        c.close();
     
        return posts;
    }
    
    /**
     * Uses the same join as getAllPostsByTheme without LIMIT, so it gives the total that paging
     * runs through; for example 25 posts read 10 at a time need start values 0, 10 and 20.
     */
    public int getThemePostsCount(long theme_id) {
        String selectQuery = 
        		"SELECT  * FROM " + TABLE_THEMES + " th, " + TABLE_POSTS + " po " +
        		" WHERE th." + KEY_ID + " = " + theme_id + " " +
        		"AND po." + KEY_POST_THEME_ID + " = th." + KEY_ID;
  
        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);
        int count = 0;
        
        if (c != null) {
        	count = c.getCount();
        	c.close();
        }
     
        return count;
    }

    /**
     * Deletes only this theme's non-library posts whose update date is at least seven days before
     * today. date() keeps just the day and date('now') is UTC, so a post from seven days ago goes
     * at any hour while one from six days ago stays; a NULL or unparseable update_date yields NULL
     * and is kept.
     */
    public void clearPostsByTheme(long theme_id) {
    	SQLiteDatabase db = this.getWritableDatabase();
    	String deleteQuery = "DELETE FROM " + TABLE_POSTS
    			+ " WHERE " + KEY_POST_THEME_ID + " = " + theme_id
                + " AND "+KEY_POST_LIBRARY +"='no'"
    			+ " AND date("+KEY_UPDATED_AT+")<= date('now','-7 day')";
    	db.execSQL(deleteQuery);
    }

    /**
     * Deletes every post of the theme whose library flag is 'no', whatever its update date, unlike
     * the one-argument form.
     */
    public void clearPostsByTheme(long theme_id, boolean all) {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_POST_THEME_ID + " = " + theme_id
                + " AND "+KEY_POST_LIBRARY +"='no'";
        db.execSQL(deleteQuery);
    }
    
    /**
     * Formats the current local time as yyyy-MM-dd HH:mm:ss, a text form SQLite date functions can
     * parse; a new formatter is built per call since SimpleDateFormat instances are not safe to
     * share across threads.
     */
    private String getDateTime() { 
    	SimpleDateFormat dateFormat = new SimpleDateFormat(
    			"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    	Date date = new Date();
    	return dateFormat.format(date); 
    }
    
    /**
     * Closes the shared handle; a later getReadableDatabase or getWritableDatabase call on the
     * same helper opens it again.
     */
    public void closeDB() {
        SQLiteDatabase db = this.getReadableDatabase();
        if (db != null && db.isOpen())
            db.close();
    }

    /**
     * Returns library posts from every theme, search results included, newest update first and
     * without paging.
     */
    public ArrayList<Post> getLibraryPosts() {
        ArrayList<Post> posts = new ArrayList<>();
        String selectQuery =
                "SELECT  * FROM " + TABLE_POSTS + " WHERE "
                        + KEY_POST_LIBRARY + "='yes'" + " ORDER BY " + KEY_UPDATED_AT + " DESC"
                      ;

        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Post post = new Post();

                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle((c.getString(c.getColumnIndex(KEY_POST_TITLE))));
                post.setAuthor((c.getString(c.getColumnIndex(KEY_POST_AUTHOR))));
                post.setThumbnail((c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL))));
                post.setUrl((c.getString(c.getColumnIndex(KEY_POST_URL))));
                post.setContent((c.getString(c.getColumnIndex(KEY_POST_CONTENT))));
                post.setFromLib((c.getString(c.getColumnIndex(KEY_POST_LIBRARY))));
                post.setCreateAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
                post.setUpdateAt((c.getString(c.getColumnIndex(KEY_UPDATED_AT))));

                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        return posts;
    }

    /**
     * Theme id 0 marks search results, kept apart from every stored theme; one kept in the library
     * stays out of later results. Rows with a NULL
     * update_date sort last under DESC.
     */
    public List<Post> getSearchPosts() {
        List<Post> posts = new ArrayList<>();
        String selectQuery =
                "SELECT  * FROM " + TABLE_POSTS + " WHERE " + KEY_POST_THEME_ID + "=0 AND " + KEY_POST_LIBRARY + "='no'" + " ORDER BY "+KEY_UPDATED_AT+" DESC";


        Cursor c = this.getReadableDatabase().rawQuery(selectQuery, null);

        if (c.moveToFirst()) {
            do {
                Post post = new Post();

                post.setId(c.getInt(c.getColumnIndex(KEY_ID)));
                post.setUid(c.getInt(c.getColumnIndex(KEY_UID)));
                post.setThemeId(c.getInt(c.getColumnIndex(KEY_POST_THEME_ID)));
                post.setCategoryId(c.getInt(c.getColumnIndex(KEY_POST_CATEGORY_ID)));
                post.setTitle((c.getString(c.getColumnIndex(KEY_POST_TITLE))));
                post.setAuthor((c.getString(c.getColumnIndex(KEY_POST_AUTHOR))));
                post.setThumbnail((c.getString(c.getColumnIndex(KEY_POST_THUMBNAIL))));
                post.setUrl((c.getString(c.getColumnIndex(KEY_POST_URL))));
                post.setContent((c.getString(c.getColumnIndex(KEY_POST_CONTENT))));
                post.setFromLib((c.getString(c.getColumnIndex(KEY_POST_LIBRARY))));
                post.setCreateAt((c.getString(c.getColumnIndex(KEY_CREATED_AT))));
                post.setUpdateAt((c.getString(c.getColumnIndex(KEY_UPDATED_AT))));

                posts.add(post);
            } while (c.moveToNext());
        }
        c.close();

        return posts;
    }

    /**
     * @param id onPostTable
     * */
    public void deletePost(long id){
            // Removes one row by local id whatever its library flag, so it also takes a post out
            // of the library.
            SQLiteDatabase db = this.getWritableDatabase();
            String deleteQuery = "DELETE FROM " + TABLE_POSTS
                    + " WHERE " + KEY_ID + " = " + id;
            db.execSQL(deleteQuery);
        }


    /**
     * Deletes every search-result row with theme id 0, except rows flagged for the library.
     */
    public void clearSearchPosts(){
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_POSTS
                + " WHERE " + KEY_POST_THEME_ID + " = 0 AND " + KEY_POST_LIBRARY + "='no'";
        db.execSQL(deleteQuery);
    }


    /**
     * Empties the posts table, library posts included.
     */
    public void clearPosts(){
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_POSTS;
        db.execSQL(deleteQuery);
    }

    /**
     * Removes every theme and then every post, so library posts are lost as well.
     */
    public void clearTabs() {
        SQLiteDatabase db = this.getWritableDatabase();
        String deleteQuery = "DELETE FROM " + TABLE_THEMES;
        db.execSQL(deleteQuery);
        clearPosts();
    }
}
