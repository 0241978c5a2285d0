package com.galderia.mahadevmahakalwallpaper.model;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * One undo entry of the erase screen: the key names the PNG saved for the step; the path, the
 * paint and the matrix the path was drawn under can replay the edit.
 */
public class Stroke {
    private String key;
    private final Matrix matrix = new Matrix();
    private final Path path = new Path();
    private final Paint paint = new Paint();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public Path getPath() {
        return path;
    }

    public Paint getPaint() {
        return paint;
    }
}
