/*
 * Stand-in for the system's media provider (a part of the device) under Robolectric 4.18.1, which has
 * none. Before a capture intent starts, the platform hands its file: output Uri to MediaStore.scanFile;
 * with no provider to scan it there is no content Uri to give, so this answers the file's own Uri and
 * the camera is asked to write to the file the app named.
 */
package com.galderia.mahadevmahakalwallpaper.system;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

@Implements(MediaStore.class)
public class ShadowMediaStore {

    @Implementation
    protected static Uri scanFile(ContentResolver resolver, File file) {
        return Uri.fromFile(file);
    }
}
