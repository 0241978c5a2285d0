/*
 * Loads up to four image files from the static paths into GPU textures and draws them back to top
 * through a perspective camera, shifting each layer by its own fraction of one pan value. A
 * one-thread scheduler runs frameTick every 16 ms. Each tick moves offsetX/offsetY around a
 * rectangle, eases currentX/currentY toward the target that setTargetOffset sets, and asks the
 * RedrawListener for a frame when something moved. onSurfaceChanged records the view size and sets
 * needsReload, so the next onDrawFrame rebuilds the layers on the GL thread. onSurfaceCreated must
 * run first, because it builds the shader and the tile limit that TiledTexture needs.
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
import java.io.InputStream;
import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/******************************
 * Renders up to four image layers with a different parallax shift per layer,
 * optionally moving the camera around automatically.
 * ************************/
public class ParallaxRenderer2 implements GLSurfaceView.Renderer {

    /**
     * Asked for a frame by setZoom, onSurfaceChanged and stepPosition; stepPosition calls it from
     * the scheduler's thread.
     */
    public interface RedrawListener {
        void requestRender();
    }

    private RedrawListener listener;

    /**
     * Pins v into [min, max]: clamp(3, -2.3, 2.3) gives 2.3, while clamp(-0.4, -2.3, 2.3) gives
     * -0.4.
     */
    public static float clamp(float v, float min, float max) {
        if (v <= min) return min;
        if (v >= max) return max;
        return v;
    }

    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    // Config
    public static float minOffsetX = -1.0f;
    /**
     * Corners of the rectangle frameTick traces; setTargetOffset also uses the Y limits to pull y
     * back near an edge.
     */
    public static float maxOffsetX = 1.0f;
    public static float minOffsetY = -1.0f;
    public static float maxOffsetY = 1.0f;

    // Scroll params
    public static float speedPerMs = 0.001f; // normalized units per millisecond
    /**
     * Reset to the minimum corner by start. With speedPerMs 0.001 and a 16 ms tick, each step
     * moves about 0.016, so one side of the default -1..1 square takes about 2 seconds.
     */
    public static float offsetX = minOffsetX;
    public static float offsetY = minOffsetY;
    public static int scrollPhase = 0; // which side we're on
    /**
     * Zero means no tick has run yet; frameTick then takes the current time, so the first delta is
     * 0 and nothing moves.
     */
    public static long lastFrameTime = 0;
    private final ScheduledExecutorService scheduler =
            Executors.newScheduledThreadPool(1);
    private ScheduledFuture<?> scrollTask;

    private float zoom;
    /**
     * Width/height of the last bitmap loadBitmap decoded, taken before cropping; updateZoom
     * compares it with the screen aspect.
     */
    private float imageAspect;
    private float aspect;
    /**
     * aspect * (zoomScale - 1): how far the sensor offset can pan sideways.
     */
    private float panRange;
    private float cameraZ;

    private float currentX;
    private float currentY;
    private float targetX;
    private float targetY;

    /**
     * A positive limit caps zoomScale at 1 + 1/(3 * zoomLimit), which is 1.333 for 1; zero or less
     * fixes zoomScale at 1.
     */
    private float zoomLimit = 1.0F;
    private float zoomScale;
    /**
     * Keeps at most ten values and drops the oldest when full; stepPosition moves one per tick
     * into sensorOffset.
     */
    private Queue<Float> pendingValues = new CircularFifoQueue<>(10);
    private int viewHeight;
    private int viewWidth;
    /**
     * 0.5 zeroes the sensor term of panX, since 0.5 * -2 + 1 = 0.
     */
    private float sensorOffset = 0.5F;
    private int smoothingDivisor = 3;

    private TiledTexture backLayer;     // background
    private TiledTexture midLayer;      // middle layer
    private TiledTexture frontLayer;    // foreground

    private TiledTexture topLayer;     // top layer, drawn last

    public static String backPath;
    public static String midPath;
    public static String frontPath;
    public static String topPath;

    public static boolean needsReload = false;

    public ParallaxRenderer2(Context context, RedrawListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null if decoding fails. An image narrower than the screen loses equal strips from
     * top and bottom to match the screen ratio: 1000x3000 on a 1080x2400 screen keeps 1000x2222
     * from row 388. A result taller than 1.1 times the view height (2640 px here) is scaled to
     * that height, keeping its ratio.
     */
    private Bitmap loadBitmap(InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        if (bitmap == null) return null;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        imageAspect = (float) w / (float) h;

        if (imageAspect < aspect) {
            zoomScale = 1.0f;
            int newH = (int) ((float) w / aspect);
            int offset = ((int) (h - (float) w / aspect)) / 2;
            Bitmap cropped = Bitmap.createBitmap(bitmap, 0, offset, w, newH);
            bitmap.recycle();
            bitmap = cropped;
            if (bitmap.getHeight() > viewHeight * 1.1) {
                Bitmap scaled =
                        Bitmap.createScaledBitmap(bitmap, (int) (viewHeight * 1.1 * aspect), (int) (viewHeight * 1.1), true);
                bitmap.recycle();
                bitmap = scaled;
            }
        } else {
            if (bitmap.getHeight() > viewHeight * 1.1) {
                Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        (int) (viewHeight * 1.1 * imageAspect),
                        (int) (viewHeight * 1.1),
                        true);
                bitmap.recycle();
                bitmap = scaled;
            }
        }

        return bitmap;
    }

    /**
     * Rebuilds the four layers in turn: open the file if its path is set, delete the old textures,
     * decode through loadBitmap, build a TiledTexture, then close the stream. It creates and
     * deletes GL textures, so it needs the GL context current, which is why onDrawFrame calls it.
     * A layer that cannot be opened or decoded becomes null.
     */
    private void reloadTextures() {

        InputStream backTextureStream = null;
        try {
            if (backPath != null) backTextureStream = new FileInputStream(backPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (backLayer != null) backLayer.release();

        // A file that does not decode leaves its layer out, as a missing one does.
        Bitmap bitmap = backTextureStream == null ? null : loadBitmap(backTextureStream);
        if (bitmap == null)
            backLayer = null;
        else {
            // shrink the back bitmap by the ratio difference, or enlarge it past the screen size
            int scaledW = viewWidth;
            int scaledH = viewHeight;
            // Ratio of the bitmap's height/width to the screen's. For 1760x2640 on 1080x2400 it is
            // 1.5 / 2.222 = 0.675, so the bitmap shrinks to 1188x1782. At 1 or more the bitmap is
            // stretched to the screen size plus 120 px each way, ignoring its own ratio.
            float backScale =
                    ((float) bitmap.getHeight() / bitmap.getWidth()) /
                            ((float) viewHeight / viewWidth);
            if (backScale < 1) {
                scaledW = (int) (bitmap.getWidth() * backScale);
                scaledH = (int) (bitmap.getHeight() * backScale);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
            } else {
                scaledW += 120;
                scaledH += 120;
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledW, scaledH, true);
            }
            backLayer = new TiledTexture(bitmap);
        }


        if (backTextureStream != null) {
            try {
                backTextureStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream midTextureStream = null;
        try {
            if (midPath != null) midTextureStream = new FileInputStream(midPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (midLayer != null) midLayer.release();

        Bitmap imgMid = midTextureStream == null ? null : loadBitmap(midTextureStream);
        if (imgMid == null)
            midLayer = null;
        else {
            imgMid = WallpaperUtils.scaleToCover(imgMid, viewWidth, viewHeight);

            Bitmap midBg =
                    Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(midBg);

            // center crop if image > screen
            float left = (viewWidth / 2f) - (imgMid.getWidth() / 2f);
            float top = (viewHeight / 2f) - (imgMid.getHeight() / 2f);

            // If the scaled image is 1200x2500 on 1080x2400, left is -60 and top -50, so 60 px and
            // 50 px fall off each side.
            canvas.drawBitmap(imgMid, left, top, null);

            midLayer = new TiledTexture(midBg);
        }


        if (midTextureStream != null) {
            try {
                midTextureStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream frontTextureStream = null;
        try {
            if (frontPath != null) frontTextureStream = new FileInputStream(frontPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (frontLayer != null) frontLayer.release();

        Bitmap imgFront = frontTextureStream == null ? null : loadBitmap(frontTextureStream);
        if (imgFront == null)
            frontLayer = null;
        else {

            imgFront = WallpaperUtils.scaleToCover(imgFront, viewWidth, viewHeight);

            Bitmap frontBg =
                    Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(frontBg);

            // center crop if image > screen
            float left = (viewWidth / 2f) - (imgFront.getWidth() / 2f);
            float top = (viewHeight / 2f) - (imgFront.getHeight() / 2f);

            canvas.drawBitmap(imgFront, left, top, null);

            frontLayer = new TiledTexture(frontBg);

        }

        if (frontTextureStream != null) {
            try {
                frontTextureStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        InputStream topTextureStream = null;
        try {
            if (topPath != null) topTextureStream =
                    new FileInputStream(topPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (topLayer != null) topLayer.release();

        Bitmap imgTop = topTextureStream == null ? null : loadBitmap(topTextureStream);
        if (imgTop != null) {
            imgTop = WallpaperUtils.scaleToCover(imgTop, viewWidth, viewHeight);

            Bitmap topBg =
                    Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(topBg);

            // center crop if image > screen
            float left = (viewWidth / 2f) - (imgTop.getWidth() / 2f);
            float top = (viewHeight / 2f) - (imgTop.getHeight() / 2f);

            canvas.drawBitmap(imgTop, left, top, null);

            topLayer = new TiledTexture(topBg);
        } else {
            topLayer = null;
        }

        if (topTextureStream != null) {
            try {
                topTextureStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        updateZoom();
    }

    /**
     * Picks zoomScale from how much wider the image is than the screen. With aspect 0.45, an image
     * ratio of 0.5 gives 0.5 / 0.45 = 1.111 and panRange 0.05. A ratio of 0.667 exceeds 0.45 *
     * 1.333 = 0.6, so it is capped at 1.333 with panRange 0.15. At cameraZ -1 the frustum shows
     * exactly the -1..1 height of a quad at z 0; larger zoom moves the camera closer.
     */
    private void updateZoom() {
        if (zoomLimit > 0) {
            if (imageAspect > (aspect * (1 + 1f / (3 * zoomLimit)))) {
                zoomScale = (1 + 1f / (3 * zoomLimit));
            } else if (imageAspect >= aspect) {
                zoomScale = imageAspect / aspect;
            } else {
                zoomScale = 1f;
            }
        } else {
            zoomScale = 1;
        }
        panRange = aspect * (zoomScale - 1);
        if (aspect < 1)
            cameraZ = -1 + zoom / aspect;
        else
            cameraZ = -1 + zoom * aspect;
    }

    /**
     * Called each tick. It moves current toward target by a fraction: a gap of 0.09 with divisor 3
     * shrinks to 0.06, then 0.04, and stops once both gaps are at most 0.0001. It then takes at
     * most one queued sensor value, and asks for a frame only if either step happened.
     */
    private void stepPosition() {
        float diffX = targetX - currentX;
        float diffY = targetY - currentY;

        boolean moved = false;

        if (Math.abs(diffX) > 0.0001 || Math.abs(diffY) > 0.0001) {
            currentX += (targetX - currentX) / smoothingDivisor * 1f;
            currentY += (targetY - currentY) / smoothingDivisor * 1f;
            moved = true;
        }

        if (!pendingValues.isEmpty()) {
            sensorOffset = pendingValues.poll();
            moved = true;
        }

        if (moved) listener.requestRender();
    }

    /**
     * Deletes GL textures, so it needs the GL context current; start cannot schedule on the
     * scheduler after its shutdown here.
     */
    public void release() {
        if (backLayer != null) backLayer.release();
        if (midLayer != null) midLayer.release();
        if (frontLayer != null) frontLayer.release();
        if (topLayer != null) topLayer.release();
        stopScroll();
        scheduler.shutdown();
    }

    /**
     * Maps the value linearly, so 0 gives 0.03 and 100 gives 0.33, then recomputes cameraZ and
     * redraws.
     */
    public void setZoom(float value) {
        zoom = value * 0.003F + 0.03F;
        updateZoom();
        listener.requestRender();
    }

    /**
     * Subtracts the service's base, adds the scroll offsets when auto-move is on, clamps, then
     * scales by 0.05. Without auto-move, x 0.5 with baseX 0 gives targetX 0.025. x is limited to
     * ±2.3, so targetX stays within ±0.115; y is kept within 1.38 of currentY.
     */
    public void setTargetOffset(float xoffset, float yoffset) {

        // calculate final target offsets
        float x = xoffset - LiveWallpaperService.baseX;
        float y = yoffset - LiveWallpaperService.baseY;

        if (WallpaperUtils.isAutoMove()) {
            x += offsetX;

            // near an edge, y is pulled back by that edge's scroll limit
            float edgeShift = 0f;
            // With the default limits, y at or above 0.38 is pulled down by 1 and y at or below
            // -0.38 up by 1; y 0.5 with offsetY 0.2 becomes 0.5 + 0.2 - 1 = -0.3.
            if (y >= 1.38f - maxOffsetY) {
                edgeShift = -maxOffsetY;
            } else if (y <= -1.38f - minOffsetY) {
                edgeShift = -minOffsetY;
            }
            y += offsetY + edgeShift;
        }
        x = clamp(x, -2.3f, 2.3f);
        y = clamp(y, -1.38f + currentY, 1.38f + currentY);

        targetX = x * 0.05f;
        targetY = y * 0.05f;
    }

    public void setSmoothing(int divisor) {
        smoothingDivisor = divisor;
    }

    /**
     * Resets the scroll to phase 0 at the minimum corner, replaces any running task and schedules
     * frameTick every 16 ms starting now. offsetX already sits at its minimum, so the first tick
     * with a nonzero delta passes it and the loop turns straight into phase 1.
     */
    public void start() {
        LiveWallpaperService.recenter = true;
        offsetX = minOffsetX;
        offsetY = minOffsetY;
        scrollPhase = 0;
        lastFrameTime = 0;

        stopScroll();

        scrollTask = scheduler.scheduleAtFixedRate(frameTick, 0, 16,
                TimeUnit.MILLISECONDS);
    }

    public void stopScroll() {
        if (scrollTask != null) scrollTask.cancel(true);
    }

    /**
     * Moves the offsets around the rectangle by elapsed time: x down, y up, x up, y down.
     * Overshoot past a corner carries onto the next side. For example, offsetX -0.99 with delta 16
     * reaches -1.006, so offsetX becomes -1, offsetY gains 0.006 and phase 1 begins.
     */
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            if (lastFrameTime == 0) lastFrameTime = now;

            long delta = now - lastFrameTime; // ms since last frame

            switch (scrollPhase) {
                case 0: // x toward its minimum
                    offsetX -= (delta * speedPerMs);
                    if (offsetX < minOffsetX) {
                        offsetY += minOffsetX - offsetX;
                        offsetX = minOffsetX;
                        scrollPhase = 1;
                    }
                    break;

                case 1: // y toward its maximum
                    offsetY += (delta * speedPerMs);
                    if (offsetY > maxOffsetY) {
                        offsetX += offsetY - maxOffsetY;
                        offsetY = maxOffsetY;
                        scrollPhase = 2;
                    }
                    break;

                case 2: // x toward its maximum
                    offsetX += (delta * speedPerMs);
                    if (offsetX > maxOffsetX) {
                        offsetY -= offsetX - maxOffsetX;
                        offsetX = maxOffsetX;
                        scrollPhase = 3;
                    }
                    break;

                case 3: // y toward its minimum
                    offsetY -= (delta * speedPerMs);
                    if (offsetY < minOffsetY) {
                        offsetX -= minOffsetY - offsetY;
                        offsetY = minOffsetY;
                        scrollPhase = 0;
                    }
                    break;
            }

            // Stored after the switch so the next delta covers just this interval; stepPosition
            // then eases toward the target setTargetOffset last computed.
            lastFrameTime = now;
            stepPosition();
        }
    };

    // GLSurfaceView.Renderer callbacks

    @Override
    public void onDrawFrame(GL10 gl) {

        // Cleared before the reload, so a flag set during it triggers another reload on the next
        // frame.
        if (needsReload) {
            needsReload = false;
            reloadTextures();
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT |
                GLES20.GL_DEPTH_BUFFER_BIT);

        // sensorOffset 0 pans by +panRange, 1 by -panRange and 0.5 by nothing; panRange 0.15 with
        // sensorOffset 0.25 gives 0.075 plus currentX.
        float panX = panRange * (sensorOffset * -2 + 1) + currentX;
        float panY = currentY;

        if (WallpaperUtils.isInvertAxis()) {
            panX = panRange * (sensorOffset * -2 + 1) + currentY;
            panY = currentX;
        }

        // background layer
        Matrix.setLookAtM(viewMatrix, 0, panX / 1.2f, panY / 1.2f, cameraZ, panX / 1.2f, panY / 1.2f, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // Eye and look-at point move together, so each layer slides rather than rotates; the shift
        // is pan/1.2 here, pan/2 for mid, pan/3 for front and the full pan for top.
        if (backLayer != null) backLayer.draw(mvpMatrix, 1);

        // mid layer
        Matrix.setLookAtM(viewMatrix, 0, panX / 2, panY / 2, cameraZ, panX / 2, panY / 2, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        if (midLayer != null) midLayer.draw(mvpMatrix, 2);

        // front layer
        Matrix.setLookAtM(viewMatrix, 0, panX / 3, panY / 3, cameraZ, panX / 3, panY / 3, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        if (frontLayer != null) frontLayer.draw(mvpMatrix, 3);

        // top layer
        Matrix.setLookAtM(viewMatrix, 0, panX, panY, cameraZ, panX, panY, 0, 0, 1, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        if (topLayer != null) topLayer.draw(mvpMatrix, 3);

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        if (height == 0) height = 1;
        aspect = (float) width / (float) height;
        viewHeight = height;
        viewWidth = width;

        GLES20.glViewport(0, 0, width, height);

        // The near plane is at 0.1 and the far plane at 2, with half-height 0.1 and half-width 0.1
        // * aspect at the near plane. At distance d the view covers ±d vertically and ±d * aspect
        // horizontally. Quads at z 0 show only while the camera is 0.1 to 2 units from that plane.
        Matrix.frustumM(projectionMatrix, 0, -0.1f * aspect, 0.1f * aspect,
                -0.1f, 0.1f, 0.1f, 2f);

        // Textures are rebuilt at the new size by the next onDrawFrame, which the requestRender
        // below asks for.
        needsReload = true;
        listener.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Colour is weighted by source alpha while alpha adds up; layers are drawn back to top, so
        // transparent parts of upper layers show the ones beneath.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA,

                GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

        GLES20.glClearColor(0, 0, 0, 1);
        TiledTexture.initProgram();
    }
}
