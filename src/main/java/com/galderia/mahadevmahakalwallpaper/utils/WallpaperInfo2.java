package com.galderia.mahadevmahakalwallpaper.utils;

/**
 * A catalog wallpaper: its folder name and, for its thumbnail and each layer (back a.webp, middle
 * b.webp, front c.webp, top d.webp), the URL or, once downloaded, the local path. The fields are
 * package-private, so classes in this package can also set them directly.
 */
public class WallpaperInfo2 {
    /**
     * Every field stays null until its setter is called.
     */
    String name, back, middle, front, top, thumb;

    public String getBack() {
        return back;
    }

    public void setBack(String back) {
        this.back = back;
    }

    public String getMiddle() {
        return middle;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    public String getFront() {
        return front;
    }

    public void setFront(String front) {
        this.front = front;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
