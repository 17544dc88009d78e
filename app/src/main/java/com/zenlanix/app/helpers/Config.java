/*
 * Holds fixed values shared across the app: the drawer entries and the web endpoints built from
 * one base address.
 */
package com.zenlanix.app.helpers;

import com.zenlanix.app.R;

/**
 * Application configuration
 */


public class Config {
    public final static String[] drawerNavTitles = new String[]{
            "Acceuil",
            "Bibliothèque",
            "A propos",
            "Autres applications Mediapress"
    };

    /**
     * Four icons in the same order as the four titles above.
     */
    public final static int[] drawerNavIcons = new int[]{
            R.mipmap.ic_selection,
            R.mipmap.ic_library,
            R.mipmap.ic_about,
            R.mipmap.ic_android
    };


    public final static String APP_WEB_URL = "http://mediapress.example/sport/";
    public final static String THEMES_PROVIDER = "http://mediapress.example/apis/sport/android/";
    /**
     * Ends with an empty search parameter, for a search term to follow.
     */
    public final static String SEARCH_RESOURCE = APP_WEB_URL + "?json=get_search_results&search=";
}
