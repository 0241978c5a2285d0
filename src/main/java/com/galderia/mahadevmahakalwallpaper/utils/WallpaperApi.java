/*
 * Declares the catalog endpoints. Each is a form-encoded POST that sends a single tag field,
 * resolves against the RetrofitClient base URL, and returns the raw response body as a String.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WallpaperApi {
    @FormUrlEncoded
    @POST("getwallpapers.php")
    Call<String> fetchWallpapers(@Field("tag") String tag);

    @FormUrlEncoded
    @POST("getp1s.php")
    Call<String> fetchPack1(@Field("tag") String tag);

    @FormUrlEncoded
    @POST("getp2s.php")
    Call<String> fetchPack2(@Field("tag") String tag);

    @FormUrlEncoded
    @POST("getp3s.php")
    Call<String> fetchPack3(@Field("tag") String tag);
}
