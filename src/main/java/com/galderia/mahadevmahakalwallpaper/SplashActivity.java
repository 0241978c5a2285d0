/*
 * Shows a splash screen that animates one image at once and reveals a second image after one
 * second, then after three seconds opens MainActivity and finishes itself. Meanwhile an
 * interstitial ad is requested. It is shown at the three-second mark only if it has finished
 * loading by then, and it is reloaded whenever it is closed.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class SplashActivity extends AppCompatActivity {
    InterstitialAd interstitialAd;
    private Handler handler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        MobileAds.initialize(this, getString(R.string.shining_app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));

        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a new ad after each close, so a later isLoaded check can find one
                // ready.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        findViewById(R.id.iv1).setAnimation(AnimationUtils.loadAnimation(this, R.anim.splash_anim));

        // The Handler is created on the main thread in onCreate, so this delayed runnable already
        // runs on that thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.iv2).setVisibility(View.VISIBLE);
                        findViewById(R.id.iv2).setAnimation(AnimationUtils.loadAnimation(SplashActivity.this, R.anim.splash_anim2));
                    }
                });
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // MainActivity is started and the splash finished before the ad is shown, so the
                // ad appears over the next screen. If the ad has not loaded within 3000 ms, none
                // is shown.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();

                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before its three seconds cancels the delayed steps, so MainActivity
        // does not open after the user has left.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
