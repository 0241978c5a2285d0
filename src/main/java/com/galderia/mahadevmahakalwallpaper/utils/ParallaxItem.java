/*
 * Holds one row of the parallax table: the autoincrement id, the effectPos integer, and the text
 * fields for the bottom, middle and top layers, the effect and the thumbnail. Because it is
 * Serializable, a whole item can be put into an Intent or a Bundle.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import java.io.Serializable;

public class ParallaxItem implements Serializable {
    /**
     * id stays 0 until setId is called, and ParallaxDbHelper.updateItem matches no row with that
     * value.
     */
    private int id, effectPos;
    private String bottom, middle, top, effect, thumb;

    public String getBottom() {
        return bottom;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setEffectPos(int effectPos) {
        this.effectPos = effectPos;
    }

    public String getEffect() {
        return effect;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public int getEffectPos() {
        return effectPos;
    }

    public void setMiddle(String middle) {
        this.middle = middle;
    }

    public int getId() {
        return id;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getMiddle() {
        return middle;
    }

    public void setTop(String top) {
        this.top = top;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTop() {
        return top;
    }
}
