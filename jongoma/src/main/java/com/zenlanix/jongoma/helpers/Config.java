/*
 * Fixed values shared across the app: base addresses for the theme feed, search and website, and
 * the labels and icons of the navigation drawer.
 */
package com.zenlanix.jongoma.helpers;

import com.zenlanix.jongoma.R;

public class Config {

    public static final String THEMES_PROVIDER = "http://provider.example/apis/app/android/";
    public static final String SEARCH_RESOURCE = "http://app.example?json=get_search_results&search=";
    public static final String APP_WEB_URL = "http://app.example";

    /**
     * Titles and drawerNavIcons pair by index, so both arrays must keep the same order and the
     * same length of four.
     */
    public static final String[] drawerNavTitles = {"Acceuil", "Bibliothèque", "A propos", "Autres applications Example"};
    public static final int[] drawerNavIcons = {R.mipmap.ic_selection, R.mipmap.ic_library, R.mipmap.ic_about, R.mipmap.ic_android};
}
