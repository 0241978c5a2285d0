/*
 * Stand-in for the system's media store (a part of the device) under Robolectric 4.18.1, whose own
 * shadow of MediaStore.Images.Media.getBitmap answers a blank 100x100 bitmap with native graphics.
 * Like the platform, it opens the Uri through the resolver and decodes the image behind it, so a
 * photo picked in the gallery or taken by the camera reaches the layer editors with its pixels.
 */
package com.galderia.mahadevmahakalwallpaper.system;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreImages {

    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
