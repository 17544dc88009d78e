/*
 * Application subclass holding process-wide services. onCreate stores the instance in a static
 * field so getInstance works anywhere afterwards; before onCreate, getInstance returns null. It
 * also sets up the image loader once, and it creates the Volley queue lazily on the first request.
 * Preferences come from the private file named buzz, and one Analytics tracker is cached for each
 * TrackerName.
 */
package com.zenlanix.buzz;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;

/**
 * The application: one Volley request queue, the image loader, the preferences and the Analytics
 * trackers.
 */
public class Buzz extends Application {

    private static final String TAG = "Buzz";
    private static Buzz sInstance;

    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * One tracker per enum value, created on first request inside the synchronized getTracker.
     */
    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mImageLoader = ImageLoader.getInstance();
        mImageLoader.init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Buzz getInstance() {
        return sInstance;
    }

    /**
     * Built on first use from the application context, so the queue never holds on to an activity.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to "Buzz", so every request carries a tag that can later
        // be used to cancel it.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public SharedPreferences getPreferences() {
        // Opened on each call; Android keeps one SharedPreferences object per file name, so
        // repeated calls share the same data.
        return getSharedPreferences("buzz", Context.MODE_PRIVATE);
    }

    public long getLastTab() {
        // Defaults to 0 when no tab has been saved yet.
        return getPreferences().getLong("last_tab", 0);
    }

    public void setLastTab(long position) {
        getPreferences().edit().putLong("last_tab", position).apply();
    }

    public String getLibraryState() {
        // Defaults to an empty string when no state has been saved.
        return getPreferences().getString("library_state", "");
    }

    public void setLibraryState(String state) {
        getPreferences().edit().putString("library_state", state).apply();
    }

    /**
     * The versionCode of the manifest, which is also the database version.
     */
    public int getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to 1 when the package's own info cannot be found.
            return 1;
        }
    }

    /**
     * Synchronized so that two threads asking at once cannot create two trackers for the same
     * name; later calls return the cached one.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            Tracker tracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
            mTrackers.put(trackerId, tracker);
        }
        return mTrackers.get(trackerId);
    }
}
