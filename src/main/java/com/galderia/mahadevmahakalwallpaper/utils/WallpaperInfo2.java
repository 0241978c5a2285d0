package com.galderia.mahadevmahakalwallpaper.utils;

/**
 * A plain holder for wallpaper fields. The fields are package-private, so classes in this package
 * can also set them directly.
 */
public class WallpaperInfo2 {
    /**
     * Every field stays null until its setter is called.
     */
    String name, thumbUrl, fullUrl, category, author, tag;

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public void setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
