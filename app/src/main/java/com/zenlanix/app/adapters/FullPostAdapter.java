/*
 * Shows one full post per ViewPager page. instantiateItem inflates the page, fills the thumbnail,
 * title, author, relative date and a Facebook LikeView, and starts a DisplayPost task that strips
 * gallery, iframe, audio and style elements from the post HTML off the main thread and records
 * what it found on the Post. On the main thread the task then renders the cleaned HTML with
 * Picasso-loaded images and wires up the library, gallery and play buttons. The gallery fields
 * gridView, utils, adapter and columnWidth are shared by all pages and are rewritten whenever a
 * page with a gallery finishes loading.
 */
package com.zenlanix.app.adapters;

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

import com.zenlanix.app.App;
import com.zenlanix.app.R;
import com.zenlanix.app.activities.AudioActivity;
import com.zenlanix.app.activities.PostImageActivity;
import com.zenlanix.app.activities.VideoActivity;
import com.zenlanix.app.helpers.DatabaseHelper;
import com.zenlanix.app.helpers.ExpandableHeightGridView;
import com.zenlanix.app.helpers.PicassoImageGetter;
import com.zenlanix.app.helpers.Utils;
import com.zenlanix.app.models.GalleryImageItem;
import com.zenlanix.app.models.Post;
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

    // Post
    private List<Post> posts = new ArrayList<Post>();
    private Post post;

    // Context
    private Activity _activity;

    // Nostra Universal Image Loader
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Shared by every page's thumbnail: stub, empty and error drawables, memory and disk caching,
     * and EXIF-aware orientation.
     */
    private final DisplayImageOptions options;

    // Image Gallery
    private Utils utils;
    private GridViewImageAdapter adapter;
    private ExpandableHeightGridView gridView;
    public static final int NUM_OF_COLUMNS = 3;

    // Gridview image padding
    public static final int GRID_PADDING = 8; // in dp
    private int columnWidth; // gridview column width

    public FullPostAdapter(Activity activity, List<Post> postList) {
        this._activity = activity;
        posts = postList;

        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated page, so the root of full_post_list_item must be a
        // RelativeLayout for this cast and the one in destroyItem to succeed.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View viewLayout = inflater.inflate(R.layout.full_post_list_item, container,
                false);

        ImageView thumbNail = (ImageView) viewLayout.findViewById(R.id.full_post_thumbnail);
        TextView postTitle = (TextView) viewLayout.findViewById(R.id.full_post_title);
        TextView postDate = (TextView) viewLayout.findViewById(R.id.full_post_date);
        TextView postAuthor = (TextView) viewLayout.findViewById(R.id.full_post_author);
        // This is the same Post object held in posts, so the flags and media that DisplayPost
        // later sets on it persist if the page is built again.
        final Post post = posts.get(position);

        App.getInstance().getImageLoader().displayImage(
                post.getThumbnail(),
                thumbNail,
                options,
                animateFirstListener);

        // Tapping the thumbnail opens PostImageActivity with the thumbnail URL under "image_url".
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

        // Facebook Like View
        Settings.sdkInitialize(App.getInstance());
        // The LikeView takes the post URL as its object id, after sdkInitialize has run for this
        // page.
        LikeView likeView = (LikeView) viewLayout.findViewById(R.id.like_view);
        likeView.setObjectId(post.getUrl());

        // Parsing and rendering of the body happen asynchronously, so the page is added and
        // returned at once and shows post_content_loader until onPostExecute hides it.
        DisplayPost displayPost = new DisplayPost(viewLayout, position);
        displayPost.execute();

        // add the view to the ViewPagerAdapter
        ((ViewPager) container).addView(viewLayout);
        return viewLayout;
    }

    /**
     * Splits the screen into NUM_OF_COLUMNS columns with GRID_PADDING dp on both edges and between
     * columns; a 1080 px wide screen at density 3 gives 24 px of padding and (1080 - 4*24) / 3 =
     * 328 px per column. It reads gridView and utils, so parseGallery must assign them first.
     */
    private void InitializeGridLayout(List<GalleryImageItem> galleryItems, long post_id) {
        // Setting gridView spacing
        Resources r = _activity.getResources();
        float padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                GRID_PADDING,
                r.getDisplayMetrics());

        // column width leaving padding between gridView items
        columnWidth = (int) ((utils.getScreenWidth() -
                ((NUM_OF_COLUMNS + 1) * padding)) / NUM_OF_COLUMNS);

        gridView.setNumColumns(NUM_OF_COLUMNS);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, (int) padding,
                (int) padding, (int) padding);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        gridView.setExpanded(true);

        adapter = new GridViewImageAdapter(post_id, _activity, galleryItems, columnWidth);
        gridView.setAdapter(adapter);

    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);

    }


    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Static, so it is shared by every listener and adapter instance for the life of the
         * process.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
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

    private class DisplayPost extends AsyncTask<Void, Void, String> {
        private View viewL;
        private Post postIn;
        private List<GalleryImageItem> galleryItems;

        public DisplayPost(View viewL, int position) {
            this.viewL = viewL;
            // Takes the post on the main thread, so doInBackground works on the same Post object
            // that the page shows.
            this.postIn = posts.get(position);
        }

        /**
         * Assigns the shared gridView and utils from this page before InitializeGridLayout reads
         * them.
         */
        private void parseGallery(View viewL, long post_id) {
            gridView = (ExpandableHeightGridView) viewL.findViewById(R.id.grid_view);
            utils = new Utils(_activity);
            InitializeGridLayout(galleryItems, post_id);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Walks every element of the parsed content. The Elements list is collected before the
            // loop, so remove() detaches an element from doc and from doc.toString() without
            // changing the iteration.
            Document doc = Jsoup.parse(postIn.getContent());
            Elements elem = doc.select("*");
            for (Element e : elem) {
                if (e.hasClass("gallery")) {
                    postIn.setHasGallery(true);
                    // A new list is made for each element with class gallery, so with several
                    // galleries only the last one's links remain; each anchor adds its img src as
                    // the thumbnail plus the URL that Utils.fullImageUrl returns for it.
                    galleryItems = new ArrayList<GalleryImageItem>();
                    Elements anchor = e.select("a");
                    for (Element link : anchor) {
                        String thumbnail = link.select("img").attr("src");
                        String full = Utils.fullImageUrl(thumbnail);
                        GalleryImageItem galleryItem = new GalleryImageItem(thumbnail, full);
                        galleryItems.add(galleryItem);
                    }
                    e.remove();
                }

                if (e.tagName().equals("img")) {
                    // Drops the inline copy of the post thumbnail, which instantiateItem already
                    // shows above the body.
                    if (e.attr("src").equals(postIn.getThumbnail())) {
                        e.remove();
                    }
                } else if (e.tagName().equals("iframe")) {
                    // Every iframe is removed, but only one whose src contains "videos.example"
                    // marks the post as a video and stores the extracted id as media.
                    String videoURL = e.attr("src");
                    if (videoURL.contains("videos.example")) {
                        postIn.setHasVideo(true);
                        // Keeps the segment after "embed/", up to a trailing '/': ".../embed/abc123/"
                        // and ".../embed/abc123" give "abc123".
                        int start = videoURL.indexOf("embed/") + 6;
                        int end = videoURL.lastIndexOf('/');
                        videoURL = videoURL.substring(start, end < start ? videoURL.length() : end);
                        postIn.setMedia(videoURL);
                    }
                    e.remove();
                } else if (e.tagName().equals("audio")) {
                    // Audio and video both write media, so when a post has both, the value from
                    // the later element is kept, while onPostExecute gives the video flag
                    // precedence.
                    postIn.setHasAudio(true);
                    String audioUrl = e.select("source").attr("src");
                    postIn.setMedia(audioUrl);
                    e.remove();
                } else if (e.tagName().equals("style")) {
                    e.remove();
                }
            }
            return doc.toString();
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread; PicassoImageGetter supplies the images for img tags, and
            // LinkMovementMethod makes links tappable.
            viewL.findViewById(R.id.post_content_loader).setVisibility(View.GONE);
            final TextView container = (TextView) viewL.findViewById(R.id.full_post_content);
            Spanned spanned = Html.fromHtml(s, new PicassoImageGetter(container, App.getInstance().getResources(), Picasso.with(App.getInstance().getApplicationContext())), null);
            container.setText(spanned);
            container.setMovementMethod(LinkMovementMethod.getInstance());

            // A post whose fromLib is "no" gets an add button; tapping it stores "yes" through
            // DatabaseHelper.updatePost, shows a toast and hides the button.
            if (postIn.getFromLib().equals("no")) {
                final ActionButton actionButton = (ActionButton) viewL.findViewById(R.id.action_button);
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        postIn.setFromLib("yes");
                        DatabaseHelper.getInstance(App.getInstance()).updatePost(postIn);
                        Utils.toaster(App.getInstance().getText(R.string.add_to_library).toString(), Toast.LENGTH_LONG);
                        actionButton.hide();
                    }
                });
                actionButton.show();
            }

            // doInBackground sets hasGallery in the same step that creates galleryItems.
            if (postIn.isHasGallery()) {
                parseGallery(viewL, postIn.getId());
            }

            final ActionButton button = (ActionButton) viewL.findViewById(R.id.play_media_button);

            // A post flagged for both video and audio gets the VideoActivity button; with neither
            // flag, the button is not shown here.
            if (postIn.isHasVideo()) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, VideoActivity.class);
                        intent.putExtra("videoId", postIn.getMedia());
                        _activity.startActivity(intent);
                    }
                });
                button.show();
            } else if (postIn.isHasAudio()) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(_activity, AudioActivity.class);
                        intent.putExtra("audioTitle", postIn.getTitle());
                        intent.putExtra("audioURL", postIn.getMedia());
                        _activity.startActivity(intent);
                    }
                });
                button.show();
            }
        }
    }
}
