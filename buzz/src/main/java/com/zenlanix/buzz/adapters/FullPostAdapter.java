/*
 * Pages through full posts in a ViewPager, one inflated page per Post. instantiateItem binds the
 * thumbnail, title, author, date and a Facebook like button at once. It then starts a DisplayPost
 * task that parses the post HTML with Jsoup off the UI thread, strips galleries, the duplicate
 * thumbnail, media embeds and styles, and records what it found on the Post. onPostExecute renders
 * the remaining HTML, wires the add-to-library and play buttons, and builds the gallery grid
 * through parseGallery and InitializeGridLayout. The gridView, utils, adapter and columnWidth
 * fields are shared by all pages and are overwritten by each task that finds a gallery.
 */
package com.zenlanix.buzz.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlanix.buzz.Buzz;
import com.zenlanix.buzz.R;
import com.zenlanix.buzz.activities.AudioActivity;
import com.zenlanix.buzz.activities.PostImageActivity;
import com.zenlanix.buzz.activities.VideoActivity;
import com.zenlanix.buzz.helpers.DatabaseHelper;
import com.zenlanix.buzz.helpers.ExpandableHeightGridView;
import com.zenlanix.buzz.helpers.PicassoImageGetter;
import com.zenlanix.buzz.helpers.Utils;
import com.zenlanix.buzz.models.GalleryImageItem;
import com.zenlanix.buzz.models.Post;
import com.facebook.Settings;
import com.facebook.widget.LikeView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.software.shell.fab.ActionButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FullPostAdapter extends PagerAdapter {

	/**
	 * Used to inflate pages, start activities and read resources, so it must stay valid while
	 * pages are created.
	 */
	private Activity _activity;
    private List<Post> posts = new ArrayList<Post>();
    private ExpandableHeightGridView gridView;
    private GridViewImageAdapter adapter;
    private Utils utils;
    private int columnWidth;
    private Post post;
    /**
     * Grid geometry for gallery thumbnails; GRID_PADDING is in dp and is converted to pixels in
     * InitializeGridLayout.
     */
    public static final int NUM_OF_COLUMNS = 3;
    public static final int GRID_PADDING = 8;
    /**
     * One listener instance serves all pages; its fade-in history is static, so it lasts for the
     * whole process.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Built once with placeholder, empty and error drawables and with memory and disk caching,
     * then reused for every thumbnail.
     */
    private final DisplayImageOptions options;

	public FullPostAdapter(Activity activity, List<Post> posts) {
		this._activity = activity;
        this.posts = posts;
        options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ic_stub) // resource or drawable
            .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
            .showImageOnFail(R.drawable.ic_error) // resource or drawable
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
	}

	@Override
	public int getCount() {
		return this.posts.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are the inflated root views themselves, so the layout root must be a
		// RelativeLayout or this cast and the one in destroyItem fail.
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewLayout = inflater.inflate(R.layout.full_post_list_item, container, false);

        // Get the views objects
		ImageView thumbNail = (ImageView) viewLayout.findViewById(R.id.full_post_thumbnail);
        TextView postTitle = (TextView) viewLayout.findViewById(R.id.full_post_title);
        TextView postDate = (TextView) viewLayout.findViewById(R.id.full_post_date);
        TextView postAuthor = (TextView) viewLayout.findViewById(R.id.full_post_author);

        // Get Post object
		final Post post = posts.get(position);

        Buzz.getInstance().getImageLoader()
            .displayImage(post.getThumbnail(), thumbNail, options, animateFirstListener);

        // A tap opens the thumbnail full size in PostImageActivity under the "image_url" extra.
        thumbNail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(_activity, PostImageActivity.class);
                i.putExtra("image_url", post.getThumbnail());
                _activity.startActivity(i);
            }
        });

        postTitle.setText(Html.fromHtml(post.getTitle()));
        postAuthor.setText(post.getAuthor());
        postDate.setText(Utils.sinceDate(post.getUpdateAt()));

        // Initialize the Facebook SDK before executing any other operations
        Settings.sdkInitialize(Buzz.getInstance());
        // Find the Facebook Like button in your layout
        LikeView likeView = (LikeView) viewLayout.findViewById(R.id.like_view);
        // Set the Object ID to the ID of the object you want the user to Like
        likeView.setObjectId(post.getUrl());

        // Parse and display the post content
        new DisplayPost(viewLayout, position).execute();

        // Add the view to the ViewPager
        ((ViewPager) container).addView(viewLayout);

		return viewLayout;
	}

    /**
     * Parses one page's post content in doInBackground and applies the results to that page's
     * views in onPostExecute. Results pass through the flags and media URL stored on the Post, and
     * through galleryItems, which is set only when a gallery was found.
     */
    private class DisplayPost extends AsyncTask<Void, Void, String> {
        private View viewL;
        private Post postIn;
        private List<GalleryImageItem> galleryItems;

        public DisplayPost(View viewL, int position) {
            this.viewL = viewL;
            // The Post is captured now, on the UI thread, so the background step works on the same
            // object the page was built for.
            this.postIn = posts.get(position);
        }

        /**
         * Sets the shared gridView and utils fields first because InitializeGridLayout reads both.
         */
        private void parseGallery(View viewL, long pId) {
            gridView = (ExpandableHeightGridView) viewL.findViewById(R.id.grid_view);
            utils = new Utils(_activity);
            InitializeGridLayout(galleryItems, pId);
        }

        @Override
        protected String doInBackground(Void... params) {
            Document doc = Jsoup.parse(postIn.getContent());
            // select("*") gathers all elements into a list before the loop, so removing one inside
            // the loop does not disturb the iteration.
            for (Element element : doc.select("*")) {
                if (element.hasClass("gallery")) {
                    // Gallery detected
                    postIn.setHasGallery(true);
                    // Prepare the gallery output
                    galleryItems = new ArrayList<GalleryImageItem>();
                    Elements images = element.select("a");
                    for (Element el : images) {
                        // Each link's img src is taken as the thumbnail, and Utils.fullImageUrl
                        // derives the full-size URL from it.
                        String thumbnail = el.select("img").attr("src");
                        // Fullsize Image
                        String full = Utils.fullImageUrl(thumbnail);
                        GalleryImageItem item = new GalleryImageItem(thumbnail, full);
                        galleryItems.add(item);
                    }
                    element.remove();
                }
                if (element.tagName().equals("img")) {
                    // Drops the inline copy of the image already shown as the page thumbnail.
                    if (element.attr("src").equals(postIn.getThumbnail()))
                        element.remove();
                } else if (element.tagName().equals("iframe")) {
                    String src = element.attr("src");
                    if (src.contains("videohost.example")) {
                        postIn.setHasVideo(true);
                        // Keeps the text after "embed/" (6 chars), up to a trailing '/'. For
                        // example, ".../embed/abc123/" and ".../embed/abc123" give "abc123".
                        int start = src.indexOf("embed/") + 6;
                        int end = src.lastIndexOf('/');
                        String videoURL = src.substring(start, end < start ? src.length() : end);
                        postIn.setMedia(videoURL);
                    }
                    // Every iframe is removed from the text; only those from the video host also
                    // set the media field and video flag.
                    element.remove();
                } else if (element.tagName().equals("audio")) {
                    postIn.setHasAudio(true);
                    // The src of the source elements under the audio tag is taken as the audio
                    // URL.
                    String audioUrl = element.select("source").attr("src");
                    postIn.setMedia(audioUrl);
                    element.remove();
                } else if (element.tagName().equals("style")) {
                    element.remove();
                }
            }
            // The pruned document is serialized back to HTML for onPostExecute.
            return doc.toString();
        }

        @Override
        protected void onPostExecute(String content) {
            // Hide the progress bar
            viewL.findViewById(R.id.post_content_loader).setVisibility(View.GONE);
            final TextView container = (TextView) viewL.findViewById(R.id.full_post_content);
            // PicassoImageGetter fetches inline images for the TextView, and LinkMovementMethod
            // makes links in the text clickable.
            Spanned spanned = Html.fromHtml(content, new PicassoImageGetter(container,
                Buzz.getInstance().getResources(), Picasso.with(Buzz.getInstance().getApplicationContext())), null);
            container.setText(spanned);
            container.setMovementMethod(LinkMovementMethod.getInstance());

            // Create FloatingActionButton
            if (postIn.getFromLib().equals("no")) {
                final ActionButton actionButton = (ActionButton) viewL.findViewById(R.id.action_button);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        postIn.setFromLib("yes");
                        DatabaseHelper.getInstance(Buzz.getInstance()).updatePost(postIn);
                        Utils.toaster(Buzz.getInstance().getText(R.string.add_to_library).toString(), Toast.LENGTH_LONG);
                        actionButton.hide();
                    }
                });
                actionButton.show();
            }

            // Gallery detected.. parse it
            if (postIn.isHasGallery()){
                parseGallery(viewL, postIn.getId());
            }

            // Media playback button
            ActionButton mediaButton = (ActionButton) viewL.findViewById(R.id.play_media_button);
            // Video wins over audio when both flags are set; with neither set, the button keeps
            // its layout visibility.
            if (postIn.isHasVideo()) {
                mediaButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, VideoActivity.class);
                        // VideoActivity receives the id extracted in doInBackground, not the full
                        // iframe URL.
                        intent.putExtra("videoId", postIn.getMedia());
                        _activity.startActivity(intent);
                    }
                });
                mediaButton.show();

            } else if (postIn.isHasAudio()) {
                mediaButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, AudioActivity.class);
                        intent.putExtra("audioTitle", postIn.getTitle());
                        intent.putExtra("audioURL", postIn.getMedia());
                        _activity.startActivity(intent);
                    }
                });
                mediaButton.show();

            }
        }
    }

    /**
     * Fits NUM_OF_COLUMNS equal columns with padding on both outer edges and between columns:
     * width = (screen - (3 + 1) * padding) / 3. For a 1080 px screen at density 3, 8 dp is 24 px,
     * so each column is (1080 - 96) / 3 = 328 px.
     */
    private void InitializeGridLayout(List<GalleryImageItem> galleryItems, long pId) {
        Resources r = _activity.getResources();
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                GRID_PADDING, r.getDisplayMetrics());

        columnWidth = (int) ((utils.getScreenWidth() - ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding, (int) padding,
                (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        gridView.setExpanded(true);

        // Gridview adapter
        adapter = new GridViewImageAdapter(pId, _activity, galleryItems, columnWidth);
        gridView.setAdapter(adapter);
    }

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView((RelativeLayout) object);
	}

    /**
     * Fades an image in over 500 ms the first time its URI finishes loading; later loads of the
     * same URI show without the animation.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so the history is shared by all instances and kept for the process; entries are
         * never removed.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A load that yields no bitmap is not recorded, so a later successful load of that URI
            // still fades in.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !displayedImages.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedImages.add(imageUri);
                }
            }
        }
    }
}
