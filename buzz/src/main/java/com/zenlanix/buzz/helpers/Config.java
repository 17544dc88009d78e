/*
 * Holds app-wide constants: the themes provider address and the drawer menu's titles and icons.
 */
package com.zenlanix.buzz.helpers;

import com.zenlanix.buzz.R;

/**
 * drawerNavTitles and drawerNavIcons pair by index, so both arrays must keep the same length and
 * order.
 */
public class Config {
    // themes provider address
    public static final String themesProvider = "http://provider.example/themes";
    // drawer navigation titles
    public static final String[] drawerNavTitles = {"Acceuil", "Bibliothèque", "A propos"};
    // drawer navigation icons
    public static final int[] drawerNavIcons = {
            R.mipmap.ic_selection,
            R.mipmap.ic_library,
            R.mipmap.ic_about,
    };
}
