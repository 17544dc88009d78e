package com.zenlanix.buzz.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zenlanix.buzz.fragments.TabFragment;
import com.zenlanix.buzz.models.Tab;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is an adapter for the ViewPager, creating one TabFragment per tab.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {
    
    /**
     * Replaced by the list passed to the constructor; this initial empty list is never read.
     */
    private List<Tab>           tabs   = new ArrayList<Tab>();
    
    /**
     * This constructor initilized a list of Themes which represents the number of tabs in the ViewPager
     * 
     * @param fm
     * @param tabs
     */
    public TabPagerAdapter(FragmentManager fm, List<Tab> tabs) {
        super(fm);
        // Keeps the caller's list itself, so getCount and getItem see later changes to it.
        this.tabs = tabs;
    }
    
    /**
     * This function creates a TabFragment with passed parameters and return it.
     * 
     * @param position
     */
    @Override
    public Fragment getItem(int position) {
        Tab tab = this.tabs.get(position);
        Fragment fragment = new TabFragment();
        Bundle args = new Bundle();
        args.putSerializable("tab", tab);
        // Stored as a long under "tab_position" even though position is an int.
        args.putLong("tab_position", position);
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        // Upper-cased with the default locale.
        return tabs.get(position).getTitle().toUpperCase();
    }
    
    @Override
    public int getCount() {
        return this.tabs.size();
    }
    
}
