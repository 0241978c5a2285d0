package com.galderia.mahadevmahakalwallpaper.freehand;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Shared state of the free-hand crop: the traced outline, its bounds in the traced layout's
 * pixels, and the cut-out bitmaps.
 */
public class CropState {
    public static ArrayList<Pair<Path, Paint>> paths = new ArrayList<>();
    public static int left, top, right, bottom;
    public static Bitmap cropBitmap, resultBitmap;
}
