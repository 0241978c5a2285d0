package com.galderia.mahadevmahakalwallpaper.utils;

import h.w.l;

/**
 * Each call sends the tag as a form field to a PHP endpoint relative to the client's base URL and
 * yields the raw response body as a String.
 */
public interface WallpaperApi {
    @h.w.d_2
    @l("getwallpapers.php")
    h.b_2<String> fetchWallpapers(@h.w.b_2("tag") String tag);

    @h.w.d_2
    @l("getp1s.php")
    h.b_2<String> fetchPageOne(@h.w.b_2("tag") String tag);

    @h.w.d_2
    @l("getp2s.php")
    h.b_2<String> fetchPageTwo(@h.w.b_2("tag") String tag);

    @h.w.d_2
    @l("getp3s.php")
    h.b_2<String> fetchPageThree(@h.w.b_2("tag") String tag);
}
