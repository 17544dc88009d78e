/*
 * Supplies a ViewPager with one TabFragment per Tab, each built new in getItem with its Tab and
 * position as arguments, and titles each page with its tab's title in upper case.
 */
package com.zenlanix.app.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.app.fragments.TabFragment;
import com.zenlanix.app.models.Tab;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private List<Tab> tabs = new ArrayList<Tab>();

    public TabPagerAdapter(FragmentManager fragmentManager, List<Tab> tabs) {
        super(fragmentManager);
        this.tabs = tabs;
    }

    @Override
    public Fragment getItem(int position) {
        Tab tab = tabs.get(position);
        Fragment fragment = new TabFragment();
        Bundle bundle = new Bundle();
        // Tab must be Serializable here, and the position is stored as a long under
        // "tab_position".
        bundle.putSerializable("tab", tab);
        bundle.putLong("tab_position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle().toUpperCase();
    }

    @Override
    public int getCount() {
        return tabs.size();
    }
}
