/*
 * Shows a list of posts as ViewPager pages, inflating one full-post layout per page with
 * thumbnail, title, author, relative date and a Facebook like view bound to the post URL. The body
 * is prepared off the main thread by DisplayPost, which parses the post HTML with Jsoup, collects
 * gallery images and a media source, and strips the tags shown elsewhere. Its onPostExecute
 * renders the remaining HTML with a Picasso-backed image getter and wires the library button,
 * gallery grid and play button. The gallery, video and audio flags and the media value are written
 * onto the Post itself during parsing and read back from it afterwards.
 */
package com.zenlanix.jongoma.adapters;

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

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.R;
import com.zenlanix.jongoma.activities.AudioActivity;
import com.zenlanix.jongoma.activities.PostImageActivity;
import com.zenlanix.jongoma.activities.VideoActivity;
import com.zenlanix.jongoma.helpers.DatabaseHelper;
import com.zenlanix.jongoma.helpers.ExpandableHeightGridView;
import com.zenlanix.jongoma.helpers.PicassoImageGetter;
import com.zenlanix.jongoma.helpers.Utils;
import com.zenlanix.jongoma.models.GalleryImageItem;
import com.zenlanix.jongoma.models.Post;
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
    private Activity _activity;
    private Utils utils;
    /**
     * Replaced by the constructor's list; pager positions index straight into it.
     */
    private List<Post> posts = new ArrayList<Post>();

    public static final int NUM_OF_COLUMNS = 3;
    public static final int GRID_PADDING = 8; // in dp
    private int columnWidth;
    private ExpandableHeightGridView gridView;
    private GridViewImageAdapter adapter;

    /**
     * One listener for all thumbnails, so the fade-in happens only the first time a given URI is
     * shown.
     */
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    private Post post;

    /**
     * Stub drawable while loading, separate drawables for an empty URI and a failure, caching in
     * memory and on disk, and EXIF orientation applied.
     */
    private final DisplayImageOptions options;

    public FullPostAdapter(Activity activity, List<Post> posts) {
        this._activity = activity;
        this.posts = posts;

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
        // The object handed back by instantiateItem is the inflated root view itself, and the cast
        // here and in destroyItem expects that root to be a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) _activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View viewLayout = inflater.inflate(R.layout.full_post_list_item, container, false);

        ImageView thumbNail = (ImageView) viewLayout.findViewById(R.id.full_post_thumbnail);
        TextView postTitle = (TextView) viewLayout.findViewById(R.id.full_post_title);
        TextView postDate = (TextView) viewLayout.findViewById(R.id.full_post_date);
        TextView postAuthor = (TextView) viewLayout.findViewById(R.id.full_post_author);

        // Final so the thumbnail click listener below can capture it.
        final Post post = posts.get(position);

        App.getInstance().getImageLoader().displayImage(post.getThumbnail(), thumbNail, options, animateFirstListener);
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

        // The Facebook SDK is initialized each time a page is built, before the like view is
        // looked up and given the post URL.
        Settings.sdkInitialize(App.getInstance());
        LikeView likeView = (LikeView) viewLayout.findViewById(R.id.like_view);
        likeView.setObjectId(post.getUrl());

        // Body parsing and rendering start asynchronously; the page is added and returned right
        // away, and onPostExecute later hides post_content_loader and fills in the content.
        DisplayPost displayPost = new DisplayPost(viewLayout, position);
        displayPost.execute();

        ((ViewPager) container).addView(viewLayout);

        return viewLayout;
    }

    /**
     * Column width is (screen width − (columns + 1) × padding) / columns, leaving one padding gap
     * at each edge and between columns. For example, 8 dp at density 2 gives 16 px, so a 1080 px
     * screen gives (1080 − 64) / 3 = 338 px. gridView and utils must be set first, which
     * parseGallery does.
     */
    private void InitializeGridLayout(List<GalleryImageItem> galleryItems, long id) {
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

        adapter = new GridViewImageAdapter(id, _activity, galleryItems, columnWidth);

        gridView.setAdapter(adapter);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((RelativeLayout) object);
    }

    /**
     * Builds the body of one page; the post is taken from the list at construction, and the
     * background step mutates that same Post object.
     */
    private class DisplayPost extends AsyncTask<Void, Void, String> {
        private View viewL;
        private Post postIn;
        /**
         * Written in the background and read in onPostExecute; each gallery element starts a new
         * list, so with several galleries only the last one's images reach the grid.
         */
        private List<GalleryImageItem> galleryItems;

        public DisplayPost(View viewLayout, int position) {
            this.viewL = viewLayout;

            this.postIn = posts.get(position);
        }

        /**
         * Points the shared gridView and utils fields at this page before building the grid, since
         * InitializeGridLayout reads them.
         */
        private void parseGallery(View view, long id) {
            gridView = (ExpandableHeightGridView) view.findViewById(R.id.grid_view);
            utils = new Utils(_activity);

            InitializeGridLayout(galleryItems, id);
        }

        @Override
        protected String doInBackground(Void... params) {
            // select("*") returns every element in document order, nested ones included, as a list
            // fixed before the loop, so children of an element removed below are still visited.
            Document doc = Jsoup.parse(postIn.getContent());
            Elements elements = doc.select("*");

            for (Element element : elements) {
                // Each link in the gallery contributes one item: its img src as the thumbnail and
                // a full-size URL derived by Utils.fullImageUrl. The whole gallery block is then
                // removed from the HTML because it is shown as a grid instead.
                if (element.hasClass("gallery")) {
                    postIn.setHasGallery(true);

                    galleryItems = new ArrayList<GalleryImageItem>();

                    Elements galleryElements = element.select("a");

                    for (Element el : galleryElements) {
                        String thumbnail = el.select("img").attr("src");
                        String url = Utils.fullImageUrl(thumbnail);
                        GalleryImageItem item = new GalleryImageItem(thumbnail, url);
                        galleryItems.add(item);
                    }

                    element.remove();
                }

                if (element.tagName().equals("img")) {
                    // The inline copy of the post thumbnail is dropped, since the thumbnail is
                    // already shown at the top of the page.
                    if (element.attr("src").equals(postIn.getThumbnail())) {
                        element.remove();
                    }
                } else if (element.tagName().equals("iframe")) {
                    String videoURL = element.attr("src");

                    // Only iframes whose src contains this host mark the post as video. The media
                    // id is the text after "embed/", up to a trailing '/', so ".../embed/abc123/"
                    // and ".../embed/abc123" give "abc123". Every iframe is removed either way.
                    if (videoURL.contains("zenlanix.com")) {
                        postIn.setHasVideo(true);
                        int start = videoURL.indexOf("embed/") + 6;
                        int end = videoURL.lastIndexOf('/');
                        videoURL = videoURL.substring(start, end < start ? videoURL.length() : end);

                        postIn.setMedia(videoURL);
                    }

                    element.remove();
                } else if (element.tagName().equals("audio")) {
                    postIn.setHasAudio(true);
                    String audioUrl = element.select("source").attr("src");

                    postIn.setMedia(audioUrl);
                    element.remove();
                } else if (element.tagName().equals("style")) {
                    element.remove();
                }
            }

            // Jsoup.parse wraps the content in html, head and body tags, so the returned string is
            // the whole serialized document.
            return doc.toString();
        }

        @Override
        protected void onPostExecute(String content) {
            // Runs on the main thread, so touching the page's views here is allowed.
            viewL.findViewById(R.id.post_content_loader).setVisibility(View.GONE);
            TextView postContent = (TextView) viewL.findViewById(R.id.full_post_content);

            // Inline img tags left in the body are fetched through Picasso and drawn into
            // postContent.
            PicassoImageGetter picassoImageGetter =
                    new PicassoImageGetter(postContent, App.getInstance().getResources(), Picasso
                            .with(App.getInstance().getApplicationContext()));
            Spanned htmlSpan = Html.fromHtml(content, picassoImageGetter, null);

            postContent.setText(htmlSpan);
            // Without LinkMovementMethod, links in the rendered HTML would not respond to taps.
            postContent.setMovementMethod(LinkMovementMethod.getInstance());


            // The add-to-library button appears only when fromLib is "no". A tap sets it to "yes",
            // saves the post through DatabaseHelper.updatePost, shows a toast and hides the
            // button.
            if (postIn.getFromLib().equals("no")) {
                final ActionButton actionButton =
                        (ActionButton) viewL.findViewById(R.id.action_button);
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

            // The gallery grid is built only after the text is rendered, from items collected in
            // doInBackground.
            if (postIn.isHasGallery())
                parseGallery(viewL, postIn.getId());

            // Video takes precedence over audio when both flags are set; with neither, this code
            // leaves the play button as it is.
            final ActionButton button = (ActionButton) viewL.findViewById(R.id.play_media_button);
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

    /**
     * Fades a loaded image in over 500 ms only the first time its URI completes. displayedImages
     * is static, so it is shared across all adapters for the whole process, and it is a
     * synchronized list because loader callbacks may touch it. Failed loads, with a null bitmap,
     * are not recorded and can still fade in later.
     */
    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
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
}
