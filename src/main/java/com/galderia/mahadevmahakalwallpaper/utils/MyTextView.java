/*
 * A text view that sets its typeface to OpenSans-SemiBold from the app assets, whichever
 * constructor inflation or code uses.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class MyTextView extends AppCompatTextView {
    public MyTextView(Context context) {
        super(context);
        applyFont();
    }

    public MyTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyFont();
    }

    public MyTextView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        applyFont();
    }

    /**
     * A new Typeface is loaded from the assets for each view, and createFromAsset throws if the
     * font file is missing.
     */
    private void applyFont() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "OpenSans-SemiBold.ttf"));
    }
}
