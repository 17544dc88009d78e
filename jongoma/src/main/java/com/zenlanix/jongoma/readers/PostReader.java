/*
 * A reading screen that pages through posts passed whole in the Intent as a serialized ArrayList,
 * starting at the given index. The toolbar's share item builds an ACTION_SEND text from the page
 * on screen and offers its targets in a popup list driven by ShareActionAdapter; Up closes the
 * screen. onCreate sets posts and pager, which showShareTargets reads later, counting on the
 * pager's current item indexing that same list.
 */
package com.zenlanix.jongoma.readers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.FullPostAdapter;
import com.zenlanix.jongoma.adapters.ShareActionAdapter;
import com.zenlanix.jongoma.models.Post;

import java.util.ArrayList;

/**
 * Reads the posts given as "posts", one page each, starting at "position"; the share action sends
 * the shown post's title and address.
 */
public class PostReader extends ActionBarActivity {

    private ArrayList<Post> posts;
    private ViewPager pager;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden, so the toolbar shows only Up and the menu.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        posts = (ArrayList<Post>) getIntent().getSerializableExtra("posts");
        pager = (ViewPager) findViewById(R.id.reader_pager);
        pager.setAdapter(new FullPostAdapter(this, posts));
        // A missing position opens the first post; it is set after the adapter so the pager has
        // pages to move to.
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reader_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // When share sits in the overflow menu it has no view of its own, so the popup is
            // anchored to the toolbar instead.
            View anchor = findViewById(R.id.action_share);
            showShareTargets(anchor != null ? anchor : findViewById(R.id.toolbar));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showShareTargets(View anchor) {
        Post post = posts.get(pager.getCurrentItem());
        // Html.fromHtml turns markup and entities in the title into plain text for the subject and
        // message.
        String title = Html.fromHtml(post.getTitle()).toString();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        // The message is the plain title and the post address, joined by one space.
        share.putExtra(Intent.EXTRA_TEXT, title + " " + post.getUrl());

        final ShareActionAdapter adapter = new ShareActionAdapter(this);
        adapter.setShareIntent(share);
        final ListPopupWindow popup = new ListPopupWindow(this);
        popup.setAdapter(adapter);
        popup.setAnchorView(anchor);
        // ListPopupWindow does not size itself to its rows, so the width is measured from the
        // adapter's content.
        popup.setContentWidth(adapter.measureContentWidth());
        // Modal, so a touch outside dismisses it and the screen below receives no input.
        popup.setModal(true);
        adapter.setOnMenuListener(new ShareActionAdapter.OnMenuListner() {
            @Override
            public void onSeeAllSelected() {
                // Switches the adapter to its full target list and refreshes the open popup in
                // place.
                adapter.setSeeAll(true);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemSelected() {
                // Dismisses the popup once the adapter reports that a target was chosen.
                popup.dismiss();
            }
        });
        popup.show();
    }
}
