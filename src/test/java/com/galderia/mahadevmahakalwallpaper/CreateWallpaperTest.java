/*
 * Tests the wallpaper editor (AddEditWallpaperActivity) through creating a wallpaper, backing out
 * of one, editing a saved one and erasing a layer. The layer picker, effect popup and erase screen
 * are replaced by results delivered straight back to the editor. Chosen layers are read from
 * WallpaperRenderer's static paths, saved rows from ParallaxDbHelper, and the live layers from
 * WallpaperUtils after a result reaches the editor. Saving and copying run off the main thread, so
 * the helpers alternate short sleeps with idling the main looper until a started activity or a
 * changed path shows up.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galderia.mahadevmahakalwallpaper.utils.ParallaxDbHelper;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxItem;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;
import com.galderia.mahadevmahakalwallpaper.wallpaper.WallpaperRenderer;

import org.junit.Before;
import org.junit.Test;
import com.galderia.mahadevmahakalwallpaper.system.ShadowWallpaperManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateWallpaperTest {

    @Before
    public void clearLayers() throws Exception {
        // With no live wallpaper counted as active, Done goes to the system picker unless a test
        // marks our service active.
        ShadowWallpaperManager.setActive(null, null);
        // The editor's layers are static; an editor that is never destroyed would leave them set.
        WallpaperRenderer.backLayerPath = null;
        WallpaperRenderer.midLayerPath = null;
        WallpaperRenderer.foreLayerPath = null;
        WallpaperRenderer.topLayerPath = null;
    }

    /** Create: Bottom from the picker, effect 3, Done → thumbnail + row, then the system live-wallpaper picker. */
    @Test
    public void createWithBottomAndEffectSavesThumbAndRowThenSetsLiveWallpaper() throws Exception {
        // The p1 and effect files used below exist only after unpacking.
        unpackData();
        // A null intent opens the editor to create, not to edit.
        AddEditWallpaperActivity editor = openEditor(null);
        assertEquals("Create Wallpaper", text(editor, R.id.tvTitle));

        String bottom = data("p1/p1_01.webp");
        pick(editor, R.id.ivAddBottom, "Bottom", bottom);
        // The Bottom slot is held in backLayerPath.
        assertEquals(bottom, WallpaperRenderer.backLayerPath);
        assertNotNull(((ImageView) editor.findViewById(R.id.ivBottom)).getDrawable());
        // Once the slot holds a layer, the add button hides and the remove button shows.
        assertEquals(View.GONE, editor.findViewById(R.id.ivAddBottom).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ivRemoveBottom).getVisibility());

        // With no effect set, the effect icon opens the popup of effects.
        click(editor, R.id.ivEffect);
        Dialog popup = ShadowDialog.getLatestDialog();
        // tv3 is the third option, which maps below to effect/03.webp and effectPos 3.
        assertEquals("Star Light", ((TextView) popup.findViewById(R.id.tv3)).getText().toString());
        popup.findViewById(R.id.tv3).performClick();
        assertFalse(popup.isShowing());
        assertEquals("Star Light", text(editor, R.id.tvEffect));
        assertEquals(data("effect/03.webp"), WallpaperRenderer.topLayerPath);

        click(editor, R.id.ivDone);
        // Done saves in the background, so this waits for the next screen to start.
        IntentForResult set = awaitStarted(editor);
        // Our service is not active, so Done uses 102 and the system chooser; the edit test gets
        // 104 and the preview instead.
        assertEquals(102, set.requestCode);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, set.intent.getAction());
        assertEquals(new ComponentName(editor, LiveWallpaperService.class),
                set.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        List<ParallaxItem> rows = new ParallaxDbHelper(editor).getAllItems();
        assertEquals(1, rows.size());
        ParallaxItem row = rows.get(0);
        assertEquals(bottom, row.getBottom());
        // Slots never filled stay null in the saved row.
        assertNull(row.getMiddle());
        assertNull(row.getTop());
        assertEquals(data("effect/03.webp"), row.getEffect());
        assertEquals(3, row.getEffectPos());
        File thumb = new File(row.getThumb());
        // The thumbnail is written as a PNG into dataDir/thumb.
        assertEquals(new File(WallpaperUtils.dataDir, "thumb"), thumb.getParentFile());
        assertTrue(thumb.getName().endsWith(".png"));
        // With only a Bottom layer the thumbnail takes that layer's size.
        Bitmap b = BitmapFactory.decodeFile(bottom), t = BitmapFactory.decodeFile(thumb.getPath());
        assertEquals(b.getWidth() + "x" + b.getHeight(), t.getWidth() + "x" + t.getHeight());

        // The system reports the live wallpaper set: the new row's layers become the live ones.
        shadowOf(editor).receiveResult(set.intent, Activity.RESULT_OK, null);
        // The stored wall id is the row id; the empty Middle reads back from getImg2 as ""
        // although the row holds null.
        assertEquals(row.getId(), WallpaperUtils.getWallId());
        assertEquals(bottom, WallpaperUtils.getImg1());
        assertEquals("", WallpaperUtils.getImg2());
        assertEquals(row.getEffect(), WallpaperUtils.getImgEffect());
        assertEquals("Set as live wallpaper success", ShadowToast.getTextOfLatestToast());
        // After a create the editor opens My wallpapers and finishes.
        assertEquals(MyWallpaperActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
        assertTrue(editor.isFinishing());
    }

    /** Done with no layer only toasts; back asks only once a layer is set, and Yes drops the unsaved bg copy. */
    @Test
    public void doneNeedsALayerAndBackAsksBeforeDroppingLayers() throws Exception {
        AddEditWallpaperActivity editor = openEditor(null);
        click(editor, R.id.ivDone);
        // With no layer, Done only shows a toast: nothing starts and no row is saved.
        assertEquals("Please select layer", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(editor).getNextStartedActivity());
        assertTrue(new ParallaxDbHelper(editor).getAllItems().isEmpty());

        // A file under dataDir/bg with an IMG_ name, like the editor's own bg copies, so backing
        // out treats it as unsaved.
        File layer = png(new File(WallpaperUtils.dataDir, "bg"), "IMG_1.png", 40, 60);
        pick(editor, R.id.ivAddTop, "Top", layer.getPath());
        // The edit button for the Top slot appears once that slot is set.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ivEditTop).getVisibility());

        click(editor, R.id.ivBack);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertEquals("Are you sure you want to go back without save wallpaper?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the button posted to the main looper before the checks.
        shadowOf(getMainLooper()).idle();
        assertFalse(editor.isFinishing());
        // Cancelling keeps both the editor and the file.
        assertTrue(layer.exists());

        click(editor, R.id.ivBack);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(editor.isFinishing());
        // Yes finishes the editor and deletes the unsaved bg copy.
        assertFalse(layer.exists());

        // An editor with nothing chosen leaves at once.
        clearLayers();
        AddEditWallpaperActivity empty = openEditor(null);
        click(empty, R.id.ivBack);
        assertTrue(empty.isFinishing());
        // No new dialog appeared, so the latest is still the earlier one.
        assertSame(ask, ShadowDialog.getLatestDialog());
    }

    /**
     * Edit from My wallpapers: the editor shows the saved layers; swapping the Bottom and removing the
     * effect, Done updates the same row, deletes the replaced bg file and old thumbnail, and, our live
     * wallpaper being active, hands the layers to the in-app preview (104) and returns RESULT_OK.
     */
    @Test
    public void editFromMyWallpapersUpdatesTheSameRow() throws Exception {
        unpackData();
        Application app = RuntimeEnvironment.getApplication();
        // Both the old bg file and the old thumbnail are expected to be deleted after Done.
        File oldBottom = png(new File(WallpaperUtils.dataDir, "bg"), "IMG_old.png", 60, 90);
        File oldThumb = png(new File(WallpaperUtils.dataDir, "thumb"), "IMG-1.png", 60, 90);
        ParallaxItem saved = new ParallaxItem();
        saved.setBottom(oldBottom.getPath());
        saved.setMiddle(data("p2/p2_01.webp"));
        saved.setEffect(data("effect/05.webp"));
        saved.setEffectPos(5);
        saved.setThumb(oldThumb.getPath());
        // insertItem returns the row id, later used to prove the edit updates this same row.
        int id = new ParallaxDbHelper(app).insertItem(saved);

        // With our service active, Done hands over to the in-app preview (104) rather than the
        // system chooser.
        ShadowWallpaperManager.setActive(app, LiveWallpaperService.class);

        MyWallpaperActivity list = Robolectric.buildActivity(MyWallpaperActivity.class).setup().get();
        // Idling lets the list bind its rows before the holder at position 0 is read.
        shadowOf(getMainLooper()).idle();
        RecyclerView recycler = list.findViewById(R.id.rcA);
        recycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivEdit).performClick();
        IntentForResult open = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(101, open.requestCode);
        assertTrue(open.intent.getBooleanExtra("isForEdit", false));
        // The saved row travels as the serializable "bean" extra beside the isForEdit flag.
        assertEquals(id, ((ParallaxItem) open.intent.getSerializableExtra("bean")).getId());

        // The editor opens with the very intent My wallpapers built.
        AddEditWallpaperActivity editor = openEditor(open.intent);
        assertEquals("Edit Wallpaper", text(editor, R.id.tvTitle));
        // effectPos 5 is shown as "Circle Flare".
        assertEquals("Circle Flare", text(editor, R.id.tvEffect));
        assertNotNull(((ImageView) editor.findViewById(R.id.ivMiddle)).getDrawable());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.ivEditMiddle).getVisibility());
        assertEquals(oldBottom.getPath(), WallpaperRenderer.backLayerPath);

        click(editor, R.id.ivRemoveBottom);
        // Removing only clears the slot; the file is deleted at Done.
        assertTrue("the saved item's file stays until Done", oldBottom.exists());
        String newBottom = data("p1/p1_02.webp");
        pick(editor, R.id.ivAddBottom, "Bottom", newBottom);
        click(editor, R.id.ivEffect); // with an effect set, the icon removes it
        // The effect label goes back to its prompt once the effect is removed.
        assertEquals("Select Optical Flares", text(editor, R.id.tvEffect));

        click(editor, R.id.ivDone);
        IntentForResult set = awaitStarted(editor);
        assertEquals(104, set.requestCode);
        assertEquals(SetAsWallpaperActivity.class.getName(), set.intent.getComponent().getClassName());
        // The preview reads ParallaxRenderer2's static paths, and a removed effect comes through
        // as "" rather than null.
        assertEquals(newBottom, ParallaxRenderer2.backPath);
        assertEquals("", ParallaxRenderer2.topPath);

        List<ParallaxItem> rows = new ParallaxDbHelper(app).getAllItems();
        assertEquals(1, rows.size());
        ParallaxItem row = rows.get(0);
        // Same id and a single row: the edit updated the row rather than inserting one.
        assertEquals(id, row.getId());
        assertEquals(newBottom, row.getBottom());
        assertEquals(saved.getMiddle(), row.getMiddle());
        assertNull(row.getEffect());
        // After removal the effect is null and its position 0.
        assertEquals(0, row.getEffectPos());
        assertTrue(new File(row.getThumb()).isFile());
        assertFalse(oldThumb.exists());
        // The replaced bottom was the app's own bg copy, so Done deletes it along with the old
        // thumbnail.
        assertFalse(oldBottom.exists());

        shadowOf(editor).receiveResult(set.intent, Activity.RESULT_OK, null);
        assertEquals(id, WallpaperUtils.getWallId());
        assertEquals(newBottom, WallpaperUtils.getImg1());
        assertEquals(saved.getMiddle(), WallpaperUtils.getImg2());
        assertEquals("", WallpaperUtils.getImgEffect());
        // The editor answers its caller's 101 request with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        // An edit goes back to its caller: the preview stays the last screen started.
        assertEquals(SetAsWallpaperActivity.class.getName(),
                shadowOf(editor).peekNextStartedActivity().getComponent().getClassName());
    }

    /** Editing a layer that is not the app's own bg copy (a bundled one here) keeps that file; the edit is a new bg copy. */
    @Test
    public void editingABundledLayerKeepsItsFile() throws Exception {
        AddEditWallpaperActivity editor = openEditor(null);
        // A file named like a bundled p2 layer, written here so this test needs no unpacking.
        File bundled = png(new File(WallpaperUtils.dataDir, "p2"), "p2_01.webp", 40, 60);
        pick(editor, R.id.ivAddMiddle, "Middle", bundled.getPath());
        click(editor, R.id.ivEditMiddle);
        IntentForResult erase = shadowOf(editor).getNextStartedActivityForResult();
        // The edit button opens the erase screen with request code 103.
        assertEquals(103, erase.requestCode);
        // The erased image comes back through this static field; it is 40 by 60, the same size as
        // the layer.
        AdjustLayerActivity.capturedBitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // isFromMiddle tells the editor which slot the image belongs to; the new copy is written
        // in the background.
        shadowOf(editor).receiveResult(erase.intent, Activity.RESULT_OK, new Intent().putExtra("isFromMiddle", true));
        // Polls up to 400 times at 20 ms (about 8 s) until midLayerPath moves off the bundled
        // file.
        for (int i = 0; i < 400 && WallpaperRenderer.midLayerPath.equals(bundled.getPath()); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(new File(WallpaperUtils.dataDir, "bg"), new File(WallpaperRenderer.midLayerPath).getParentFile());
        // The new copy lands in bg and the bundled file is left in place.
        assertTrue(bundled.exists());
    }

    // ---------- helpers ----------

    /** The home screen unpacks the bundled data on a first start. */
    private void unpackData() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The create button turns on once unpacking is done; this polls up to 400 times at 20 ms,
        // idling the looper each round.
        for (int i = 0; i < 400 && !main.findViewById(R.id.btnCreate).isEnabled(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // One unpacked effect file serves as proof that unpacking finished.
        assertTrue(new File(WallpaperUtils.dataDir, "effect/10.webp").isFile());
    }

    /** Opens the editor and lets its delayed first load run. */
    private AddEditWallpaperActivity openEditor(Intent intent) {
        AddEditWallpaperActivity editor = Robolectric.buildActivity(AddEditWallpaperActivity.class, intent).setup().get();
        // 300 ms of looper time runs the editor's delayed first load, which is posted to the main
        // looper.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        return editor;
    }

    /** The editor drops clicks closer than 500 ms, so each click waits that long first. */
    private void click(Activity activity, int id) {
        // 600 ms is more than the 500 ms gap, so clicks in a row are never dropped.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(activity.findViewById(id).performClick());
    }

    /** The add button opens the layer picker for the slot; the picker returns slot "p1" and path "p2". */
    private void pick(AddEditWallpaperActivity editor, int addButton, String slot, String path) {
        click(editor, addButton);
        IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        // 101 is the editor's request code for the layer picker; My wallpapers also uses 101 when
        // it opens the editor.
        assertEquals(101, picker.requestCode);
        assertEquals(AddLayersActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(slot, picker.intent.getStringExtra("p1"));
        // The result carries the slot in "p1" and the path in "p2", the keys the editor reads.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("p1", slot).putExtra("p2", path));
    }

    /** Done saves on a background task; waits until it starts the wallpaper step. */
    private IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        // Up to 400 rounds of 20 ms, about 8 s; each round idles the looper so the step posted by
        // the save task can run.
        for (int i = 0; i < 400; i++) {
            IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                return next;
            }
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        throw new AssertionError("Done started nothing");
    }

    private static String data(String name) {
        // Absolute paths, so they compare equal to the paths the editor stores.
        return new File(WallpaperUtils.dataDir, name).getAbsolutePath();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Writes a solid blue PNG of w by h pixels, a layer whose size the checks can predict.
     */
    private static File png(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
