/*
 * Previews a layered parallax wallpaper full screen before it is applied. A ParallaxRenderer2
 * draws into a GLSurfaceView only on request, asking for frames through its RedrawListener, while
 * accelerometer readings steer it through setTargetOffset. The sensor and renderer start in
 * onStart and stop in onStop, and the renderer is released in onDestroy. The set button finishes
 * with RESULT_OK for the caller, while back finishes without it and may show an interstitial ad.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.sensor.AccelerometerListener;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;

public class SetAsWallpaperActivity extends AppCompatActivity {

    GLSurfaceView surfaceView;
    ParallaxRenderer2 renderer;
    AccelerometerListener parallaxSensor;

    Toolbar toolbar;
    ImageView backButton, setButton;

    Thread animationThread;
    /**
     * Start value of the zoom-out animation. startZoomAnimation runs only while it holds 30, and
     * the animation thread restores it when done.
     */
    float zoomLevel = 30.0f;

    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_as_wallpaper);

        // The interstitial is loaded at once and reloaded after each close so onBackPressed can
        // show one.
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

        surfaceView = findViewById(R.id.mySurface);
        toolbar = findViewById(R.id.tb1);
        backButton = findViewById(R.id.ivBack);
        setButton = findViewById(R.id.ivSetWallpaper);

        ((RelativeLayout.LayoutParams) toolbar.getLayoutParams()).topMargin = WallpaperUtils.getStatusBarHeight(this);
        backButton.setOnClickListener(createClickListener());
        setButton.setOnClickListener(createClickListener());

        // The callback lets the renderer ask for a frame itself, which the dirty-only render mode
        // set below relies on for each new frame.
        renderer = new ParallaxRenderer2(getApplicationContext(), new ParallaxRenderer2.RedrawListener() {
            @Override
            public void requestRender() {
                surfaceView.requestRender();
            }
        });

        // Set up the wallpaper surface
        // By default use OpenGL ver 2
        surfaceView.setEGLContextClientVersion(2);

        // Tell the surface to use our render class to draw stuff on the surface
        surfaceView.setRenderer(renderer);

        // Render the view only when there is a change in the drawing data
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The first two values of each reading become the renderer's target offset, moving the
        // layers as the device tilts.
        parallaxSensor = new AccelerometerListener(getApplicationContext(), new AccelerometerListener.ValuesCallback() {
            @Override
            public void onValues(float[] values) {
                renderer.setTargetOffset(values[0], values[1]);
            }
        }, 60);

        // The second call overrides the first, so the starting zoom is the saved effect strength
        // unless the zoom-out animation then takes over.
        renderer.setZoom(10f);
        renderer.setZoom(WallpaperUtils.getEffectStrength());
        startZoomAnimation();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            // Immersive flags are reapplied each time the window regains focus, keeping the
            // preview full screen.
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderer != null) {
            renderer.release();
        }
    }

    @Override
    protected void onStop() {
        // Paired with onStart: the sensor and renderer stop whenever the screen is not visible and
        // restart when it returns.
        parallaxSensor.stop();
        renderer.stopScroll();
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (parallaxSensor != null) {
            parallaxSensor.start();
        }
        if (renderer != null) {
            renderer.start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == setButton) {
                    // RESULT_OK is what MyWallpaperActivity's request 103 handler checks before
                    // saving the layer paths.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        };
    }

    private void startZoomAnimation() {
        // When zoom-out is enabled, a background thread steps the zoom from 30 down to 10 by 0.1
        // every 5 ms. That is about 200 steps, or roughly one second of sleeps, after which
        // zoomLevel is reset to 30.
        if (WallpaperUtils.isZoomOut() && zoomLevel == 30.0f) {
            animationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(zoomLevel >= 10f) {
                        renderer.setZoom(zoomLevel);
                        zoomLevel -= 0.1f;
                        try {
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    zoomLevel = 30.0f;
                }
            });
            animationThread.start();
        }
    }
}
