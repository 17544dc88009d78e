/*
 * A serializable data holder for one post, so whole lists can pass between activities as an Intent
 * extra, as PostReader receives them. Beyond its getters and setters, it looks up its Category
 * through the DatabaseHelper singleton on each call and orders posts by updateAt for sorting.
 */
package com.zenlanix.jongoma.models;

import com.zenlanix.jongoma.App;
import com.zenlanix.jongoma.helpers.DatabaseHelper;

import java.io.Serializable;

/**
 * A post. Posts sort newest updateAt first; fromLib is "yes" once the post is in the library.
 */
public class Post implements Serializable, Comparable<Post> {
    private long id;
    private long uid;
    private long themeId;
    private long categoryId;
    private String title;
    private String author;
    private String thumbnail;
    private String url;
    private String content;
    /**
     * Defaults to "no", so a newly built post is outside the library until set.
     */
    private String fromLib = "no";
    private String createAt;
    private String updateAt;
    private boolean hasGallery;
    private boolean hasVideo;
    private boolean hasAudio;
    private String media;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public long getThemeId() {
        return themeId;
    }

    public void setThemeId(long themeId) {
        this.themeId = themeId;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(long categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * The post's category, read from the database by its id.
     */
    public Category getCategory() {
        // Queries the database on every call on the caller's thread, using categoryId; nothing is
        // cached.
        return DatabaseHelper.getInstance(App.getInstance()).getCategory(categoryId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getFromLib() {
        return fromLib;
    }

    public void setFromLib(String fromLib) {
        this.fromLib = fromLib;
    }

    public String getCreateAt() {
        return createAt;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public String getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }

    public boolean isHasGallery() {
        return hasGallery;
    }

    public void setHasGallery(boolean hasGallery) {
        this.hasGallery = hasGallery;
    }

    public boolean isHasVideo() {
        return hasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        this.hasVideo = hasVideo;
    }

    public boolean isHasAudio() {
        return hasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public String getMedia() {
        return media;
    }

    public void setMedia(String media) {
        this.media = media;
    }

    /**
     * Both updateAt values must be non-null, or String.compareTo throws NullPointerException;
     * equal times give 0, so a stable sort such as Collections.sort keeps their order.
     */
    @Override
    public int compareTo(Post other) {
        // "yyyy-MM-dd HH:mm:ss" sorts as text in time order; newest first
        return other.updateAt.compareTo(updateAt);
    }
}
