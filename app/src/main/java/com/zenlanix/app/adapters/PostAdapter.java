/*
 * Shows a list of Post objects as cards inflated from a layout the caller picks, one ViewHolder
 * per card. onBindViewHolder fills in the text, stores the post id and theme id as view tags for
 * ViewHolder.onClick to read back when it opens PostReader, starts a thumbnail load through the
 * app's image loader, and slides a card in the first time its position is reached. The list is the
 * caller's own object, so any change to it needs a notify call on this adapter.
 */
package com.zenlanix.app.adapters;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.Post;
import com.zenlanix.app.readers.PostReader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class PostAdapter extends RecyclerView.Adapter<PostAdapter.ViewHolder> {

    private final int layoutId;
    private DisplayImageOptions options;
    private List<Post> dataSet = new ArrayList<Post>();
    /**
     * Highest position animated so far. Starting at -1 lets position 0 animate on its first bind.
     */
    private int lastPosition = -1;
    /**
     * The URIs this listener checks are in a static list, so every adapter in the process shares
     * that record.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public PostAdapter(List<Post> dataSet, int layoutId) {
        this.layoutId = layoutId;
        // Keeps the caller's list object itself, which replaces the empty ArrayList from the field
        // initializer.
        this.dataSet = dataSet;
    }

    public void removeItem(int position) {
        // An index outside 0 to size-1 throws before anything is notified. The list is shrunk
        // first so getItemCount already reports the new size when RecyclerView reacts.
        dataSet.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
            .inflate(layoutId, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // While loading, the stub image shows. A null or empty URI shows the empty image, and a
        // failed load shows the error image. Loaded images are cached in memory and on disk, and
        // EXIF orientation is applied.
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub) // resource or drawable
            .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
            .showImageOnFail(R.drawable.ic_error) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
        Post post = dataSet.get(position);
        holder.postTitle.setText(Html.fromHtml(post.getTitle()));
        holder.postAuthor.setText(post.getAuthor());
        holder.postDate.setText(Utils.sinceDate(post.getUpdateAt()));
        // Save post ID and theme ID to be fetch by the clickListener
        holder.postTitle.setTag(post.getId());
        holder.postDate.setTag(post.getThemeId());
        holder.postCategory.setText(post.getCategory().getTitle());
        App.getInstance().getImageLoader()
            .displayImage(post.getThumbnail(), holder.postThumbnail, options, animateFirstListener);
        setAnimation(holder.cardView, position);
    }

    private void setAnimation(View viewToAnimate, int position) {
        // If the bound view wasn't previously displayed on screen, it's animated
        if (position > lastPosition) {
            Animation animation = AnimationUtils.loadAnimation(App.getInstance()
                .getApplicationContext(), android.R.anim.slide_in_left);
            viewToAnimate.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return dataSet.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public CardView cardView;
        public TextView postTitle;
        public TextView postAuthor;
        public TextView postCategory;
        public TextView postDate;
        public ImageView postThumbnail;

        public ViewHolder(View v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            postTitle = (TextView) v.findViewById(R.id.post_title);
            postAuthor = (TextView) v.findViewById(R.id.post_author);
            postThumbnail = (ImageView) v.findViewById(R.id.post_thumbnail);
            postCategory = (TextView) v.findViewById(R.id.post_category);
            postDate = (TextView) v.findViewById(R.id.post_date);
        }

        @Override
        public void onClick(View v) {
            // Reads the tags set in onBindViewHolder, so v must be the card root that holds both
            // views.
            String id = v.findViewById(R.id.post_title).getTag().toString();
            String themeId = v.findViewById(R.id.post_date).getTag().toString();
            Intent intent = new Intent(App.getInstance(), PostReader.class);
            intent.putExtra("post_id", id);
            intent.putExtra("theme_id", themeId);
            // Started from the application context rather than an Activity, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(intent);
        }
    }

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only the first successful load of a URI in the process fades in, over 500 ms.
                // Later loads of the same URI appear at once, even in another adapter. A failed
                // load gives a null bitmap and is not recorded.
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
