/*
 * Feeds a GridView with square thumbnail cells, imageWidth pixels on a side and cropped to fill.
 * Tapping a cell starts GalleryImageFullScreenActivity with the extras "position" and "post_id",
 * taken from the cell's index and this adapter's postId.
 */
package com.zenlanix.jongoma.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.activities.GalleryImageFullScreenActivity;
import com.zenlanix.jongoma.models.GalleryImageItem;

import java.util.List;

/**
 * The thumbnails of a post's gallery; a tap opens the full screen gallery of that post at the
 * tapped image.
 */
public class GridViewImageAdapter extends BaseAdapter {

    private final long postId;
    private final Activity activity;
    private final List<GalleryImageItem> items;
    private final int imageWidth;

    public GridViewImageAdapter(long postId, Activity activity, List<GalleryImageItem> items, int imageWidth) {
        this.postId = postId;
        this.activity = activity;
        this.items = items;
        this.imageWidth = imageWidth;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GalleryImageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list items carry no ids of their own, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled cells are reused, so scale type, size and image are set again on every call;
        // otherwise a reused cell would keep what its earlier image had.
        ImageView imageView = convertView == null ? new ImageView(activity) : (ImageView) convertView;
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new GridView.LayoutParams(imageWidth, imageWidth));
        App.getInstance().getImageLoader().displayImage(getItem(position).getThumbnail(), imageView);
        // A new listener captures this call's position and replaces the one a recycled cell held,
        // so a tap opens the image now shown rather than the earlier one.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, GalleryImageFullScreenActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("post_id", postId);
                activity.startActivity(intent);
            }
        });
        return imageView;
    }
}
