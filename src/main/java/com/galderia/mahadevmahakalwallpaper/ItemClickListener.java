/*
 * Handles taps on a grid cell's select and download buttons for one bound position, reading the
 * activity's shared imagePaths, layerType and debounce fields. Select on an image not yet
 * downloaded is forwarded to the download button; otherwise it returns the path for Bottom or
 * opens AdjustLayerActivity for code 103. Download calls AddLayersActivity.downloadImage with a
 * ChoiceCallback, so a successful download completes the same selection.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.View;

import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

class ItemClickListener implements View.OnClickListener {
    final AddLayersActivity activity;

    final AddLayersActivity.WallpaperAdapter.WallpaperViewHolder holder;
    final int position;

    ItemClickListener(AddLayersActivity activity, AddLayersActivity.WallpaperAdapter.WallpaperViewHolder holder, int position) {
        this.activity = activity;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        // Ignore repeated clicks within one second
        if (SystemClock.elapsedRealtime() - activity.lastClickTime < 1000L && activity.clickLocked) {
            return;
        }
        // A click is dropped only when the last accepted one was under 1000ms ago and the lock is
        // set; e.g. a tap 400ms after an accepted one is ignored, one at 1200ms goes through.
        activity.lastClickTime = SystemClock.elapsedRealtime();
        activity.clickLocked = true;
        if (view == holder.selectButton) {
            if (holder.downloadButton.getVisibility() == View.VISIBLE) {
                // The lock is released before forwarding so the download click, arriving within
                // the same second, is not dropped by the debounce.
                activity.clickLocked = false;
                holder.downloadButton.callOnClick();
                return;
            }
            if (activity.layerType.equalsIgnoreCase("Bottom")) {
                Intent intent = new Intent();
                intent.putExtra("p1", activity.layerType);
                intent.putExtra("p2", activity.imagePaths.get(position));
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
                return;
            }
            AdjustLayerActivity.capturedBitmap = BitmapFactory.decodeFile(activity.imagePaths.get(position));
            Intent intent = new Intent(activity, AdjustLayerActivity.class);
            intent.putExtra("type", "list");
            activity.startActivityForResult(intent, 103);
            return;
        }
        // The download starts only when WallpaperUtils.isNetworkAvailable passes; otherwise the
        // click does nothing further.
        if (view == holder.downloadButton && WallpaperUtils.isNetworkAvailable(activity, true)) {
            activity.downloadImage(position, new ChoiceCallback(this));
            return;
        }
    }
}
