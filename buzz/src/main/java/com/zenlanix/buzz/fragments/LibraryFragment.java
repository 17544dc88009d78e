/*
 * Loads the saved library posts from the database and shows them, sorted, in a grid whose column
 * count comes from Utils.getGridSpanByRotation. Tapping a post opens LibraryPostReader with the
 * whole list and the tapped position; a long press asks whether to delete that post. A
 * presentation panel sits above the grid until its summary button slides it away and sets the
 * library state to "installed". The click handlers and the adapter all read listPosts by position,
 * so the list must be sorted before the adapter is built.
 */
package com.zenlanix.buzz.fragments;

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

import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.adapters.PostAdapter;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.RecyclerItemClickListener;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.models.Post;
import com.zenlanix.buzz.readers.LibraryPostReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LibraryFragment extends Fragment {

    private List<Post>           listPosts = new ArrayList<Post>();
    private PostAdapter adapter;
    private View view;

    public LibraryFragment() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.library_fragment, container, false);
        this.view = v;
        listPosts = DatabaseHelper.getInstance(Buzz.getInstance().getApplicationContext()).getLibraryPosts();
        
        View presView = v.findViewById(R.id.library_presentation);
        // The panel is hidden only when both hold: it was dismissed once (state "installed", set
        // in onAnimationEnd below) and the library has at least one post, so an empty library
        // always shows it.
        if(Buzz.getInstance().getLibraryState().equals("installed")  && listPosts.size() > 0){
            presView.setVisibility(View.GONE);
        }
        
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.library_items);
        recyclerView.setHasFixedSize(true);
        // The span of 1 given here is replaced on the next line by the rotation-dependent value.
        GridLayoutManager layoutManager = new GridLayoutManager(Buzz.getInstance(),1);
        layoutManager.setSpanCount(Utils.getGridSpanByRotation());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override public void onItemClick(View view, int position) {
                Intent in = new Intent(getActivity(), LibraryPostReader.class);
                // The cast picks the Serializable overload of putExtra and requires the list from
                // the database helper to be an ArrayList at runtime.
                in.putExtra("posts", (ArrayList<Post>)listPosts);
                in.putExtra("position", position);
                startActivity(in);
            }

            @Override public void onItemLongClick(View view, int position) {
                Post post = listPosts.get(position);
                // Both the row position in the adapter and the database id are handed on, because
                // the dialog removes the row by position and the stored post by id.
                askDelete(position, post.getId());
            }
        })
   );
        
        if(listPosts.size() > 0){
            // Sorting uses Post's own ordering and must happen before the adapter is created at
            // the next step, so that a clicked position refers to the same post in listPosts.
            Collections.sort(listPosts);
        }
        adapter = new PostAdapter(listPosts, R.layout.library_posts_list_item);
        recyclerView.setAdapter(adapter);
        
        
        Button btn = (Button) v.findViewById(R.id.library_summary_button);
        btn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The outer field view is used because the parameter v here is the clicked button,
                // not the fragment's root.
                final View layout = view.findViewById(R.id.library_presentation);
                // Moves the panel from its place up by its full height, read at click time when it
                // is already measured; setFillAfter keeps it at the end position until it is set
                // to GONE.
                TranslateAnimation animate = new TranslateAnimation(0,0,0,-layout.getHeight());
                animate.setDuration(800);
                animate.setFillAfter(true);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        
                    }
                    
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        layout.setVisibility(View.GONE);
                        Buzz.getInstance().setLibraryState("installed");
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
   * Only the positive button acts: it deletes the stored post first, then removes the row at the
   * captured position; the negative button matches no case and simply closes the dialog.
   */
  public void askDelete(final int position, final long id){
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    DatabaseHelper.getInstance(
                            getActivity()).deletePost(
                            id);
                    adapter.removeItem(position);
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
        // Drops the reference to the destroyed view hierarchy so the fragment does not keep it
        // while its view is gone.
        this.view = null;
}
    
}
