/*
 * Static helpers built on the App instance: network state, toasts, screen orientation, date
 * parsing and formatting with one fixed pattern in Locale.US, French relative-time text built on
 * that parsing, and the full-size address of a thumbnail. Only getScreenWidth needs an instance,
 * made with the Activity whose display it measures.
 */
package com.zenlanix.jongoma.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.zenlanix.jongoma.App;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers: connectivity, dates in the "yyyy-MM-dd HH:mm:ss" form the server and the
 * database use, toasts and screen sizes.
 */
public class Utils {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private final Activity activity;

    public Utils(Activity activity) {
        this.activity = activity;
    }

    public static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) App.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network there is no NetworkInfo, which counts as offline.
        return info != null && info.isConnected();
    }

    public static String dateToStr(Date date) {
        // A new formatter on each call, because SimpleDateFormat keeps state and is not
        // thread-safe; Locale.US keeps the digits and separators fixed whatever the device locale.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    /**
     * An empty or unreadable text gives the epoch, so it counts as long ago.
     */
    public static Date strToDate(String text) {
        try {
            // Text that does not start with the full pattern throws ParseException and falls to
            // the epoch.
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }

    /**
     * How long ago the date was, in French: "il y a 5 minutes", "il y a 2 jours".
     */
    public static String sinceDate(String text) {
        // E.g. a date 3 hours 20 minutes ago gives 12000 seconds; the loop steps down to 3600, the
        // first size not above it, so n = 3 and the result is "il y a 3 heures".
        long seconds = (new Date().getTime() - strToDate(text).getTime()) / 1000;
        if (seconds < 60) {
            return "à l'instant";
        }
        // Seconds in a minute, an hour, a day, a 30-day month and a 365-day year, in the same
        // order as units.
        long[] sizes = {60, 3600, 86400, 2592000, 31536000};
        String[] units = {"minute", "heure", "jour", "mois", "an"};
        int i = sizes.length - 1;
        // seconds is at least 60 here and sizes[0] is 60, so the loop stops at index 0 at the
        // latest.
        while (seconds < sizes[i]) {
            i--;
        }
        long n = seconds / sizes[i];
        // Adds an s above one, except for "mois", which already ends in s.
        String unit = units[i] + (n > 1 && !units[i].endsWith("s") ? "s" : "");
        return "il y a " + n + " " + unit;
    }

    public static void toaster(String message, int length) {
        // Uses the application context, so no activity is needed, but it must run on a thread with
        // a Looper, normally the main thread.
        Toast.makeText(App.getInstance(), message, length).show();
    }

    public static String utf8_decode(String text) {
        try {
            return new String(text.getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /**
     * One column in portrait, two in landscape.
     */
    public static int getGridSpanByRotation() {
        return App.getInstance().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

    public int getScreenWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        // Width in pixels of the activity's default display in its current orientation.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The full-size address of a gallery thumbnail: its file name without the last "-..." size
     * suffix, with the same extension, e.g. "a/photo-150x150.png" gives "a/photo.png". A file
     * name with no '-' is already the full image.
     */
    public static String fullImageUrl(String thumbnail) {
        int dash = thumbnail.lastIndexOf('-');
        // The dash counts only after the last '/', so "my-dir/photo.png" comes back unchanged; the
        // extension is taken from the last '.'.
        return dash > thumbnail.lastIndexOf('/') ? thumbnail.substring(0, dash) + thumbnail.substring(thumbnail.lastIndexOf('.')) : thumbnail;
    }
}
