/*
 * Shows the posts stored in the local database as a grid, where tapping a post opens it in the
 * reader and a long press offers to delete it. A presentation panel sits above the grid and is
 * hidden once the user has dismissed it. onCreateView loads listPosts from DatabaseHelper, sorts
 * it and gives it to PostAdapter. The click handlers look up listPosts by the position reported
 * for the touched item. The summary button slides the panel away and stores the library state
 * "installed" in App; the next onCreateView uses that state to hide the panel straight away.
 */
package com.zenlanix.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;

import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.adapters.PostAdapter;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.RecyclerItemClickListener;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.readers.LibraryPostReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Replaced by the database result on each onCreateView, so the initial empty list only matters
     * before the view exists.
     */
    private List<Post> listPosts  = new ArrayList<>();
    private PostAdapter adapter ;
    /**
     * Root of the current view, read by the summary button's click handler; it is null after
     * onDestroyView.
     */
    private View view;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,final Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_fragment, container, false);
        view = v;
        // Reloaded each time the view is created, so posts saved since the last visit appear.
        listPosts = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getLibraryPosts();
        View presView = v.findViewById(R.id.library_presentation);
        // The panel is hidden only when both conditions hold: with zero posts it stays visible
        // even after it was dismissed.
        if (App.getInstance().getLibraryState().equals("installed") && listPosts.size() > 0) {
            presView.setVisibility(View.GONE);
        }
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.library_items);
        recyclerView.setHasFixedSize(true);
        // The span count of 1 is only a placeholder and is replaced on the next line by the value
        // Utils derives from the screen rotation.
        GridLayoutManager layoutManager = new GridLayoutManager(App.getInstance(), 1);
        layoutManager.setSpanCount(Utils.getGridSpanByRotation());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(getActivity(),LibraryPostReader.class);
                        // The whole list goes with the clicked position, so the reader can start
                        // at that post and move through the rest; the cast succeeds only if the
                        // list object is an ArrayList at runtime.
                        intent.putExtra("posts",(ArrayList<Post>) listPosts);
                        intent.putExtra("position",position);
                        startActivity(intent);

                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        // The database id deletes the row, and the position removes the item from
                        // the adapter.
                        Post post = listPosts.get(position);
                        askDelete(position,post.getId());
                    }
                })
        );

        // Sorted before the adapter is built, so the positions in the click handlers match the
        // order shown, as defined by Post's compareTo.
        if(listPosts.size() > 0 )
            Collections.sort(listPosts);
        adapter =  new PostAdapter(listPosts,R.layout.library_posts_list_item);
        recyclerView.setAdapter(adapter);

        Button btn = (Button) v.findViewById(R.id.library_summary_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up through the saved root view, because the v parameter here is the
                // button itself.
                final View layout = view.findViewById(R.id.library_presentation);
                // Moves the panel from its place up by its own height, so it ends fully out of
                // view; for example, a 300 px panel ends at a y offset of -300.
                TranslateAnimation animate = new TranslateAnimation(
                        0,
                        0,
                        0,
                        -layout.getHeight()
                );
                animate.setDuration(800);
                // Holds the panel at its end offset until onAnimationEnd sets it to GONE, so it
                // does not jump back in between.
                animate.setFillAfter(true);
                animate. setAnimationListener(new android.view.animation.Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layout.setVisibility(View.GONE);
                        App.getInstance().setLibraryState("installed");
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                layout.startAnimation(animate);
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Asks for confirmation. Only the positive button deletes the post from the database and then
     * removes it from the adapter at the position captured when the dialog opened.
     */
    public void askDelete(final int position,final long id) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        DatabaseHelper.getInstance(getActivity()).deletePost(id);
                        adapter.removeItem(position);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Voulez vous vraiment supprimer cet article?").setPositiveButton("Oui", dialogClickListener)
                .setNegativeButton("Non", dialogClickListener).show();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the reference so the fragment does not hold the destroyed view hierarchy.
        view = null;
    }

}
