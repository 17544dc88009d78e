/*
 * Plain holder for a theme's id, uid, title, address, paging counts and creation text, with
 * getters and setters for most of them.
 */
package com.zenlanix.buzz.models;

import java.io.Serializable;

/**
 * A theme, shown as one tab. pageCount is the number of posts on a server page and numberOfPage
 * the number of pages the server has for it.
 */
public class Tab implements Serializable {
    private long id;
    private long uid;
    private String title;
    private String url;
    /**
     * Both counts stay at 0 until their setters run.
     */
    private int pageCount;
    private int numberOfPage;
    private String createAt;

    public Tab() {
    }

    /**
     * Sets only the title and url; the ids and counts stay at 0 and createAt stays null.
     */
    public Tab(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getNumberOfPage() {
        return numberOfPage;
    }

    public void setNumberOfPage(int numberOfPage) {
        this.numberOfPage = numberOfPage;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }
}
