/*
 * Lets the user position an image over the wallpaper's other layers, then returns a capture of the
 * arranged view. The image arrives in the static capturedBitmap. onCreate resizes it against the
 * screen size minus the status bar, centres it in a screen-sized bitmap and shows that in a
 * touchable ImageView. Stored back and middle layer files from WallpaperRenderer appear beneath it
 * when their paths are set. The done button renders cropContainer into capturedBitmap and returns
 * RESULT_OK with the launch extras copied. An interstitial ad loads in onCreate, reloads after
 * each close, and is shown only after finish() when one is ready.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.touch.ImageTouchListener;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.WallpaperRenderer;

public class AdjustLayerActivity extends AppCompatActivity {

    /**
     * Holds both the input and the output. CropLayerActivity fills it before this screen runs,
     * onCreate replaces it with the resized copy, and the done button replaces it again with the
     * capture that the caller reads after RESULT_OK.
     */
    public static Bitmap capturedBitmap;

    ImageView doneButton, backButton, mainImage,bottomImage, middleImage;

    int screenWidth, screenHeight;

    InterstitialAd interstitialAd;

    FrameLayout cropContainer;

    /**
     * Each call returns a new listener, and every button gets its own instance. They dispatch by
     * comparing the clicked view with the button fields, so those fields must be assigned first.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == doneButton) {

                    // Renders the current state of cropContainer, including any move the user made
                    // with touch, into the shared static bitmap before the result is sent.
                    capturedBitmap = WallpaperUtils.viewToBitmap(cropContainer);

                    // Falls back to an empty string only if reading the extra throws.
                    // getStringExtra returns null without throwing when "type" is absent, so null
                    // can still be passed on.
                    String type = "";
                    try {
                        type = getIntent().getStringExtra("type");
                    } catch (Exception ignored) {
                    }
                    Intent intent = new Intent();
                    intent.putExtra("type", type);
                    // Both flags are copied unchanged, so the caller can tell which layer the
                    // returned bitmap is for.
                    intent.putExtra("isFromMiddle", getIntent().getBooleanExtra("isFromMiddle", false));
                    intent.putExtra("isFromTop", getIntent().getBooleanExtra("isFromTop", false));
                    setResult(RESULT_OK, intent);
                    finish();
                    // Runs after finish(), so any loaded ad is shown as this screen closes. If
                    // none is ready, nothing is shown.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adjust_layer);

        MobileAds.initialize(this, getString(R.string.shining_app_id));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Requests a new ad after each close, so a later visit has a chance of finding one
                // loaded.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);
        FrameLayout baseLayer = findViewById(R.id.fl1);
        cropContainer = findViewById(R.id.fl2);

        mainImage = findViewById(R.id.iv1);
        bottomImage = findViewById(R.id.ivBottom);
        middleImage = findViewById(R.id.ivMiddle);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        // getRealSize reports the full display, including system bars. Older releases only have
        // getSize, which can leave those areas out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(pt);
        } else {
            display.getSize(pt);
        }
        screenWidth = pt.x;
        screenHeight = pt.y;

        // Takes the status bar off the height, so the image and canvas fit the area below it.
        screenHeight = screenHeight - WallpaperUtils.getStatusBarHeight(this);
        capturedBitmap = WallpaperUtils.scaleToCover(capturedBitmap, screenWidth, screenHeight);
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Centres the resized image on the canvas, and any overflow is clipped evenly. For
        // example, a 1200-pixel-wide image on a 1080-pixel screen is drawn at x = 540 - 600 = -60,
        // losing 60 pixels on each side.
        canvas.drawBitmap(capturedBitmap, screenWidth / 2.0f - capturedBitmap.getWidth() / 2.0f, screenHeight / 2.0f - capturedBitmap.getHeight() / 2.0f, null);

        mainImage.setImageBitmap(bitmap);
        mainImage.setOnTouchListener(new ImageTouchListener());


        backButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());


        if (WallpaperRenderer.backLayerPath != null) {
            bottomImage.setImageBitmap(BitmapFactory.decodeFile(WallpaperRenderer.backLayerPath));
            bottomImage.setVisibility(View.VISIBLE);
        }

        if (WallpaperRenderer.midLayerPath != null) {
            // When isFromMiddle is true, the stored middle image stays hidden, so it does not show
            // under the image being adjusted in its place.
            if (!getIntent().getBooleanExtra("isFromMiddle", false)) {
                middleImage.setImageBitmap(BitmapFactory.decodeFile(WallpaperRenderer.midLayerPath));
                middleImage.setVisibility(View.VISIBLE);
            }
        }

        Toast.makeText(this, "Adjust position of image as per phone screen.", Toast.LENGTH_LONG).show();
    }
}
