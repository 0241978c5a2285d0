package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.galderia.mahadevmahakalwallpaper.utils.ParallaxDbHelper;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxItem;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;
import com.galderia.mahadevmahakalwallpaper.wallpaper.WallpaperRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.galderia.mahadevmahakalwallpaper.system.ShadowWallpaperManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The live wallpaper and the preview's Set, driven as the system and the user would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {LiveWallpaperTest.Gpu.class, LiveWallpaperTest.Uploads.class,
        LiveWallpaperTest.HomeScreen.class})
public class LiveWallpaperTest {

    /** The GPU stand-in, also noting the matrix each layer is drawn with. */
    @Implements(GLES20.class)
    public static class Gpu extends com.galderia.mahadevmahakalwallpaper.gpu.ShadowGLES20 {
        static final List<float[]> matrices = new ArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            matrices.add(value.clone());
        }
    }

    /** Notes each texture upload as "WxH colour-at-centre". */
    @Implements(GLUtils.class)
    public static class Uploads {
        static final List<String> seen = new ArrayList<>();

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap b, int border) {
            seen.add(String.format("%dx%d %08x", b.getWidth(), b.getHeight(), b.getPixel(b.getWidth() / 2, b.getHeight() / 2)));
        }
    }

    /** The system host runs the engine on the home screen, not in its preview (no host attaches here). */
    @Implements(WallpaperService.Engine.class)
    public static class HomeScreen {
        @Implementation
        protected boolean isPreview() {
            return false;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowSensorManager sensors;
    private WallpaperService.Engine engine;

    @Before
    public void setUp() throws Exception {
        new WallpaperUtils(app);
        Gpu.matrices.clear();
        Uploads.seen.clear();
        ShadowWallpaperManager.setActive(app, null);
        // Robolectric keeps app classes loaded from test to test: start from a fresh process's statics.
        ParallaxRenderer.backPath = ParallaxRenderer.midPath = ParallaxRenderer.frontPath = ParallaxRenderer.overlayPath = null;
        ParallaxRenderer2.backPath = ParallaxRenderer2.midPath = ParallaxRenderer2.frontPath = ParallaxRenderer2.topPath = null;
        LiveWallpaperService.baseX = LiveWallpaperService.baseY = 0;
        LiveWallpaperService.recenter = false;
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onDestroy();
        }
    }

    /**
     * My wallpapers → tap a saved item while ours is the live wallpaper → preview (103) → Set gives RESULT_OK →
     * the list stores the item's layers; the live wallpaper then draws them from the stored paths (no handoff
     * pending), leaving the absent top layer out.
     */
    @Test
    public void previewSetStoresTheLayersThatTheLiveWallpaperThenDraws() throws Exception {
        File bottom = png("bottom.png", 90, 160, Color.RED, Color.RED);
        File middle = png("middle.png", 90, 160, Color.GREEN, Color.GREEN);
        File effect = png("effect.png", 90, 160, Color.BLUE, Color.BLUE);
        ParallaxItem item = new ParallaxItem();
        item.setBottom(bottom.getPath());
        item.setMiddle(middle.getPath());
        item.setEffect(effect.getPath());
        item.setThumb(bottom.getPath());
        int id = new ParallaxDbHelper(app).insertItem(item);
        ShadowWallpaperManager.setActive(app, LiveWallpaperService.class);

        MyWallpaperActivity list = Robolectric.buildActivity(MyWallpaperActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView recycler = list.findViewById(R.id.rcA);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivB).performClick();
        IntentForResult preview = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(SetAsWallpaperActivity.class.getName(), preview.intent.getComponent().getClassName());

        SetAsWallpaperActivity screen = Robolectric.buildActivity(SetAsWallpaperActivity.class, preview.intent).setup().get();
        screen.findViewById(R.id.ivSetWallpaper).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(list).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertEquals(id, WallpaperUtils.getWallId());
        assertEquals(bottom.getPath(), WallpaperUtils.getImg1());
        assertEquals(middle.getPath(), WallpaperUtils.getImg2());
        assertEquals("", WallpaperUtils.getImg3());
        assertEquals(effect.getPath(), WallpaperUtils.getImgEffect());

        ParallaxRenderer renderer = startEngine();
        drawFrame(renderer, 90, 160);
        // The back layer is stretched 120 px past the surface; the upper ones are surface-sized.
        assertEquals(Arrays.asList("210x280 ffff0000", "90x160 ff00ff00", "90x160 ff0000ff"), Uploads.seen);
        assertEquals(3, Gpu.matrices.size());
    }

    /** A launcher scroll is ignored while "scrolling" is off; switching it on in Settings pans the running wallpaper. */
    @Test
    public void scrollingSwitchReachesTheRunningWallpaper() throws Exception {
        WallpaperUtils.setWallId(1);
        WallpaperUtils.setImg1(png("wide.png", 400, 160, Color.RED, Color.RED).getPath());
        ParallaxRenderer renderer = startEngine();
        drawFrame(renderer, 90, 160);
        engine.onVisibilityChanged(true);
        // The launcher is on its first of five pages.
        engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
        Thread.sleep(100);
        assertEquals(0, backEye(renderer), 1e-6);

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.llScrolling).performClick();
        float x = 0;
        for (int i = 0; i < 300 && x == 0; i++) { // the renderer's 16 ms ticks take the queued page
            Thread.sleep(10);
            x = backEye(renderer);
        }
        // Page 0 maps to the full overscan, aspect·(scale − 1) = 0.5625·(7/3 − 1) = 0.75; the back layer
        // moves 1/1.2 of it, seen through the projection's 1/aspect.
        assertEquals(0.75f / 1.2f / 0.5625f, x, 1e-4);
    }

    /** Two touches within 500 ms with double tap on make the next tilt sample the new neutral pose. */
    @Test
    public void doubleTapRecentersOnTheNextTiltSample() throws Exception {
        WallpaperUtils.setDoubleTap(true);
        startEngine();
        engine.onVisibilityChanged(true);
        tilt(1, 2); // the first sample after start is the base
        tilt(5, 6);
        assertBase(1, 2);

        tap();
        tap();
        tilt(3, 4);
        tilt(5, 6);
        assertBase(3, 4);

        // Taps further apart, or with the setting off, leave the base alone.
        tap();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        tap();
        tilt(7, 8);
        assertBase(3, 4);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        WallpaperUtils.setDoubleTap(false);
        tap();
        tap();
        tilt(7, 8);
        assertBase(3, 4);
    }

    /**
     * On a surface taller than the 4096 px texture limit a layer is cut into tiles that fit the bitmap:
     * bottom row first (GL's y goes up), the short top row from the bitmap's top. An empty handoff path
     * leaves its layer out.
     */
    @Test
    public void surfaceTallerThanTheTextureLimitIsUploadedInTiles() throws Exception {
        ParallaxRenderer.backPath = png("tall.png", 20, 1400, Color.RED, Color.BLUE).getPath();
        ParallaxRenderer.midPath = ParallaxRenderer.frontPath = ParallaxRenderer.overlayPath = "";
        ParallaxRenderer renderer = new ParallaxRenderer(app, () -> { });
        drawFrame(renderer, 60, 4200);
        // 180x4320 (the surface + 120 px): rows 224..4320, then 0..224.
        assertEquals(Arrays.asList("180x4096 ff0000ff", "180x224 ffff0000"), Uploads.seen);
        assertEquals(1, Gpu.matrices.size());
        renderer.release();
    }

    /** In each renderer a layer file that does not decode is left out, as a missing one is; the good layer still draws. */
    @Test
    public void layerFilesThatDoNotDecodeAreLeftOut() throws Exception {
        File bad = new File(WallpaperUtils.dataDir, "bad.png");
        try (OutputStream out = new FileOutputStream(bad)) {
            out.write("not an image".getBytes());
        }
        String good = png("good.png", 90, 160, Color.BLUE, Color.BLUE).getPath();
        ParallaxRenderer.backPath = ParallaxRenderer.midPath = ParallaxRenderer.frontPath = bad.getPath();
        ParallaxRenderer.overlayPath = good;
        ParallaxRenderer2.backPath = ParallaxRenderer2.midPath = ParallaxRenderer2.frontPath = bad.getPath();
        ParallaxRenderer2.topPath = good;
        WallpaperRenderer.backLayerPath = WallpaperRenderer.midLayerPath = WallpaperRenderer.foreLayerPath = bad.getPath();
        WallpaperRenderer.topLayerPath = good;
        ParallaxRenderer live = new ParallaxRenderer(app, () -> { });
        for (GLSurfaceView.Renderer renderer : Arrays.asList(live, new ParallaxRenderer2(app, () -> { }),
                new WallpaperRenderer(app, () -> { }))) {
            Uploads.seen.clear();
            drawFrame(renderer, 90, 160);
            assertEquals(Arrays.asList("90x160 ff0000ff"), Uploads.seen);
        }
        live.release();
    }

    // ---------- helpers ----------

    /** Starts the service and its engine as the system does, and returns the engine's renderer. */
    private ParallaxRenderer startEngine() throws Exception {
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        // GLSurfaceView never calls the renderer here; the test drives it in its place.
        Field field = engine.getClass().getDeclaredField("renderer");
        field.setAccessible(true);
        return (ParallaxRenderer) field.get(engine);
    }

    /** What the GL thread does on a new surface, then one frame. */
    private static void drawFrame(GLSurfaceView.Renderer renderer, int width, int height) {
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        renderer.onDrawFrame(null);
    }

    /** Draws a frame; returns the x translation the back layer was drawn with. */
    private static float backEye(ParallaxRenderer renderer) {
        Gpu.matrices.clear();
        renderer.onDrawFrame(null);
        return Gpu.matrices.get(0)[12];
    }

    private void tilt(float x, float y) {
        Sensor accelerometer = app.getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 9.8f}).build());
    }

    private void tap() {
        long now = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    private static void assertBase(float x, float y) {
        assertEquals(x, LiveWallpaperService.baseX, 0);
        assertEquals(y, LiveWallpaperService.baseY, 0);
    }

    /** A PNG in the files dir whose top half is `top` and bottom half `bottom`. */
    private static File png(String name, int w, int h, int top, int bottom) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bottom);
        Paint paint = new Paint();
        paint.setColor(top);
        canvas.drawRect(0, 0, w, h / 2f, paint);
        File file = new File(WallpaperUtils.dataDir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
