/*
 * Runs a GL live wallpaper whose engine passes accelerometer tilt, launcher scroll offsets,
 * touches and preference changes to a ParallaxRenderer. onCreate builds the renderer, sensor and
 * preferences that every later callback uses, so it must run first. Static baseX/baseY hold the
 * neutral tilt reading. It is captured on the first sensor sample after ParallaxRenderer.start
 * sets recenter, or after a double tap sets resetRequested. Visibility changes start and stop both
 * sensor and renderer. While battery-saver tracking is on and the system is in power-save mode,
 * only the renderer is toggled and the tilt stays zeroed.
 */
package com.galderia.mahadevmahakalwallpaper.wallpaper;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.galderia.mahadevmahakalwallpaper.R;
import com.galderia.mahadevmahakalwallpaper.gl.GLWallpaperService;
import com.galderia.mahadevmahakalwallpaper.sensor.AccelerometerListener;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

public class LiveWallpaperService
        extends GLWallpaperService {

    /**
     * Neutral tilt reading that ParallaxRenderer.applyTilt subtracts from every sample, so the
     * pose held at recenter time draws unshifted.
     */
    public static float baseX = 0;
    public static float baseY = 0;
    /**
     * Set by ParallaxRenderer.start and cleared by the next onValues once that sample has been
     * stored as the new base.
     */
    public static boolean recenter = false;
    /**
     * Static, so the zoom animation thread reads it as its loop condition and stops early when the
     * wallpaper is hidden.
     */
    static volatile boolean visible = false;

    @Override
    public WallpaperService.Engine onCreateEngine() {
        return new LiveEngine();
    }

    private class LiveEngine
            extends GLEngine
            implements ParallaxRenderer.RenderRequester,
            SharedPreferences.OnSharedPreferenceChangeListener, AccelerometerListener.ValuesCallback {

        private SharedPreferences prefs;
        private AccelerometerListener sensor;
        private ParallaxRenderer renderer;


        private BroadcastReceiver powerSaveReceiver;
        private boolean powerAware = false;
        private boolean powerSaving = false;


        Thread animationThread;
        /**
         * 30 is the idle value: animateZoomOut starts a thread only when it is 30, and the thread
         * puts it back to 30 when done, so overlapping calls start at most one thread.
         */
        volatile float zoomLevel = 30;



         /**
          * True for 500 ms after a first touch-down; a second down inside that window counts as a
          * double tap.
          */
         boolean touchPending = false;
         boolean resetRequested = false;
        /**
         * With zoom-out enabled, steps the zoom level from 30 down by 0.1 every 5 ms until it
         * falls below 10. That is about 200 steps, roughly one second plus the cost of setZoom.
         * Hiding the wallpaper ends the loop early, and zoomLevel is still reset to 30.
         */
        private void animateZoomOut() {


            if (WallpaperUtils.isZoomOut() && zoomLevel == 30)
            {
                animationThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        while (zoomLevel >= 10 && visible) {

                            renderer.setZoom(zoomLevel);
                            zoomLevel -= 0.1f;
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        zoomLevel = 30;
                    }
                });
                animationThread.start();
            }
        }


        @Override
        public void requestRender() {
            super.requestRender();
        }



        /**
         * Returns early when the state is unchanged, so repeated preference events never register
         * the receiver twice. The receiver exists only on API 21+, but powerAware is updated on
         * every level.
         */
        void setPowerSaveReceiver(boolean enable) {
            if (powerAware == enable) {
                return;
            }
            powerAware = enable;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                if (powerAware) {
                    powerSaveReceiver = new BroadcastReceiver() {
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            // Re-reads the mode on each broadcast. Entering power save stops the
                            // sensor and zeroes the tilt; leaving it restarts the sensor, but only
                            // while visible.
                            powerSaving = powerManager.isPowerSaveMode();
                            if (powerSaving && isVisible()) {
                                sensor.stop();
                                renderer.applyTilt(0, 0);
                            } else if (!powerSaving && isVisible()) {
                                sensor.start();
                            }
                        }
                    };
                    IntentFilter f = new IntentFilter();
                    f.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
                    registerReceiver(powerSaveReceiver, f);
                    // Applies the current mode at once, since the broadcast only fires on later
                    // changes.
                    powerSaving = powerManager.isPowerSaveMode();
                    if (powerSaving && isVisible()) {
                        sensor.stop();
                        renderer.applyTilt(0, 0);
                    }
                } else {
                    unregisterReceiver(powerSaveReceiver);
                    powerSaving = powerManager.isPowerSaveMode();
                    if (powerSaving && isVisible()) {
                        sensor.start();
                    }
                }
            }
        }



        private LiveEngine() {
            super();
        }

        @Override
        public void onValues(float[] values) {
            // Captures this sample as the new base, so the tilt passed to applyTilt right after a
            // recenter is zero.
            if (recenter || resetRequested) {
                // In landscape the two sensor axes are swapped, so the base and the tilt stay in
                // screen-horizontal and screen-vertical order.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    baseX = values[1];
                    baseY = values[0];
                } else {
                    baseX = values[0];
                    baseY = values[1];
                }
                recenter = false;
                resetRequested = false;
            }
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                renderer.applyTilt(values[1], values[0]);
            } else renderer.applyTilt(values[0], values[1]);
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            new WallpaperUtils(getApplicationContext());
            // The client version and config chooser are set before setRenderer, as
            // GLSurfaceView-style setup requires. The chooser asks for 8-bit RGB with no alpha,
            // depth or stencil bits.
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            renderer = new ParallaxRenderer(getApplicationContext(), this) ;
            setRenderer(renderer);
            // API 26+ renders on request, driven by the renderer's requestRender calls.
            setRenderMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? GLSurfaceView.RENDERMODE_WHEN_DIRTY : GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            sensor = new AccelerometerListener(getApplicationContext(), this, 60);
            prefs = LiveWallpaperService.this.getSharedPreferences(getString(R.string.app_name),
                    Context.MODE_PRIVATE);
            prefs.registerOnSharedPreferenceChangeListener(this);
            // Starts at zoom level 10, the level the zoom-out animation ends on.
            renderer.setZoom(10);
            renderer.setSmoothSteps(WallpaperUtils.getEffectStrength());
            renderer.setSmoothing(WallpaperUtils.isScrolling());
            setPowerSaveReceiver(WallpaperUtils.isBatterySaver());
        }

        @Override
        public void onDestroy() {
            sensor.stop();
            // unregisterReceiver throws if the receiver was never registered or was already
            // removed when battery saver was turned off, so the exception is swallowed.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    unregisterReceiver(powerSaveReceiver);
                }
            } catch (Exception ignored) {
            }
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            if (renderer != null) {
                renderer.release();
            }
            super.onDestroy();
        }

        @Override
        public void onOffsetsChanged(
                float xOffset,
                float yOffset,
                float xOffsetStep,
                float yOffsetStep,
                int xPixelOffset,
                int yPixelOffset
        ) {

            // In preview the launcher offsets are ignored, so the image stays at the renderer's
            // default centred position of 0.5.
            if (!isPreview()) {
                renderer.onInput(xOffset, yOffset);
                // Passes the page step as the sensitivity; with five home pages the step is 0.25,
                // which widens the horizontal overscan in updateScale.
                renderer.setSensitivity(xOffsetStep, yOffsetStep);
            }
        }

        @Override
        public void onSharedPreferenceChanged(
                SharedPreferences preferences,
                String key
        ) {

            // Keys other than these four are ignored.
            switch (key) {

                case "batterySaver": {
                    setPowerSaveReceiver(WallpaperUtils.isBatterySaver());
                    break;
                }
                case "scrolling": {
                    renderer.setSmoothing(WallpaperUtils.isScrolling());
                    break;
                }
                case "effectStrength": {
                    renderer.setSmoothSteps(WallpaperUtils.getEffectStrength());
                    break;
                }
                case "range": {
                    // The stored value is used as a zoom level directly, defaulting to 10, the
                    // same level onCreate starts with.
                    renderer.setZoom(preferences.getInt(key, 10));
                    break;
                }
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // a second touch within 500 ms counts as a double tap
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (touchPending) {
                    touchPending = false;
                    if (WallpaperUtils.isDoubleTap()) {
                        resetRequested = true;
                    }
                } else {
                    touchPending = true;
                    // The Handler is created on the thread delivering touches; after 500 ms it
                    // ends the window, so a third tap starts a new one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touchPending = false;
                        }
                    }, 500);
                }
            }
            super.onTouchEvent(event);
        }

        @Override
        public void onVisibilityChanged(
                boolean v
        ) {
            visible = v;
            animateZoomOut();

            // In power-save mode the sensor is left stopped and only rendering is toggled.
            if (powerAware && powerSaving) {
                if (visible) {
                    renderer.start();
                } else {
                    renderer.stop();
                }
            } else if (visible) {
                sensor.start();
                renderer.start();
            } else {
                sensor.stop();
                renderer.stop();
            }
        }
    }
}
