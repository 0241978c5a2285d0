/*
 * Robolectric tests of the My wallpapers list. Rows are written straight into ParallaxDbHelper in
 * the editor's layout, so the screen lists real saved items. A tile tap goes one of two ways,
 * depending on the live wallpaper ShadowWallpaperManager reports: the system's live-wallpaper
 * chooser (request 102) or the app's own preview (request 103). The renderers' static handoff
 * paths are filled before either screen opens and cleared when the result arrives, while
 * WallpaperUtils keeps the applied row. Select mode checks tiles and deletes rows, thumbnails and
 * layer files. The cell and message helpers come from LayerPickerTest.
 */
package com.galderia.mahadevmahakalwallpaper;

import static com.galderia.mahadevmahakalwallpaper.LayerPickerTest.cell;
import static com.galderia.mahadevmahakalwallpaper.LayerPickerTest.message;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.galderia.mahadevmahakalwallpaper.utils.ParallaxDbHelper;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxItem;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;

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
import java.io.IOException;
import java.io.OutputStream;

/** My wallpapers: saved rows (written as the editor writes them), apply, select mode and delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperTest {
    private final Application app = RuntimeEnvironment.getApplication();


    @Before
    public void init() {
        // Builds WallpaperUtils before each test for the static state that the helpers and screens
        // read, dataDir among it.
        new WallpaperUtils(app);
    }

    /**
     * Newest first. With another live wallpaper a tap asks the system for ours (102): backing out
     * stores nothing, success stores the row's id and layers. With ours active a tap opens the
     * preview (103), whose Set stores that row.
     */
    @Test
    public void tapAppliesThroughSystemOrOwnPreview() throws Exception {
        // No active wallpaper of ours, so a tap must go through the system chooser.
        ShadowWallpaperManager.setActive(app, null);
        // newer is inserted second, and the list shows newest first, so newer sits at position 0.
        ParallaxItem older = save("a", null), newer = save("b", null);
        MyWallpaperActivity screen = Robolectric.buildActivity(MyWallpaperActivity.class).setup().get();

        cell(screen, 0, R.id.ivB).performClick();
        IntentForResult system = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, system.intent.getAction());
        assertEquals(new ComponentName(app, LiveWallpaperService.class),
                system.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertEquals(102, system.requestCode);
        // The handoff paths are set before the system screen opens, and the row's absent top layer
        // travels as an empty string.
        assertEquals(newer.getBottom(), ParallaxRenderer.backPath);
        assertEquals("", ParallaxRenderer.frontPath);
        // Cancelling leaves the wall id at 0 and clears the handoff.
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, WallpaperUtils.getWallId());
        assertNull(ParallaxRenderer.backPath);

        cell(screen, 0, R.id.ivB).performClick();
        system = shadowOf(screen).getNextStartedActivityForResult();
        // Marks ours active before the OK result, as the system would after applying it.
        ShadowWallpaperManager.setActive(app, LiveWallpaperService.class);
        shadowOf(screen).receiveResult(system.intent, Activity.RESULT_OK, null);
        assertEquals(newer.getId(), WallpaperUtils.getWallId());
        assertEquals(newer.getBottom(), WallpaperUtils.getImg1());
        assertEquals(newer.getMiddle(), WallpaperUtils.getImg2());
        assertEquals(newer.getEffect(), WallpaperUtils.getImgEffect());
        // A successful apply also clears the handoff, because the live wallpaper now reads the
        // stored layers.
        assertNull(ParallaxRenderer.backPath);

        // With ours active, tapping position 1 (older) opens the preview and fills
        // ParallaxRenderer2's handoff instead.
        cell(screen, 1, R.id.ivB).performClick();
        IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SetAsWallpaperActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(103, preview.requestCode);
        assertEquals(older.getMiddle(), ParallaxRenderer2.midPath);
        shadowOf(screen).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertEquals(older.getId(), WallpaperUtils.getWallId());
        assertEquals(older.getBottom(), WallpaperUtils.getImg1());
        assertEquals(older.getMiddle(), WallpaperUtils.getImg2());
        assertNull(ParallaxRenderer2.backPath);
    }

    /**
     * Select mode: tile taps check tiles, select all toggles, delete with nothing checked says so.
     * Deleting removes rows and thumbnails and the dataDir/bg layers, except those of the wallpaper
     * that is set; layers outside bg (bundled art) stay.
     */
    @Test
    public void selectAllDeleteKeepsLayersOfTheSetWallpaper() throws Exception {
        // A layer outside dataDir/bg, used as the other row's top, which deletion must not touch.
        File bundled = png(new File(WallpaperUtils.dataDir, "p3"), "p3_01.png");
        ParallaxItem set = save("set", null), other = save("other", bundled.getPath());
        // Marks set as the current wallpaper, so its layer files survive the delete.
        WallpaperUtils.setWallId(set.getId());
        MyWallpaperActivity screen = Robolectric.buildActivity(MyWallpaperActivity.class).setup().get();
        View selectAll = screen.findViewById(R.id.ivSelectAll);

        screen.findViewById(R.id.ivSelect).performClick();
        assertEquals(View.VISIBLE, cell(screen, 0, R.id.ivToggle).getVisibility());
        // Checking both tiles one at a time sets the select-all tag to "1". Clicking select all
        // when everything is checked unchecks all, giving "0".
        cell(screen, 0, R.id.ivB).performClick();
        cell(screen, 1, R.id.ivB).performClick();
        assertEquals("1", selectAll.getTag());
        selectAll.performClick();
        assertEquals("0", selectAll.getTag());
        screen.findViewById(R.id.ivRemoveAll).performClick();
        // With nothing checked, delete only shows a toast and opens no confirm dialog.
        assertEquals("Please select a file", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        selectAll.performClick();
        screen.findViewById(R.id.ivRemoveAll).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete all selected files?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the confirm button finish before the files and rows are checked.
        shadowOf(getMainLooper()).idle();

        assertTrue(new ParallaxDbHelper(app).getAllItems().isEmpty());
        assertFalse(new File(set.getThumb()).exists());
        assertFalse(new File(other.getThumb()).exists());
        // Thumbnails go for every row, but the set row's bg layers stay.
        assertTrue(new File(set.getBottom()).exists());
        assertTrue(new File(set.getMiddle()).exists());
        assertFalse(new File(other.getBottom()).exists());
        assertFalse(new File(other.getMiddle()).exists());
        assertTrue(bundled.exists());
        // An empty list shows the tvA view and hides the select bar, while the screen stays open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvA).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.llSelect).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** A row as the editor saves it: layers under dataDir/bg, a thumbnail under dataDir/thumb. */
    private ParallaxItem save(String name, String top) throws IOException {
        // The bg folder is where deletion removes layer files from.
        File bg = new File(WallpaperUtils.dataDir, "bg");
        ParallaxItem item = new ParallaxItem();
        item.setBottom(png(bg, name + "_bottom.png").getPath());
        item.setMiddle(png(bg, name + "_middle.png").getPath());
        item.setTop(top);
        item.setEffect(new File(WallpaperUtils.dataDir, "effect/01.webp").getPath());
        item.setEffectPos(1);
        item.setThumb(png(new File(WallpaperUtils.dataDir, "thumb"), name + ".png").getPath());
        // insertItem returns the new row id, stored on the item so getId matches the saved row.
        item.setId(new ParallaxDbHelper(app).insertItem(item));
        return item;
    }

    private static File png(File dir, String name) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank 20x30 image, since these tests only check that files exist.
            Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
