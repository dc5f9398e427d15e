package com.android.slidingmenu.model;

/**
 * Item with id, title, count and image url
 *
 */
public class TaggedItem {
    public int id;
    public String title;
    public String imageUrl;
    public int count;

    public TaggedItem(int id, String title, int count, String imageUrl) {
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.count = count;
    }
}
