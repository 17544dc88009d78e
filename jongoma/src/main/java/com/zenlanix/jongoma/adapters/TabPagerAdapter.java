/*
 * Feeds a ViewPager with one TabFragment per Tab, creating a new fragment each time the pager asks
 * and passing the tab and its position in the fragment's arguments. FragmentStatePagerAdapter
 * saves and restores fragment state as pages are destroyed and recreated.
 */
package com.zenlanix.jongoma.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.jongoma.fragments.TabFragment;
import com.zenlanix.jongoma.models.Tab;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private List<Tab> tabs = new ArrayList<Tab>();

    public TabPagerAdapter(FragmentManager fm, List<Tab> tabs) {
        super(fm);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        Tab tab = tabs.get(position);

        TabFragment tabFragment = new TabFragment();

        Bundle bundle = new Bundle();
        // putSerializable requires Tab to be Serializable; the position is stored as a long under
        // "tab_position".
        bundle.putSerializable("tab", tab);
        bundle.putLong("tab_position", position);

        tabFragment.setArguments(bundle);

        return tabFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are upper-cased using the device's default locale.
        return tabs.get(position).getTitle().toUpperCase();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
