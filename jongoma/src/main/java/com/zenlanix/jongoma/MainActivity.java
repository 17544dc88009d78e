/*
 * Builds the start screen: the toolbar as action bar, a drawer list whose header shows the first
 * e-mail-like account, and a content frame holding the home or library fragment. Taps on drawer
 * rows go through selectItem, which highlights the row, performs its action and closes the drawer.
 * The toolbar's search item opens SearchActivity.
 */
package com.zenlanix.jongoma;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenlanix.jongoma.activities.SearchActivity;
import com.zenlanix.jongoma.adapters.DrawerAdapter;
import com.zenlanix.jongoma.fragments.LibraryFragment;
import com.zenlanix.jongoma.fragments.MainFragment;
import com.zenlanix.jongoma.helpers.Config;
import com.zenlanix.jongoma.helpers.RecyclerItemClickListener;

/**
 * The start: a toolbar with the search action, the navigation drawer and the home screen.
 */
public class MainActivity extends ActionBarActivity {

    private DrawerLayout drawerLayout;
    private DrawerAdapter drawerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        RecyclerView drawerList = (RecyclerView) findViewById(R.id.drawer_list);
        drawerList.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the titles, icons and account e-mail; the e-mail is read once, at
        // creation.
        drawerAdapter = new DrawerAdapter(Config.drawerNavTitles, Config.drawerNavIcons, accountEmail());
        drawerList.setAdapter(drawerAdapter);
        // Touches on rows become adapter positions passed to selectItem; long presses do nothing.
        drawerList.addOnItemTouchListener(new RecyclerItemClickListener(this, drawerList, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                selectItem(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        // syncState after adding the listener makes the toolbar icon match the drawer's current
        // state.
        toggle.syncState();

        // Only on a first creation; after recreation the fragment manager restores the shown
        // fragment, and replacing it would lose its state.
        if (savedInstanceState == null) {
            show(new MainFragment());
        }
    }

    private String accountEmail() {
        // The first account whose name contains "@" is taken; with none, the header gets an empty
        // string.
        for (Account account : AccountManager.get(this).getAccounts()) {
            if (account.name.contains("@")) {
                return account.name;
            }
        }
        return "";
    }

    /**
     * position is the drawer's adapter position: 0 is the header, then one per title of Config.
     */
    private void selectItem(int position) {
        // Tapping the header does nothing and leaves the highlight and the drawer as they are.
        if (position < 1) {
            return;
        }
        drawerAdapter.setSelected(position);
        // The whole list is redrawn so the old row loses the highlight and the new one gains it.
        drawerAdapter.notifyDataSetChanged();
        // A position past 4 is still highlighted and closes the drawer, but does nothing else.
        if (position == 1) {
            show(new MainFragment());
        } else if (position == 2) {
            show(new LibraryFragment());
        } else if (position == 3) {
            showAbout();
        } else if (position == 4) {
            // the store's page of the publisher
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example")));
        }
        drawerLayout.closeDrawers();
    }

    private void show(Fragment fragment) {
        // replace removes whatever is in the content frame, so one screen fragment shows at a
        // time; commit applies the change later, not at once.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private void showAbout() {
        String version = "";
        try {
            // If the package can't be found, the message reads "Version " with nothing after it.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version to show
        }
        new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Version " + version)
                .setPositiveButton("OK", null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item goes to the superclass.
        if (item.getItemId() == R.id.action_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
