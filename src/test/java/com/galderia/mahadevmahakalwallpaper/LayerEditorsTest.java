/*
 * Robolectric tests, drawn with native graphics, that drive the crop, free-hand cut-out, erase and
 * adjust screens with clicks and synthetic touches, then check the pixels each screen hands on.
 * Bitmaps travel between screens through static fields, so each test fills the field a screen
 * reads before building it, and reads the next screen's field after Done. Work that finishes later
 * is awaited with waitFor, which sleeps and advances the paused main looper in turns. The frame
 * helper draws the decor once, so drawing work in views runs as it would on a real frame.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.galderia.mahadevmahakalwallpaper.freehand.FreeHandView;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.WallpaperRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The layer editors: crop, free-hand cut-out, erase and adjust, on bitmaps made here. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerEditorsTest {

    /** Flip, rotate, done: the crop reaches the adjust screen at the screen's size, turned as shown. */
    @Test
    public void cropAfterFlipAndRotateGivesLayerOfScreenAspect() {
        // The instance is discarded; the call is kept for what it sets up, since the asserts below
        // compare against the static WallpaperUtils.screenWidth and screenHeight.
        new WallpaperUtils(RuntimeEnvironment.getApplication());
        // quadrants: red | green over blue | yellow
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(src);
        c.clipRect(0, 0, 100, 50); c.drawColor(Color.RED);
        // A fresh Canvas per quadrant: clipRect only narrows the clip, so reusing the first canvas
        // would intersect disjoint rectangles and every later fill would draw nothing.
        c = new Canvas(src); c.clipRect(100, 0, 200, 50); c.drawColor(Color.GREEN);
        c = new Canvas(src); c.clipRect(0, 50, 100, 100); c.drawColor(Color.BLUE);
        c = new Canvas(src); c.clipRect(100, 50, 200, 100); c.drawColor(Color.YELLOW);
        // Handed over through the static before the activity is built, because the screen reads it
        // during setup.
        CropLayerActivity.sourceBitmap = src;
        CropLayerActivity crop = Robolectric.buildActivity(CropLayerActivity.class).setup().get();
        // Runs tasks the setup posted, such as layout, before the buttons are clicked.
        idle(10);

        crop.findViewById(R.id.ivFlip).performClick();
        crop.findViewById(R.id.ivRotate).performClick();
        crop.findViewById(R.id.ivDone).performClick();

        Bitmap out = AdjustLayerActivity.capturedBitmap;
        int w = out.getWidth(), h = out.getHeight();
        assertEquals(WallpaperUtils.screenWidth, w, 1);
        assertEquals(WallpaperUtils.screenHeight, h, 1);
        // mirrored left-right, then a quarter turn clockwise
        assertEquals(Color.YELLOW, out.getPixel(w / 4, h / 4));
        // Trace: the mirror gives green|red over yellow|blue, and a clockwise quarter turn moves
        // bottom-left to top-left (yellow), top-left to top-right (green), bottom-right to
        // bottom-left (blue) and top-right to bottom-right (red). Quarter points keep each probe
        // well inside one quadrant after scaling.
        assertEquals(Color.GREEN, out.getPixel(3 * w / 4, h / 4));
        assertEquals(Color.BLUE, out.getPixel(w / 4, 3 * h / 4));
        assertEquals(Color.RED, out.getPixel(3 * w / 4, 3 * h / 4));
        // Done both sets RESULT_OK and finishes, so the caller gets the result.
        assertEquals(RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    /** A traced outline cuts out its bounds, goes to the erase screen, and erase's OK is handed back. */
    @Test
    public void tracedOutlineHandsCutOutToEraseScreen() {
        FreeHandCropActivity.croppedBitmap = gradient();
        FreeHandCropActivity hand = Robolectric.buildActivity(FreeHandCropActivity.class).setup().get();
        ViewGroup main = hand.findViewById(R.id.flMain);
        // A one-element array, because the anonymous view can only capture effectively final
        // locals but must still record what it sees.
        boolean[] drawnOffUiThread = {false};
        // A probe view that records whether any of its draws happens off the main thread; it
        // shares the picture area with the screen's own views.
        main.addView(new View(hand) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Or-assigned, so a single off-thread draw stays recorded even if later draws are
                // on the main thread.
                drawnOffUiThread[0] |= Looper.myLooper() != Looper.getMainLooper();
            }
        });
        // Lets layout finish so the picture area has a size before it is captured.
        idle(100);
        // what the picture area shows before tracing
        Bitmap shown = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
        // A snapshot of the area, used below as the reference for the pixels the cut-out should
        // contain.
        main.draw(new Canvas(shown));
        // The probe was appended before idling, so a FreeHandView in last place shows that the
        // screen adds it afterwards, on top.
        assertTrue(main.getChildAt(main.getChildCount() - 1) instanceof FreeHandView);

        // Outline corners (50,60), (200,70), (180,220), (40,200): x spans 40..200 and y 60..220,
        // which gives the 160 x 160 cut-out with corner (40, 60) checked below.
        touch(main, MotionEvent.ACTION_DOWN, 50, 60);
        touch(main, MotionEvent.ACTION_MOVE, 200, 70);
        touch(main, MotionEvent.ACTION_MOVE, 180, 220);
        touch(main, MotionEvent.ACTION_MOVE, 40, 200);
        touch(main, MotionEvent.ACTION_UP, 40, 200);
        hand.findViewById(R.id.ivDone).performClick();
        // The cut-out is handed on only some time after Done, so the test polls for the started
        // request.
        waitFor(() -> shadowOf(hand).peekNextStartedActivityForResult() != null);

        IntentForResult next = shadowOf(hand).getNextStartedActivityForResult();
        assertEquals(EraseLayerActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        Bitmap cut = EraseLayerActivity.sourceBitmap;
        assertEquals(160, cut.getWidth());
        assertEquals(160, cut.getHeight());
        // inside the outline: the shown pixel, offset by the bounds' corner (40, 60)
        assertEquals(shown.getPixel(120, 140), cut.getPixel(80, 80));
        // Guards against a cut-out that ignores the corner offset, since the gradient makes the
        // unshifted pixel differ.
        assertNotEquals(shown.getPixel(80, 80), cut.getPixel(80, 80));
        // outside it, below the bottom edge and above the top edge: cleared
        assertEquals(0, Color.alpha(cut.getPixel(2, 157)));
        // Cut (158,2) is shown (198,62); the top edge from (50,60) to (200,70) lies near y 70
        // there, so the point is above it.
        assertEquals(0, Color.alpha(cut.getPixel(158, 2)));
        assertFalse(drawnOffUiThread[0]);

        Intent data = new Intent().putExtra("isFromTop", true);
        // Feeds the erase screen's OK back as the system would; the free-hand screen must pass the
        // same Intent object on and finish.
        shadowOf(hand).receiveResult(next.intent, RESULT_OK, data);
        assertTrue(hand.isFinishing());
        assertEquals(RESULT_OK, shadowOf(hand).getResultCode());
        assertSame(data, shadowOf(hand).getResultIntent());
    }

    /** Back on the free-hand screen asks first: No stays, Yes leaves. */
    @Test
    public void freeHandBackAsksBeforeLeaving() {
        FreeHandCropActivity.croppedBitmap = gradient();
        FreeHandCropActivity hand = Robolectric.buildActivity(FreeHandCropActivity.class).setup().get();
        hand.findViewById(R.id.ivBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted, so a dismissal that finishes the screen would show before
        // the check.
        idle(0);
        assertFalse(hand.isFinishing());
        hand.findViewById(R.id.ivBack).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(hand.isFinishing());
    }

    /** An erase stroke clears pixels of the layer sent on; undo brings them back; adjust's OK is handed back. */
    @Test
    public void eraseStrokeClearsPixelsAndUndoBringsThemBack() {
        EraseLayerActivity erase = openErase();
        erase.findViewById(R.id.ivErase).performClick();
        // Brush centre runs along y = 60, so (80,60) is hit while (80,150) is far below the
        // stroke.
        stroke(erase);
        assertEquals(0, Color.alpha(done(erase).getPixel(80, 60)));
        assertEquals(Color.RED, done(erase).getPixel(80, 150));

        erase.findViewById(R.id.ivUndo).performClick();
        assertEquals(Color.RED, done(erase).getPixel(80, 60));

        // done only peeks, so this takes the first adjust request that was started, not the last.
        IntentForResult next = shadowOf(erase).getNextStartedActivityForResult();
        Intent data = new Intent().putExtra("type", "top");
        // The adjust screen's result must come back as the very same Intent object.
        shadowOf(erase).receiveResult(next.intent, RESULT_OK, data);
        assertTrue(erase.isFinishing());
        assertSame(data, shadowOf(erase).getResultIntent());
    }

    /** Redo reloads the saved step (pixels cleared again); restore paints the original back. */
    @Test
    public void redoReappliesTheStepAndRestorePaintsTheOriginalBack() {
        EraseLayerActivity erase = openErase();
        erase.findViewById(R.id.ivErase).performClick();
        stroke(erase);
        // The first saved step; redo reloads from this file.
        File step = new File(erase.getFilesDir(), "step/IMG_0.png");
        // Undo before the save completes would leave nothing for redo to reload, so the test waits
        // for a decodable file.
        waitFor(() -> BitmapFactory.decodeFile(step.getPath()) != null);
        erase.findViewById(R.id.ivUndo).performClick();
        // Read straight from the screen's bitmap, without opening the adjust screen.
        assertEquals(Color.RED, erase.resultBitmap.getPixel(80, 60));

        erase.findViewById(R.id.ivRedo).performClick();
        // Redo loads the file off the main thread, so the test polls until the pixel turns clear.
        waitFor(() -> Color.alpha(erase.resultBitmap.getPixel(80, 60)) == 0);
        assertEquals(0, Color.alpha(done(erase).getPixel(80, 60)));

        // Restore mode: the same stroke now paints the original red back over the cleared line.
        erase.findViewById(R.id.ivRestore).performClick();
        stroke(erase);
        assertEquals(Color.RED, done(erase).getPixel(80, 60));
    }

    /** Undo after a second stroke drawn while the first step is still being saved shows the first step only. */
    @Test
    public void undoShowsTheFirstStepWithoutAStrokeDrawnWhileItWasSaved() {
        EraseLayerActivity erase = openErase();
        erase.findViewById(R.id.ivErase).performClick();
        // the save threads wait for the files dir until both strokes are drawn
        synchronized (ReflectionHelpers.getField(erase.getBaseContext(), "mFilesDirLock")) {
            // Fingers at y 200 and 260 put the brush centre at y 60 and 120.
            stroke(erase, 200);
            stroke(erase, 260);
        }
        File step = new File(erase.getFilesDir(), "step/IMG_0.png");
        waitFor(() -> BitmapFactory.decodeFile(step.getPath()) != null);
        // Kept by reference; undo swaps in another bitmap object, which is what the wait below
        // detects.
        Bitmap both = erase.resultBitmap;
        erase.findViewById(R.id.ivUndo).performClick();
        waitFor(() -> erase.resultBitmap != both);
        // The first step has only the y = 60 line cleared; the y = 120 line, drawn while that step
        // was saving, must not be in it.
        assertEquals(0, Color.alpha(erase.resultBitmap.getPixel(80, 60)));
        assertEquals(Color.RED, erase.resultBitmap.getPixel(80, 120));
    }

    /** Auto clear aimed past the right edge after a pan clears the colour of the last column. */
    @Test
    public void autoClearPastTheEdgeAfterPanClearsTheLayer() {
        EraseLayerActivity erase = openErase();
        View page = erase.findViewById(R.id.flPage);
        // A 50 px drag to the left pans the layer before the tap.
        touch(page, MotionEvent.ACTION_DOWN, 100, 200);
        touch(page, MotionEvent.ACTION_MOVE, 50, 200);
        touch(page, MotionEvent.ACTION_UP, 50, 200);
        erase.findViewById(R.id.ivAClear).performClick();
        // Ten pixels inside the page's right edge, which after the pan lies beyond the layer's
        // right edge.
        touch(page, MotionEvent.ACTION_DOWN, page.getWidth() - 10, 200);
        touch(page, MotionEvent.ACTION_UP, page.getWidth() - 10, 200);
        // Auto clear finishes later and pushes one undo step when it is done.
        waitFor(() -> erase.undoStack.size() == 1);
        // The layer is a single colour, so clearing that colour also clears a spot far from the
        // tap.
        assertEquals(0, Color.alpha(done(erase).getPixel(80, 60)));
    }

    /** Recreated (as on rotation) after the magic clear slider moved, the erase screen opens with it. */
    @Test
    public void eraseScreenRecreatedAfterSliderMoveKeepsTheSlider() {
        EraseLayerActivity.sourceBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        ActivityController<EraseLayerActivity> controller = Robolectric.buildActivity(EraseLayerActivity.class).setup();
        ((SeekBar) controller.get().findViewById(R.id.sbMClearRadius)).setProgress(60);
        // Destroys the activity and builds a new one with saved state, as a rotation would.
        controller.recreate();
        idle(0);
        // Progress 60 must lead to the same radius after recreation as before it.
        assertEquals(65, controller.get().eraseView.magicRadius);
    }

    /** A drag moves the layer by the finger's travel in the snapshot the adjust screen returns. */
    @Test
    public void dragMovesLayerInReturnedSnapshot() {
        // Cleared so back and middle layer paths left by an earlier test cannot show under the
        // layer.
        WallpaperRenderer.backLayerPath = null;
        WallpaperRenderer.midLayerPath = null;
        AdjustLayerActivity.capturedBitmap = gradient();
        AdjustLayerActivity adjust = Robolectric.buildActivity(AdjustLayerActivity.class,
                new Intent().putExtra("type", "top").putExtra("isFromTop", true)).setup().get();
        ImageView layer = adjust.findViewById(R.id.iv1);
        Bitmap shown = ((BitmapDrawable) layer.getDrawable()).getBitmap();

        // A drag of (+50, +30): shown (x,y) should land at snapshot (x+50, y+30).
        touch(layer, MotionEvent.ACTION_DOWN, 100, 100);
        touch(layer, MotionEvent.ACTION_MOVE, 150, 130);
        touch(layer, MotionEvent.ACTION_UP, 150, 130);
        adjust.findViewById(R.id.ivDone).performClick();

        Bitmap snap = AdjustLayerActivity.capturedBitmap;
        assertEquals(shown.getPixel(100, 100), snap.getPixel(150, 130));
        // Worked: shown (10,20) plus (50,30) is snapshot (60,50).
        assertEquals(shown.getPixel(10, 20), snap.getPixel(60, 50));
        assertNotEquals(shown.getPixel(150, 130), snap.getPixel(150, 130));
        // Snapshot (20,100) maps back to shown (-30,70), left of the layer, so nothing covers it.
        assertEquals(0, Color.alpha(snap.getPixel(20, 100)));
        Intent result = shadowOf(adjust).getResultIntent();
        assertEquals(RESULT_OK, shadowOf(adjust).getResultCode());
        assertEquals("top", result.getStringExtra("type"));
        assertTrue(result.getBooleanExtra("isFromTop", false));
        // Default true, so only an explicit false in the result passes.
        assertFalse(result.getBooleanExtra("isFromMiddle", true));
    }

    /**
     * A 50 x 50 all-red layer, opened as the Top layer's erase screen.
     */
    private EraseLayerActivity openErase() {
        EraseLayerActivity.sourceBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        EraseLayerActivity.sourceBitmap.eraseColor(Color.RED);
        EraseLayerActivity erase = Robolectric.buildActivity(EraseLayerActivity.class,
                new Intent().putExtra("isFromTop", true)).setup().get();
        // Runs tasks posted during setup before any touch.
        idle(0);
        return erase;
    }

    /** A stroke whose brush centre (140 px above the finger) runs along y = 60 from x 40 to 130. */
    private void stroke(EraseLayerActivity erase) {
        stroke(erase, 200);
    }

    private void stroke(EraseLayerActivity erase, float y) {
        View page = erase.findViewById(R.id.flPage);
        touch(page, MotionEvent.ACTION_DOWN, 40, y);
        touch(page, MotionEvent.ACTION_MOVE, 100, y);
        touch(page, MotionEvent.ACTION_MOVE, 160, y);
        // A frame after the moves and after the release lets the erase view run the work it does
        // while drawing.
        frame(erase);
        touch(page, MotionEvent.ACTION_UP, 160, y);
        frame(erase);
    }

    /** Done on the erase screen: opens the adjust screen (request 101, flags passed on) with the layer. */
    private Bitmap done(EraseLayerActivity erase) {
        erase.findViewById(R.id.ivDone).performClick();
        // Peeks rather than pops, so repeated calls do not consume earlier requests.
        IntentForResult next = shadowOf(erase).peekNextStartedActivityForResult();
        assertEquals(AdjustLayerActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(101, next.requestCode);
        assertTrue(next.intent.getBooleanExtra("isFromTop", false));
        return AdjustLayerActivity.capturedBitmap;
    }

    /** 64 x 64, red across and green down, so every spot differs. */
    private static Bitmap gradient() {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // x * 4 and y * 4 reach at most 252, within a colour channel's 0..255.
                b.setPixel(x, y, Color.rgb(x * 4, y * 4, 200));
            }
        }
        return b;
    }

    private static void touch(View v, int action, float x, float y) {
        // Down time, event time and meta state are all 0; the views under test only read the
        // action and coordinates.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the pool once it is dispatched.
        e.recycle();
    }

    /** Draws the screen once, as a frame would. */
    private static void frame(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Draws onto a throwaway bitmap the size of the decor; only the side effects of drawing
        // matter.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then; 0 runs
        // only what is already due.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds of a 20 ms sleep plus 20 ms of looper time, about 4 s of real waiting
        // before giving up.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked, so the helper can be used in tests without a throws clause.
                throw new RuntimeException(e);
            }
            idle(20);
        }
        // Checked once more after the loop, so a condition that never became true fails the test.
        assertTrue(done.getAsBoolean());
    }
}
