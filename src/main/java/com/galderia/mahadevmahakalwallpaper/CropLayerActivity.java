/*
 * Lets the user flip, rotate and crop an image with a fixed screen-shaped frame, then hands the
 * result to AdjustLayerActivity. The image arrives in the static sourceBitmap. onCreate resizes it
 * against the full display size and loads it into the CropLayer view. The frame ratio comes from
 * WallpaperUtils.screenWidth and screenHeight. Flip and rotate replace sourceBitmap and reload the
 * view. Done resizes the crop into AdjustLayerActivity.capturedBitmap and returns RESULT_OK
 * without extras.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.crop.CropLayer;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

public class CropLayerActivity extends AppCompatActivity {

    /**
     * Set by the caller before launch. Each flip or rotate replaces it with the transformed copy.
     */
    public static Bitmap sourceBitmap;

    CropLayer cropView;
    ImageView doneButton, backButton, flipButton, rotateButton;

    InterstitialAd interstitialAd;

    int screenWidth, screenHeight;

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == flipButton) {
                    // The transformed bitmap is fed back to cropView so the next crop works on
                    // what is on screen. Repeated flips and rotations stack, because each one
                    // starts from the previous result.
                    sourceBitmap = WallpaperUtils.flipBitmap(sourceBitmap, true, false);
                    cropView.setImageBitmap(sourceBitmap);
                } else if (view == rotateButton) {
                    sourceBitmap = WallpaperUtils.rotateBitmap(sourceBitmap, 90.0f);
                    cropView.setImageBitmap(sourceBitmap);
                } else if (view == doneButton) {
                    // The crop result reaches the next screen only through this static field,
                    // because the result intent carries no data.
                    AdjustLayerActivity.capturedBitmap = WallpaperUtils.scaleToCover(cropView.getCroppedImage(), WallpaperUtils.screenWidth, WallpaperUtils.screenHeight);
                    setResult(RESULT_OK);
                    finish();
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        };
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_layer);

        MobileAds.initialize(this, getString(R.string.shining_app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        //adview
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        backButton = findViewById(R.id.ivBack);
        flipButton = findViewById(R.id.ivFlip);
        rotateButton = findViewById(R.id.ivRotate);
        doneButton = findViewById(R.id.ivDone);
        cropView = findViewById(R.id.cropImg);


        backButton.setOnClickListener(createClickListener());
        flipButton.setOnClickListener(createClickListener());
        rotateButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());

        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // DisplayMetrics height can leave out the navigation bar, so its height is added back.
        // From Android P the status bar height is also added, to size the image for the whole
        // physical screen.
        screenHeight = dm.heightPixels + WallpaperUtils.getNavigationBarHeight(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            screenHeight = screenHeight + WallpaperUtils.getStatusBarHeight(this);
        }
        sourceBitmap = WallpaperUtils.scaleToCover(sourceBitmap, screenWidth, screenHeight);

        cropView.setImageBitmap(sourceBitmap);

        // These fields are reused for the crop frame, which uses WallpaperUtils' dimensions
        // instead of the display values computed above.
        screenWidth = WallpaperUtils.screenWidth;
        screenHeight = WallpaperUtils.screenHeight;

        // The frame ratio is height over width. For example, 1080 by 2160 gives 2.0, so the frame
        // is set to 1 : 2.
        float aspectRatio = (float) screenHeight / (float) screenWidth;

        cropView.setAspectRatio(1f, aspectRatio);
        cropView.setFixedAspectRatio(true);

        // Apply the ratio again once the crop view has been laid out
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Uses the same ratio as the first call, because the 10 ms delay runs after
                // onCreate has returned.
                cropView.setAspectRatio(1f, aspectRatio);
                cropView.setFixedAspectRatio(true);
            }
        }, 10);
    }
}
