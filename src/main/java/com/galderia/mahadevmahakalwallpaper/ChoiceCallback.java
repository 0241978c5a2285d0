/*
 * Finishes a list pick once downloadImage has saved the chosen image, doing what ItemClickListener
 * does for an image that is already local. By then imagePaths at the listener's position holds the
 * local path, so the Bottom layer returns it as the result under "p1" and "p2", while other layers
 * decode it into AdjustLayerActivity.capturedBitmap and start AdjustLayerActivity for code 103.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

class ChoiceCallback implements AddLayersActivity.DownloadCallback {
    final ItemClickListener listener;

    ChoiceCallback(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDone() {
        if (listener.activity.layerType.equalsIgnoreCase("Bottom")) {
            Intent intent = new Intent();
            intent.putExtra("p1", listener.activity.layerType);
            intent.putExtra("p2", listener.activity.imagePaths.get(listener.position));
            listener.activity.setResult(Activity.RESULT_OK, intent);
            listener.activity.finish();
            return;
        }
        AdjustLayerActivity.capturedBitmap = BitmapFactory.decodeFile(listener.activity.imagePaths.get(listener.position));
        Intent intent = new Intent(listener.activity, AdjustLayerActivity.class);
        intent.putExtra("type", "list");
        listener.activity.startActivityForResult(intent, 103);
    }
}
