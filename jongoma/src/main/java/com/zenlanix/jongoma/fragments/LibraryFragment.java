/*
 * Shows the posts saved in the local database as a grid, above an introduction panel that the user
 * can slide away. The list is loaded and sorted before the adapter is built. A tap hands the whole
 * list and the tapped index to the reader activity, and a long press asks for confirmation before
 * deleting. Dismissing the panel records the "installed" library state, which is read again on the
 * next view creation.
 */
package com.zenlanix.jongoma.fragments;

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

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.adapters.PostAdapter;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.RecyclerItemClickListener;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.models.Post;
import com.zenlanix.jongoma.readers.LibraryPostReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Holds the same sorted order the adapter displays, so that click positions index into it
     * correctly.
     */
    private List<Post> listPosts = new ArrayList<>();
    private PostAdapter adapter;
    private View view;

    public LibraryFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View v = inflater.inflate(
                R.layout.library_fragment, container, false);
        view = v;
        // Replaces the empty initial list each time the view is created, so the grid reflects the
        // current database contents.
        listPosts = DatabaseHelper.getInstance(App.getInstance().getApplicationContext()).getLibraryPosts();

        /* Library presentation section  */
        final View presView = v.findViewById(R.id.library_presentation);
        // The panel stays visible on a first visit, or when the library is empty even after it was
        // dismissed. It is hidden only when both conditions hold.
        if(App.getInstance().getLibraryState().equals("installed") && listPosts.size() > 0 ){
            presView.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.library_items);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager layoutManager = new GridLayoutManager(App.getInstance(), 1);
        // The span count of 1 given to the constructor is overridden at once by a count that
        // depends on the current screen rotation.
        layoutManager.setSpanCount(Utils.getGridSpanByRotation());
        recyclerView.setLayoutManager(layoutManager);

        // The listener reads listPosts when a click happens, not when it is registered, so it sees
        // the list after the sort below.
        recyclerView.addOnItemTouchListener( new RecyclerItemClickListener(getActivity(),
                recyclerView , new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                Intent intent = new Intent(getActivity(), LibraryPostReader.class);
                intent.putExtra("posts", (ArrayList<Post>) listPosts);
                intent.putExtra("position", position);
                startActivity(intent);
            }

            @Override public void onItemLongClick(View view, int position) {
                Post post = listPosts.get(position);
                askDelete(position, post.getId());
            }
        }));

        // Sorts in place, which requires Post to be Comparable. This must happen before the
        // adapter is built so that adapter positions match listPosts indices.
        if(listPosts.size() > 0){
            Collections.sort(listPosts);
        }

        adapter = new PostAdapter (listPosts, R.layout.library_posts_list_item);
        recyclerView.setAdapter(adapter);

        Button btn = (Button)v.findViewById(R.id.library_summary_button);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final View layout = view.findViewById(R.id.library_presentation);

                // Slides the panel upward by its own measured height. For example, a 300 px tall
                // panel moves from y 0 to y -300 over 800 ms.
                final TranslateAnimation animate = new TranslateAnimation(0,0,0,-layout.getHeight());
                animate.setDuration(800);
                // Keeps the panel at its end position until the listener below hides it, so it
                // does not jump back.
                animate.setFillAfter(true);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Removing the panel from layout frees its space for the grid. Saving the
                        // state keeps the panel hidden on later visits while posts exist.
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
     * position is the adapter index to remove from the grid, and id is the database key of the
     * post to delete.
     */
    public void askDelete(final int position, final long id){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        DatabaseHelper.getInstance(getActivity()).deletePost(id);
                        // The database row is deleted first, then the row is removed from the
                        // grid. Choosing "Non" leaves both untouched.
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
        // Drops the reference to the destroyed view hierarchy. onCreateView sets it again when the
        // view is recreated.
        view = null;
    }


}
