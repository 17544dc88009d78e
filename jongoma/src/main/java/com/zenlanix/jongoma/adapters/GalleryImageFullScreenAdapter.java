/*
 * Supplies ViewPager pages, one per GalleryImageItem in the list. Each page is an ImageView
 * created when the pager asks for it, filled by the app's image loader from the item's full-size
 * address, and removed when the pager drops it. The returned view is itself the page key.
 */
package com.zenlanix.jongoma.adapters;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.models.GalleryImageItem;

import java.util.List;

/**
 * One page per gallery image, showing its full size version.
 */
public class GalleryImageFullScreenAdapter extends PagerAdapter {

    private final Activity activity;
    private final List<GalleryImageItem> items;

    public GalleryImageFullScreenAdapter(Activity activity, List<GalleryImageItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView as the key, so identity is the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        App.getInstance().getImageLoader().displayImage(items.get(position).getFull(), imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Detaching the view is all the cleanup; pages are not kept for reuse.
        container.removeView((View) object);
    }
}
