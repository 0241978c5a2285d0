package com.galderia.mahadevmahakalwallpaper.utils;

import h.s;
import h.v.a.k;

public class RetrofitClient {
    private static s retrofit = null;
    /**
     * Builds the client lazily and reuses it afterwards. The check is unsynchronised, so
     * concurrent first calls can each build one.
     */
    public static s getRetrofit(){
        if (retrofit == null){
            s.b_2 builder = new s.b_2();
            builder.a("https://wallpapers.example/parallax/");
            builder.a(k.a());
            retrofit = builder.a();
        }
        return retrofit;
    }
}
