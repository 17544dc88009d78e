/*
 * A read-only pair of image addresses, serializable so lists of items can travel in an Intent or
 * Bundle; GridViewImageAdapter shows the thumbnail and GalleryImageFullScreenAdapter the full one.
 */
package com.zenlanix.jongoma.models;

import java.io.Serializable;

/**
 * One image of a post's gallery: its thumbnail and its full size address.
 */
public class GalleryImageItem implements Serializable {
    private String thumbnail;
    private String full;

    public GalleryImageItem(String thumbnail, String full) {
        this.thumbnail = thumbnail;
        this.full = full;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getFull() {
        return full;
    }
}
