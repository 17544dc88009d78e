/*
 * A plain category holder; the two-argument constructor sets only uid and title, so id stays 0
 * until setId.
 */
package com.zenlanix.jongoma.models;

/**
 * A post category; uid is the server's id.
 */
public class Category {
    private long id;
    private long uid;
    private String title;

    public Category() {
    }

    public Category(long uid, String title) {
        this.uid = uid;
        this.title = title;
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

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
