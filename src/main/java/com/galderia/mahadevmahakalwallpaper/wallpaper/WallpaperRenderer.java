/*
 * Renders up to four image layers as a tilt-driven parallax wallpaper on an OpenGL ES 2.0 surface.
 * Static path fields and reloadPending are set from outside; the next onDrawFrame decodes and
 * sizes the images on the GL thread and rebuilds the layer textures. A single-thread scheduler
 * started by start runs stepAnimation every 16 ms, easing offsets toward the targets from setTilt
 * and taking queued progress values, and calls FrameCallback when anything moved. onSurfaceCreated
 * must run before layers are built, and onSurfaceChanged before reloading, because decoding uses
 * the screen size and aspect it stores.
 */
package com.galderia.mahadevmahakalwallpaper.wallpaper;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class WallpaperRenderer implements GLSurfaceView.Renderer {
    /**
     * Scratch matrices: onDrawFrame rebuilds the view and combined matrices once per layer, while
     * the projection changes only in onSurfaceChanged.
     */
    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];
    /**
     * Read only in reloadTextures; a null path drops that layer at the next reload.
     */
    public static String backLayerPath;
    public static String midLayerPath;
    public static String foreLayerPath;
    public static String topLayerPath;
    /**
     * onDrawFrame clears this flag and then reloads all four layers on the GL thread.
     */
    public static boolean reloadPending;
    public static float tiltX;
    public static float tiltY;
    public static boolean recenter;
    private final ScheduledExecutorService scheduler;
    private FrameCallback callback;
    private TiledTexture midLayer;
    private TiledTexture foreLayer;
    private TiledTexture topLayer;
    private TiledTexture backLayer;
    /**
     * setTilt writes the targets, stepAnimation moves the offsets toward them, and onDrawFrame
     * reads the offsets.
     */
    private float targetX, targetY;
    private float offsetX, offsetY;
    private int smoothing;
    private ScheduledFuture<?> frameTask;    // schedules animation frames
    private float zoom;
    private float aspectRatio;
    private int screenHeight;
    private int screenWidth;
    private float imageAspect;
    private float cameraZ;
    private float overscale; // 1.0 = no overzoom
    /**
     * Largest horizontal camera shift that progress can add, set in updateZoom.
     */
    private float maxShift;
    private float sensitivity = 1.0f;
    /**
     * One value is taken per animation tick; at capacity 10 the queue drops its oldest value when
     * another is added.
     */
    private Queue<Float> valueQueue = new CircularFifoQueue<>(10);
    /**
     * 0.5 leaves the image centred; 0 and 1 shift it by plus and minus maxShift.
     */
    private float progress = 0.5f;

    /**
     * Bounds are inclusive, e.g. clamp(3, -2.3, 2.3) returns 2.3.
     */
    public static float clamp(float value, float min, float max) {
        if (value <= min) return min;
        if (value >= max) return max;
        return value;
    }

    /**
     * The frame timer does not run until start is called; smoothing 3 makes each tick cover a
     * third of the remaining distance.
     */
    public WallpaperRenderer(Context context, FrameCallback cb) {
        scheduler = Executors.newScheduledThreadPool(1);
        smoothing = 3;
        callback = cb;
    }

    // Decodes a bitmap, crops it to the screen aspect and caps its height at 1.1x the screen height
    private Bitmap decodeBitmap(InputStream is) {
        Bitmap b = BitmapFactory.decodeStream(is);
        if (b == null) return null;

        float bitmap_width = (float) b.getWidth();
        float bitmap_height = (float) b.getHeight();
        // Kept in the field, so after a reload imageAspect belongs to the last image that decoded,
        // in back, mid, fore, top order, and updateZoom sizes the overscan from it.
        imageAspect = bitmap_width / bitmap_height;

        // Image narrower than the screen: a 1000x3000 image on a 0.5 screen keeps a band 2000 high
        // starting at y = 500.
        if (imageAspect < aspectRatio) {
            overscale = 1f;
            Bitmap cropped = Bitmap.createBitmap(
                    b,
                    0,
                    (int) (bitmap_height - (bitmap_width / aspectRatio)) / 2,
                    (int) bitmap_width,
                    (int) (bitmap_width / aspectRatio)
            );
            b.recycle();
            // Safe downscale if the cropped image is much larger than the screen
            if (cropped.getHeight() > screenHeight * 1.1) {
                double targetH = screenHeight * 1.1;
                double targetW = targetH * aspectRatio;
                Bitmap safe = Bitmap.createScaledBitmap(cropped, (int) targetW, (int) targetH, true);
                cropped.recycle();
                return safe;
            }
            return cropped;
        } else {
            // For wide images: limit maximum size to screenHeight*1.1 * imageAspect
            if (b.getHeight() > screenHeight * 1.1) {
                double targetH = screenHeight * 1.1;
                double targetW = targetH * imageAspect;
                Bitmap safe = Bitmap.createScaledBitmap(b, (int) targetW, (int) targetH, true);
                b.recycle();
                return safe;
            }
            return b;
        }
    }

    private void reloadTextures() {
        InputStream is = null;

        try {
            is = backLayerPath != null ? new FileInputStream(backLayerPath) : null;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The old layer is released before the new file is decoded, so a failed open or decode
        // leaves no layer, not the previous one.
        if (backLayer != null) {
            backLayer.release();
        }

        // A file that does not decode leaves its layer out, as a missing one does.
        Bitmap b = is == null ? null : decodeBitmap(is);
        if (b == null) {
            backLayer = null;
        } else {

            // Always scale to screenHeight
            b = Bitmap.createScaledBitmap(
                    b,
                    screenWidth + 75,
                    screenHeight,
                    true
            );

            // The back bitmap is stretched to 75 pixels wider than the screen at screen height,
            // whatever its decoded aspect.
            backLayer = new TiledTexture(b);

        }
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            is = midLayerPath != null ? new FileInputStream(midLayerPath) : null;
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        if (midLayer != null) {
            midLayer.release();
        }

        b = is == null ? null : decodeBitmap(is);
        if (b == null) {
            midLayer = null;
        } else {

            // Scaled to cover the screen, then drawn centred on a screen-sized canvas, so overflow
            // is cut equally from both sides.
            b = WallpaperUtils.scaleToCover(b, screenWidth, screenHeight);

            Bitmap output = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawBitmap(b, (screenWidth / 2f) - (b.getWidth() / 2f), (screenHeight / 2f) - (b.getHeight() / 2f), null);

            midLayer = new TiledTexture(output);
        }
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            is = foreLayerPath != null ? new FileInputStream(foreLayerPath) : null;
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        if (foreLayer != null) {
            foreLayer.release();
        }

        // Foreground and top get the bitmap exactly as decodeBitmap returned it, with its cropped
        // or capped size.
        if (is == null) {
            foreLayer = null;
        } else {
            b = decodeBitmap(is);
            foreLayer = new TiledTexture(b);
        }
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            is = topLayerPath != null ? new FileInputStream(topLayerPath) : null;
        } catch (IOException e) {
            e.printStackTrace();
            is = null;
        }

        if (topLayer != null) {
            topLayer.release();
        }

        if (is == null) {
            topLayer = null;
        } else {

            b = decodeBitmap(is);

            topLayer = new TiledTexture(b);
        }
        try {
            if (is != null) is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after all four decodes so the overscan uses the final imageAspect.
        updateZoom();
        System.gc();
    }


    /**
     * With sensitivity 1 the overscale limit is 1 + 1/3. On a 0.5 screen, a 0.6 image gives
     * overscale 1.2 and maxShift 0.1, while a 1.0 image is capped at 1.333 and gives maxShift
     * about 0.167.
     */
    private void updateZoom() {
        if (sensitivity > 0) {
            if (imageAspect > aspectRatio * ((1f / (sensitivity * 3f)) + 1f)) {
                overscale = (1f / (sensitivity * 3f)) + 1f;
            } else if (imageAspect >= aspectRatio) {
                overscale = imageAspect / aspectRatio;
            } else
                overscale = 1f;
        } else overscale = 1f;
        maxShift = (overscale - 1f) * aspectRatio;
        // Portrait divides zoom by the aspect and landscape multiplies by it: zoom 0.06 on a 0.5
        // screen gives cameraZ -0.88, and zoom still 0 gives -1.
        cameraZ = (aspectRatio < 1.0f ? (zoom / aspectRatio) : zoom * aspectRatio) - 1.0f;
    }


    /**
     * Runs on the scheduler thread. With smoothing 3 and a gap of 0.03, the first tick moves 0.01,
     * the next about 0.0067, and so on. Easing stops once both gaps are 0.0001 or less.
     */
    private void stepAnimation() {
        final float dx = targetX - offsetX;
        final float dy = targetY - offsetY;

        boolean move = false;
        if (Math.abs(dx) > 0.0001 || Math.abs(dy) > 0.0001) {
            move = true;
            offsetX += (dx) / (smoothing * 1f);
            offsetY += (dy) / (smoothing * 1f);
        }
        // A queued progress value counts as movement even when the offsets are already settled.
        if (!valueQueue.isEmpty()) {
            progress = valueQueue.poll();
            move = true;
        }
        if (move)
            callback.onFrameChanged();
    }

    /**
     * The scheduler is shut down as well, so start can no longer schedule frames after this.
     */
    public void release() {
        if (backLayer != null)
            backLayer.release();

        if (midLayer != null)
            midLayer.release();

        if (foreLayer != null)
            foreLayer.release();

        if (topLayer != null)
            topLayer.release();

        cancelFrameTask();
        scheduler.shutdown();
    }

    public void setTilt(float ax, float ay) {
        // Subtracts 6 from ay, so an input of 6 maps to no vertical tilt.
        ay -= 12 / 2f;
        // With inverted axes, onDrawFrame uses x for vertical movement, so its range is halved:
        // targets span ±0.0575 instead of ±0.115.
        ax = WallpaperUtils.isInvertAxis() ? clamp(ax, -1.15f, 1.15f) : clamp(ax, -2.3f, 2.3f);
        ay = clamp(ay, -1.15f, 1.15f);

        targetX = ax * (0.05f);
        targetY = ay * (0.05f);
    }

    public void setZoomLevel(int level) {
        // Level 10 gives zoom 0.06, and level 0 gives 0.03.
        zoom = level * 0.003f + 0.03f;
        updateZoom();
        callback.onFrameChanged();
    }

    public void start() {
        // Cancel any previous animator
        cancelFrameTask();
        // The first tick runs immediately, then every 16 ms, about 60 ticks per second.
        frameTask = scheduler.scheduleAtFixedRate(frameUpdater, 0, 16, TimeUnit.MILLISECONDS);
    }

    public void setSmoothing(int newSmoothing) {
        smoothing = newSmoothing;
    }

    private final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    public void cancelFrameTask() {
        // Passing true interrupts a tick that is already running.
        if (frameTask != null) frameTask.cancel(true);
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        if (reloadPending) {
            reloadPending = false;
            reloadTextures();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // progress 0 adds +maxShift, 0.5 adds nothing and 1 adds -maxShift.
        float ox = offsetX + ((maxShift) * (((progress * -2f) + 1f))), oy = offsetY;
        // Swaps the axes, so the progress shift moves the view vertically.
        if (WallpaperUtils.isInvertAxis()) {
            ox = offsetY;
            oy = offsetX + ((maxShift) * (((progress * -2f) + 1f)));
        }

        //for 3d effect
        float depthFactor = 1.2f;
        // The divisors 1.2, 2 and 3 give each layer its own camera shift: for ox = 0.12, back
        // moves 0.1, mid 0.06 and foreground 0.04.
        float camX = ox / depthFactor;
        float camY = oy / depthFactor;
        Matrix.setLookAtM(viewMatrix, 0,
                camX, camY, cameraZ,          // eye moves with tilt
                camX, camY, 0f,   // look at layer center
                0f, 1f, 0f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        // Layers are drawn far to near so that alpha blending composites each nearer layer over
        // the ones behind it.
        if (backLayer != null)
            backLayer.draw(mvpMatrix, 1); // Far
        // Mid parallax layer
        float depthFactor2 = 2f;
        float camX2 = ox / depthFactor2;
        float camY2 = oy / depthFactor2;
        Matrix.setLookAtM(viewMatrix, 0,
                camX2, camY2, cameraZ,          // eye moves with tilt
                camX2, camY2, 0f,   // look at layer center
                0f, 1f, 0f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        if (midLayer != null)
            midLayer.draw(mvpMatrix, 2);
        // Foreground parallax layer
        float depthFactor3 = 3f;
        float camX3 = ox / depthFactor3;
        float camY3 = oy / depthFactor3;
        Matrix.setLookAtM(viewMatrix, 0,
                camX3, camY3, cameraZ,          // eye moves with tilt
                camX3, camY3, 0f,   // look at layer center
                0f, 1f, 0f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        if (foreLayer != null)
            foreLayer.draw(mvpMatrix, 3);

        // The top layer uses the full offset with no divisor, so it moves the most.
        Matrix.setLookAtM(viewMatrix, 0,
                ox, oy, cameraZ,          // eye moves with tilt
                ox, oy, 0f,   // look at layer center
                0f, 1f, 0f);

        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

        if (topLayer != null)
            topLayer.draw(mvpMatrix, 3); // Near
    }

    @Override
    public void onSurfaceChanged(GL10 glUnused, int width, int height) {
        // Guards the aspect division against a zero-height surface.
        if (height == 0) height = 1;
        aspectRatio = (float) width / height;
        screenHeight = height;
        screenWidth = width;
        GLES20.glViewport(0, 0, width, height);
        // The near plane at 0.1 with a half-height of 0.1 gives a 90° vertical field of view; the
        // horizontal extent is scaled by the aspect.
        Matrix.frustumM(projectionMatrix, 0, -0.1f * aspectRatio, 0.1f * aspectRatio, -0.1f, 0.1f, 0.1f, 2f);
        // Textures are rebuilt at the new size on the next frame.
        reloadPending = true;
        callback.onFrameChanged();
    }

    @Override
    public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Set blending factors for RGB and Alpha
        GLES20.glBlendFuncSeparate(
                GLES20.GL_SRC_ALPHA,            // Source RGB factor
                GLES20.GL_ONE_MINUS_SRC_ALPHA,  // Dest RGB factor
                GLES20.GL_ONE,                  // Source Alpha factor
                GLES20.GL_ONE                   // Dest Alpha factor
        );
        GLES20.glClearColor(0f, 0f, 0f, 1.0f);
        // Called once the GL context exists, before any layer is built or drawn.
        TiledTexture.initProgram();
    }

    /**
     * Invoked from the scheduler thread in stepAnimation, the GL thread in onSurfaceChanged, and
     * the caller's thread in setZoomLevel.
     */
    public interface FrameCallback {
        void onFrameChanged();
    }
}
