/*
 * Draws four stacked image layers with OpenGL ES 2 and pans each by a different fraction of one
 * shared offset, giving a parallax effect. Tilt arrives through applyTilt as a target, and
 * launcher scroll positions are queued by onInput. A single-thread scheduled executor runs
 * frameTick every 16 ms. Each tick advances the auto-move point, eases the shift toward the
 * target, takes one queued scroll position and asks the listener to render. onDrawFrame runs on
 * the rendering thread; it rebuilds the layer textures after a surface change and draws back,
 * middle, front, then overlay. The static fields are shared with LiveWallpaperService and the
 * settings code.
 */
package com.galderia.mahadevmahakalwallpaper.wallpaper;

import org.apache.commons.collections4.QueueUtils;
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

public class ParallaxRenderer
        implements GLSurfaceView.Renderer {

    /**
     * Distance per millisecond along the auto-move path; at 0.001, one edge of length 2 takes 2000
     * ms.
     */
    public static float speedFactor = 0.001f; // higher = faster animation
    public static float minX = -1.0f, minY = -1.0f;
    public static float maxX = 1.0f, maxY = 1.0f;
    /**
     * Edge being traversed: 0 moves x down along y = minY, 1 moves y up along x = minX, 2 moves x
     * up along y = maxY, 3 moves y down along x = maxX.
     */
    public static int phase = 0;
    public static long lastFrameTime = 0;
    public static float currentX = minX;
    public static float currentY = minY;

    /**
     * Set from outside or by onSurfaceChanged; the next onDrawFrame reloads every layer. A null
     * path uses the WallpaperUtils default image, and an empty path leaves that layer out.
     */
    public static boolean needsLayerReload = false;
    public static String backPath, midPath,frontPath,overlayPath;




        /**
         * Both bounds are inclusive and min is checked first, so min wins if the bounds are
         * reversed; NaN falls through unchanged.
         */
        public static float clamp(float value, float min, float max) {
            if (value <= min) {
                return min;
            }
            if (value >= max) {
                return max;
            }
            return value;
        }



    public interface RenderRequester {
        void requestRender();
    }

    private int surfaceWidth, surfaceHeight;

    private final float[] mvpMatrix = new float[16];
    private final float[] projectionMatrix = new float[16];
    private final float[] viewMatrix = new float[16];

    private RenderRequester listener;
    private TiledTexture backLayer;
    private TiledTexture midLayer;
    private TiledTexture frontLayer;
    private TiledTexture overlayLayer;
    private float aspect;
    private float shiftX, shiftY;

    private ScheduledFuture<?> frameTask;
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private float sensitivity = 1;
    /**
     * Launcher scroll positions waiting to be applied; stepAnimation takes one per tick, so a
     * burst of scroll events plays out at the tick rate. It is filled on the main thread and
     * emptied on the executor's, hence synchronized.
     */
    private Queue<Float> offsetQueue = QueueUtils.synchronizedQueue(new CircularFifoQueue<Float>(10));
    /**
     * Horizontal scroll position, where 0.5 is centred; onDrawFrame maps 0 to +overscanX and 1 to
     * -overscanX.
     */
    private float position = 0.5F;
    private float targetPosition = 0.5F;
    private boolean smoothing = true;
    /**
     * Easing divisor: at 3, each tick closes a third of the remaining gap between shift and
     * target.
     */
    private int smoothSteps = 3;
    private float imageAspect;
    private float scale;
    private float overscanX;
    private float zoom;
    private float cameraZ;
    /**
     * Decodes the stream and records imageAspect for updateScale. An image narrower than the
     * surface is cropped, vertically centred, to the surface aspect. Example: a 1000x3000 image on
     * a 1080x2160 surface (aspect 0.5) is cut to 1000x2000 starting at row 500. Any result taller
     * than 1.1 times the surface height is scaled down to that height. Returns null only when
     * decoding fails.
     */
    private Bitmap fitToSurface(
            final InputStream in
    ) {
        Bitmap src = BitmapFactory.decodeStream(in);

        if (src == null) {
            return null;
        }
        float srcWidth = src.getWidth();
        float srcHeight = src.getHeight();
        imageAspect = srcWidth / srcHeight;
        if (imageAspect < aspect) {
            scale = 1.0f;
            int cropTop = (int) ((srcHeight - srcWidth / aspect) / 2);
            Bitmap b = Bitmap.createBitmap(src, 0, cropTop, (int) srcWidth, (int) (srcWidth / aspect));
            src.recycle();

            if (b.getHeight() > surfaceHeight * 1.1) {
                Bitmap c = Bitmap.createScaledBitmap(
                        b,
                        (int) (surfaceHeight * 1.1 * aspect),
                        (int) (surfaceHeight * 1.1),
                        true
                );
                b.recycle();
                b = c;
            }
            return b;
        }

        if (src.getHeight() > surfaceHeight * 1.1) {
            Bitmap b = Bitmap.createScaledBitmap(
                    src,
                    (int) (surfaceHeight * 1.1 * imageAspect),
                    (int) (surfaceHeight * 1.1),
                    true
            );
            src.recycle();
            return b;
        }

        return src;
    }

    /**
     * Each layer follows the same order: open the stream, release the old texture, build the new
     * one, then close the stream. A file that fails to open only logs and leaves that layer null,
     * as does one that does not decode, so onDrawFrame skips it.
     */
    private void loadLayers() {

        // ---------- Layer 0 : Back Wallpaper ----------
        InputStream baseStream = null;
        try {
            if (backPath == null) {
                baseStream = new FileInputStream(WallpaperUtils.getImg1());
            } else if (!backPath.isEmpty()) {
                baseStream = new FileInputStream(backPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (backLayer !=null) {
            backLayer.release();
        }
        Bitmap base = baseStream == null ? null : fitToSurface(baseStream);
        if (base == null) {
            backLayer=null;
        } else {
            // shrink compares the bitmap's height-to-width ratio with the surface's. Below 1, the
            // bitmap is scaled down by that factor on both sides. Otherwise it is stretched to 120
            // px more than the surface each way. Example: a 1000x2000 bitmap on a 1080x2160
            // surface gives shrink 1.0 and becomes 1200x2280.
            float imageRatio = (float) base.getHeight() / (float) base.getWidth();
            float surfaceRatio = (float) this.surfaceHeight / this.surfaceWidth;
            float shrink = imageRatio / surfaceRatio;
            if (shrink < 1.0F) {
                base = Bitmap.createScaledBitmap(base, (int) ((float) base.getWidth() * shrink), (int) ((float) base.getHeight() * shrink), true);
            } else {

                int newW = this.surfaceWidth + 120;
                int newH = this.surfaceHeight + 120;
                base = Bitmap.createScaledBitmap(base, newW, newH, true);
            }
            backLayer = new TiledTexture(base);
        }
        if (baseStream != null) {
            try {
                baseStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // ---------- Layer 1 : Middle Wallpaper ----------
        InputStream midStream = null;
        try {
            if (midPath == null) {
                midStream = new FileInputStream(WallpaperUtils.getImg2());
            } else if (!midPath.isEmpty()) {
                midStream = new FileInputStream(midPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (midLayer !=null) {
            midLayer.release();
        }
        Bitmap mid = midStream == null ? null : fitToSurface(midStream);
        if (mid == null) {
            midLayer=null;
        } else {
            Bitmap smallMid = WallpaperUtils.scaleToCover(mid, surfaceWidth, surfaceHeight);
            // The upper layers are drawn centred onto a transparent surface-sized canvas, so every
            // texture matches the surface and any overhang is clipped equally on both sides.
            Bitmap compositeMid = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasMid = new Canvas(compositeMid);
            canvasMid.drawBitmap(smallMid,
                    surfaceWidth / 2.0F - smallMid.getWidth() / 2.0F,
                    surfaceHeight / 2.0F - smallMid.getHeight() / 2.0F,
                    null);

            midLayer = new TiledTexture(compositeMid);
        }
        if (midStream != null) {
            try {
                midStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // ---------- Layer 2 : Front Wallpaper ----------
        InputStream frontStream = null;
        try {
            if (frontPath == null) {
                frontStream = new FileInputStream(WallpaperUtils.getImg3());
            } else if (!frontPath.isEmpty()) {
                frontStream = new FileInputStream(frontPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (frontLayer !=null) {
            frontLayer.release();
        }
        Bitmap frontSrc = frontStream == null ? null : fitToSurface(frontStream);
        if (frontSrc == null) {
            frontLayer=null;
        } else {
            Bitmap smallFront = WallpaperUtils.scaleToCover(frontSrc, surfaceWidth, surfaceHeight);
            Bitmap compositeFront = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasFront = new Canvas(compositeFront);
            canvasFront.drawBitmap(smallFront,
                    surfaceWidth / 2.0F - smallFront.getWidth() / 2.0F,
                    surfaceHeight / 2.0F - smallFront.getHeight() / 2.0F,
                    null);

            frontLayer = new TiledTexture(compositeFront);
        }
        if (frontStream != null) {
            try {
                frontStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // ---------- Layer 3 : Overlay Image ----------
        InputStream overlayStream = null;
        try {
            if (overlayPath == null) {
                overlayStream = new FileInputStream(WallpaperUtils.getImgEffect());
            } else if (!overlayPath.isEmpty()) {
                overlayStream = new FileInputStream(overlayPath);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (overlayLayer !=null) {
            overlayLayer.release();
        }
        Bitmap overlaySrc = overlayStream == null ? null : fitToSurface(overlayStream);
        if (overlaySrc == null) {
            overlayLayer=null;
        } else {
            Bitmap smallOverlay = WallpaperUtils.scaleToCover(overlaySrc, surfaceWidth, surfaceHeight);
            Bitmap compositeOverlay = Bitmap.createBitmap(surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvasOverlay = new Canvas(compositeOverlay);
            canvasOverlay.drawBitmap(smallOverlay,
                    surfaceWidth / 2.0F - smallOverlay.getWidth() / 2.0F,
                    surfaceHeight / 2.0F - smallOverlay.getHeight() / 2.0F,
                    null);

            overlayLayer = new TiledTexture(compositeOverlay);
        }
        if (overlayStream != null) {
            try {
                overlayStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // imageAspect now holds the aspect of the last layer decoded, and that is the value the
        // scale is computed from.
        updateScale();
    }


    public ParallaxRenderer(
            final Context c,
            final RenderRequester r
    ) {
        listener = r;
    }

    /**
     * The factor is 1/(3·sensitivity). With sensitivity 0.25 it is 1.333, so scale is 2.333 for
     * images wider than 2.333 times the surface aspect. Images between that and the surface aspect
     * use their own aspect ratio as the scale, and narrower ones use 1. overscanX is the
     * horizontal pan on each side of centre. Example: at zoom 0.06 and aspect 0.5, cameraZ = 0.12
     * − 1 = −0.88.
     */
    private void updateScale() {
        if (sensitivity > 0F) {
            float sensitivityFactor = 1.0F / (sensitivity * 3.0F);
            if (imageAspect > aspect * (1.0F + sensitivityFactor)) {
                scale = 1.0F + sensitivityFactor;
            } else if (imageAspect >= aspect) {
                scale = imageAspect / aspect;
            } else {
                scale = 1.0F;
            }
        } else {
            scale = 1.0F;
        }
        overscanX = aspect * (scale - 1.0F);
        cameraZ = aspect < 1.0F ? zoom / aspect : zoom * aspect;
        cameraZ += -1.0F;
    }


    private void stepAnimation() {
        boolean update = false;
        // Stops easing once both axes are within 0.0001, so idle ticks request no render.
        if (Math.abs(shiftX - targetX) > 0.0001 || Math.abs(shiftY - targetY) > 0.0001) {
            shiftX += (targetX - shiftX) / (smoothSteps * 1.0f);
            shiftY += (targetY - shiftY) / (smoothSteps * 1.0f);
            update = true;
        }

        Float next = offsetQueue.poll();
        if (next != null) {
            position = next;
            update = true;
        }

        if (update) {
            listener.requestRender();
        }
    }


    /**
     * Shuts the executor down, so start cannot schedule ticks on this renderer afterwards; a new
     * renderer is needed.
     */
    public void release() {
        if (backLayer != null) {
            backLayer.release();
        }
        if (midLayer != null) {
            midLayer.release();
        }
        if (frontLayer != null) {
            frontLayer.release();
        }
        if (overlayLayer != null) {
            overlayLayer.release();
        }
        stop();
        executor.shutdown();
    }

    public void setZoom(float zoomLevel) {
        // Maps the zoom level linearly: 10 gives 0.06 and 30 gives 0.12.
        zoom = 0.003f * zoomLevel + 0.03f;
        updateScale();
        listener.requestRender();
    }

    /**
     * Only the first argument is used. The target is always kept so setSmoothing can queue it
     * later; with smoothing off nothing is queued, so position stays where setSmoothing left it.
     */
    void onInput(float xOffset, float yOffset) {
        targetPosition = xOffset;
        if (smoothing) {
            offsetQueue.offer(xOffset);
        }
    }

    public void setSmoothSteps(int steps){
        smoothSteps =steps;
    }
    public void setSmoothing(boolean smooth) {
        smoothing = smooth;
        if (smooth) {
            // Turning smoothing off drops pending positions and snaps back to centre.
            offsetQueue.offer(targetPosition);
        } else {
            offsetQueue.clear();
            offsetQueue.offer(0.5F);
        }
    }

    // moves the auto-move point along the edges of the min/max rectangle
    private final Runnable frameTick = new Runnable() {
        @Override
        public void run() {
            // The first tick after start sees lastFrameTime 0, so its delta is zero and the point
            // does not jump.
            long currentTime = System.currentTimeMillis();
            if (lastFrameTime == 0) {
                lastFrameTime = currentTime;
            }
            long deltaTime = currentTime - lastFrameTime;

            if (phase == 0) {
                currentX -= deltaTime * speedFactor;
                // Distance past the corner carries onto the next edge. Example: x at −0.99 with a
                // 16 ms tick reaches −1.006, so x is set to −1 and y gains 0.006.
                float overshoot = currentX < minX ? minX - currentX : 0;
                if (currentX < minX) {
                    currentX = minX;
                    currentY += overshoot; // carry over the leftover distance
                    phase = 1;
                }
            } else if (phase == 1) {
                currentY += deltaTime * speedFactor;
                float overshoot = currentY > maxY ? currentY - maxY : 0;
                if (currentY > maxY) {
                    currentY = maxY;
                    currentX += overshoot;
                    phase = 2;
                }
            } else if (phase == 2) {
                currentX += deltaTime * speedFactor;
                float overshoot = currentX > maxX ? currentX - maxX : 0;
                if (currentX > maxX) {
                    currentX = maxX;
                    currentY -= overshoot;
                    phase = 3;
                }
            } else if (phase == 3) {
                currentY -= deltaTime * speedFactor;
                float overshoot = currentY < minY ? minY - currentY : 0;
                if (currentY < minY) {
                    currentY = minY;
                    currentX -= overshoot;
                    phase = 0;
                }
            }

            lastFrameTime = currentTime;

            stepAnimation();
        }
    };



    /**
     * Resets the auto-move point to the (minX, minY) corner and asks the service to take the next
     * sensor sample as the new base. The stop call comes first so repeated starts never leave two
     * periodic tasks running; 16 ms gives about 60 ticks per second.
     */
    public void start() {
        LiveWallpaperService.recenter = true;
        currentX = minX;
        currentY = minY;
        phase = 0;
        lastFrameTime = 0;

        stop();

        frameTask = executor.scheduleAtFixedRate(frameTick, 0, 16, TimeUnit.MILLISECONDS);
    }

    public void setSensitivity(float xOffsetStep, float yOffsetStep) {
        // Recomputes the scale only when the step actually changes, since the launcher reports it
        // on every scroll.
        if (sensitivity != xOffsetStep) {
            sensitivity = xOffsetStep;
            updateScale();
        }
    }

    public void stop() {
        if (frameTask != null) {
            // Interrupts a running tick; frameTask keeps the cancelled future, so a second stop is
            // harmless.
            frameTask.cancel(true);
        }
    }

    /**
     * The two arguments are the horizontal and vertical tilt readings, taken relative to the
     * stored base. With auto-move on, the moving point is added. Near the y limits the point's
     * full height is taken away; example: y 0.5 is above 1.38 − maxY = 0.38, so with currentY at 1
     * it stays 0.5. The result is clamped and scaled by 0.05, so the horizontal target never
     * exceeds ±0.115.
     */
    public void applyTilt(float tiltX, float tiltY) {


        float x = tiltX - LiveWallpaperService.baseX;
        float y = tiltY - LiveWallpaperService.baseY;
        if (WallpaperUtils.isAutoMove()) {
            x += currentX;
            float correction = 0;
            if (y >= 1.38f - maxY) {
                correction = -maxY;
            } else if (y <= -1.38f - minY) {
                correction = -minY;
            }
            y += currentY + correction;
        }

        targetX = clamp(x, -2.3f, 2.3f) * 0.05f;
        targetY = clamp(y, -1.38f + shiftY, 1.38f + shiftY) * 0.05f;
    }
    private float targetX;
    private float targetY;

    @Override
    public void onDrawFrame(final GL10 gl) {
        // Layers are loaded here, on the rendering thread, after the surface size is known.
        if (needsLayerReload) {
            needsLayerReload = false;
            loadLayers();
        }
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Scroll and tilt are combined into one offset; with invert-axis on, the tilt axes are
        // swapped before use.
        float xOffset = (1.0f - 2.0f * position) * overscanX + shiftX;
        float yOffset = shiftY;

        if (WallpaperUtils.isInvertAxis()) {

             xOffset = (1.0f - 2.0f * position) * overscanX + shiftY;
             yOffset = shiftX;

        }

        // each layer follows its own fraction of the offset
        float backX = xOffset / 1.2f;
        float backY = yOffset / 1.2f;
        // Each layer pans by its own share of the offset: the back layer by 1/1.2, the middle by
        // 1/2, the front by 1/3 and the overlay by all of it.
        if (backLayer != null) {

            // Eye and look-at point move together, so the view pans without rotating; draw order
            // back to front lets blending stack the layers.
            Matrix.setLookAtM(viewMatrix, 0, backX, backY, cameraZ, backX, backY, 0f, 0f, 1f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            backLayer.draw(mvpMatrix, 1);

        }
        float midX = xOffset / 2.0f;
        float midY = yOffset / 2.0f;
        if (midLayer != null) {

            Matrix.setLookAtM(viewMatrix, 0, midX, midY, cameraZ, midX, midY, 0f, 0f, 1f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
            midLayer.draw(mvpMatrix, 2);

        }
        float frontX = xOffset / 3.0f;
        float frontY = yOffset / 3.0f;
        if (frontLayer != null) {

            Matrix.setLookAtM(viewMatrix, 0, frontX, frontY, cameraZ, frontX, frontY, 0, 0f, 1f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

            frontLayer.draw(mvpMatrix, 3);
        }

        if (overlayLayer != null) {

            Matrix.setLookAtM(viewMatrix, 0, xOffset, yOffset, cameraZ, xOffset, yOffset, 0, 0f, 1f, 0.0f);
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0);

            overlayLayer.draw(mvpMatrix, 3);
        }


    }


    @Override
    public void onSurfaceChanged(
            final GL10 gl, final int width, final int height
    ) {

        int nh;
        // A zero height becomes 1 so the aspect division cannot fail.
        if (height == 0) {
            nh = 1;
        } else {
            nh = height;
        }
        aspect = (float) width / nh;
        surfaceHeight = nh;
        surfaceWidth = width;

        GLES20.glViewport(0, 0, width, nh);
        // The near plane is at 0.1 with half-height 0.1 and the far plane at 2; the width follows
        // the surface aspect.
        Matrix.frustumM(projectionMatrix, 0, -0.1f * aspect, 0.1f * aspect, -0.1f, 0.1f, 0.1f, 2f);

        // The size changed, so the next frame rebuilds every texture to the new dimensions.
        needsLayerReload = true;
        listener.requestRender();
    }


    @Override
    public void onSurfaceCreated(
            GL10 gl, EGLConfig config
    ) {
        GLES20.glEnable(GLES20.GL_BLEND);
        // Colour blends by source alpha; destination alpha is added to, not blended.
        GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

        GLES20.glClearColor(0, 0, 0, 1.0f);

        // Runs once per GL context, before any layer is drawn.
        TiledTexture.initProgram();
    }


}
