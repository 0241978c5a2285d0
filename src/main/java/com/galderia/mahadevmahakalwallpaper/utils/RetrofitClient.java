/*
 * Builds one Retrofit instance on first use and returns that same instance on every later call.
 */
package com.galderia.mahadevmahakalwallpaper.utils;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitClient {
    private static Retrofit retrofit = null;
    public static Retrofit getRetrofit(){
        if (retrofit == null){
            Retrofit.Builder builder = new Retrofit.Builder();
            // The catalog.url system property overrides the default base URL. Retrofit rejects a
            // base URL without a trailing slash, and relative paths such as getwallpapers.php
            // resolve against it.
            builder.baseUrl(System.getProperty("catalog.url", "https://wallpapers.example/parallax/"));
            // The scalars converter lets service methods return the response body as a plain
            // String.
            builder.addConverterFactory(ScalarsConverterFactory.create());
            // Answers reach the callers on the main thread, as the screens update their views.
            builder.callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command));
            retrofit = builder.build();
        }
        return retrofit;
    }
}
