/*
 * Stand-in for the system's wallpaper service (a part of the device) under Robolectric 4.18.1 on
 * SDK 35, whose own WallpaperManager shadow names an SDK 36 class and cannot load. It answers
 * which live wallpaper is active: none, until the user sets one in the system's chooser, which a
 * test plays with setActive.
 */
package com.galderia.mahadevmahakalwallpaper.system;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    private static WallpaperInfo active;

    /** Makes the given live wallpaper service of the app the active wallpaper; null for none. */
    public static void setActive(Context context, Class<?> service) throws Exception {
        active = service == null ? null : new WallpaperInfo(context, context.getPackageManager().queryIntentServices(
                new Intent().setClass(context, service), PackageManager.GET_META_DATA).get(0));
    }

    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return active;
    }
}
