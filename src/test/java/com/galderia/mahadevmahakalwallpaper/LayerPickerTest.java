/*
 * Robolectric tests for the screen that picks an image for the Bottom, Middle or Top layer:
 * listing bundled and server images, sending Middle's choice through the adjust screen, asking for
 * the storage permission, and taking gallery and camera photos to the crop screen. Each test opens
 * the picker through open, which waits until the grid has an adapter, then drives it with clicks,
 * results handed back and permission answers, and reads the result code and intent the picker
 * finishes with. Before each test the catalogue address points at a closed loopback port and the
 * data is unpacked; after each test the address is reset to null. One test serves its own
 * catalogue and image from a local HttpServer.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static com.galderia.mahadevmahakalwallpaper.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** The layer picker: bundled and server images, the adjust step of Middle, the gallery permission, gallery and camera photos. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerPickerTest {

    /** No server answers (a closed loopback port) unless a test starts one; the home screen unpacks the data. */
    @Before
    public void setUp() throws Exception {
        // Port 1 on loopback has nothing listening, so no catalogue request is answered and the
        // lists hold only stored images.
        pointCatalogAt("http://127.0.0.1:1/");
        // Puts the bundled images into WallpaperUtils.dataDir, where the picker lists them.
        unpackData();
    }

    @After
    public void forgetServer() throws Exception {
        // Resets the catalogue address after every test, including one that pointed it at its own
        // server.
        pointCatalogAt(null);
    }

    /** Bottom lists dataDir/p1 sorted (the server fallback adds nothing stored); a choice returns "p1", "p2". */
    @Test
    public void bottomChoiceReturnsBundledPath() throws Exception {
        AddLayersActivity picker = open("Bottom");
        assertEquals("Bottom Layers", ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
        // Three stored images in p1, since the unanswered server adds none.
        assertEquals(3, ((RecyclerView) picker.findViewById(R.id.rcA)).getAdapter().getItemCount());
        // Stored images need no download, so the button stays hidden.
        assertEquals(View.GONE, cell(picker, 1, R.id.ivDownload).getVisibility());
        cell(picker, 1, R.id.ivB).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Bottom", result.getStringExtra("p1"));
        // Position 1 of the sorted list is p1_02, returned as an absolute path.
        assertEquals(data("p1/p1_02.webp"), result.getStringExtra("p2"));
        assertTrue(picker.isFinishing());
    }

    /** Middle: the chosen image goes to the adjust screen (103); its result is saved as dataDir/bg/list<ms>.png. */
    @Test
    public void middleChoiceGoesThroughAdjustAndIsSavedUnderBg() throws Exception {
        AddLayersActivity picker = open("Middle");
        // Position 0 of Middle's list, p2_01 as checked below.
        cell(picker, 0, R.id.ivB).performClick();
        IntentForResult toAdjust = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(AdjustLayerActivity.class.getName(), toAdjust.intent.getComponent().getClassName());
        assertEquals(103, toAdjust.requestCode);
        // sameAs compares pixels, so the adjust screen received the stored image unchanged.
        assertTrue(AdjustLayerActivity.capturedBitmap.sameAs(BitmapFactory.decodeFile(data("p2/p2_01.webp"))));
        // Middle waits for the adjust screen's result instead of finishing now.
        assertFalse(picker.isFinishing());

        // Built from the very intent the picker started, so it gets the same extras.
        AdjustLayerActivity adjust = Robolectric.buildActivity(AdjustLayerActivity.class, toAdjust.intent).setup().get();
        adjust.findViewById(R.id.ivDone).performClick();
        Bitmap adjusted = AdjustLayerActivity.capturedBitmap;
        // Hands the adjust screen's code and intent back to the picker as the system would.
        shadowOf(picker).receiveResult(toAdjust.intent, shadowOf(adjust).getResultCode(), shadowOf(adjust).getResultIntent());
        // Saving happens later, so the test polls until the picker finishes.
        waitFor(picker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("Middle", result.getStringExtra("p1"));
        File saved = new File(result.getStringExtra("p2"));
        assertEquals(new File(WallpaperUtils.dataDir, "bg"), saved.getParentFile());
        // The file name is the message, so a failed match shows what was written.
        assertTrue(saved.getName(), saved.getName().matches("list\\d+\\.png"));
        Bitmap stored = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(adjusted.getWidth(), stored.getWidth());
        // PNG is lossless, so the stored centre pixel must equal the adjusted one.
        assertEquals(adjusted.getPixel(adjusted.getWidth() / 2, adjusted.getHeight() / 2),
                stored.getPixel(stored.getWidth() / 2, stored.getHeight() / 2));
    }

    /**
     * The server's pack adds images not stored yet (stored names are skipped); choosing one with its
     * download button showing downloads it into dataDir/p1 first and returns the stored file.
     */
    @Test
    public void serverImageIsDownloadedThenChosen() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 45, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, read back on the next line.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // p1_02.webp is already stored and is skipped; only "p1 new.png" is added, so the list
        // grows from 3 to 4.
        String pack = "{\"p1\":[\"" + base + "p1/p1_02.webp\",\"" + base + "p1/p1 new.png\"]}";
        // The picker asks this path for the pack; every path under /p1/ returns the same PNG
        // bytes.
        server.createContext("/getp1s.php", ex -> reply(ex, pack.getBytes()));
        server.createContext("/p1/", ex -> reply(ex, png.toByteArray()));
        server.start();
        try {
            pointCatalogAt(base);
            AddLayersActivity picker = open("Bottom");
            assertEquals(4, ((RecyclerView) picker.findViewById(R.id.rcA)).getAdapter().getItemCount());
            // "p1 new.png" sorts first
            assertEquals(View.VISIBLE, cell(picker, 0, R.id.ivDownload).getVisibility());
            cell(picker, 0, R.id.ivB).performClick();
            waitFor(picker::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals(data("p1/p1 new.png"), shadowOf(picker).getResultIntent().getStringExtra("p2"));
            // The stored file holds exactly the bytes the server sent.
            assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(data("p1/p1 new.png")).toPath()));
        } finally {
            // Stopped with no delay even when an assertion fails, so the port is freed.
            server.stop(0);
        }
    }

    /**
     * Gallery without the storage permission asks for it (201). A denial shows the retry dialog whose
     * RE-TRY asks again; after "don't ask again" another dialog shows; a grant opens the gallery (101).
     */
    @Test
    public void deniedGalleryPermissionOffersRetry() throws Exception {
        AddLayersActivity picker = open("Top");
        picker.findViewById(R.id.ivAddImg).performClick();
        // The add dialog offers gallery and camera.
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.ivGallery).performClick();
        // Choosing an option closes the dialog before the permission is asked.
        assertFalse(add.isShowing());
        // No gallery pick may start until the permission is granted.
        assertNull(started(picker, Intent.ACTION_PICK));
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        assertEquals(201, asked.requestCode);
        String[] perms = asked.requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", perms[0]);

        // Rationale shown means a plain denial, which leads to the retry dialog.
        shadowOf(picker.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], true);
        // Called directly, as the system would after the user answers.
        picker.onRequestPermissionsResult(201, perms, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Without this permission the app is unable to select image from gallery", message(retry));
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what RE-TRY posted, so the new permission request is made.
        shadowOf(getMainLooper()).idle();
        // A new request object shows that RE-TRY really asked again.
        assertNotSame(asked, shadowOf(picker).getLastRequestedPermission());
        assertEquals(201, shadowOf(picker).getLastRequestedPermission().requestCode);

        // No rationale after a denial is the "don't ask again" case, which must show a different
        // dialog.
        shadowOf(picker.getPackageManager()).setShouldShowRequestPermissionRationale(perms[0], false);
        picker.onRequestPermissionsResult(201, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertNotSame(retry, ShadowDialog.getLatestDialog());
        assertNull(started(picker, Intent.ACTION_PICK));

        // The grant must be in place before the callback, since the picker may check the
        // permission again.
        shadowOf(picker.getApplication()).grantPermissions(perms);
        picker.onRequestPermissionsResult(201, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once granted, the gallery opens with request 101.
        assertEquals(101, started(picker, Intent.ACTION_PICK).requestCode);
    }

    /** A photo picked in the gallery (a file Uri) reaches the Bottom crop screen with its own pixels, cover-scaled. */
    @Test
    public void galleryPhotoReachesCropScreen() throws Exception {
        File file = new File(WallpaperUtils.dataDir, "photo.png");
        // 1200 x 800 gives the 1.5 aspect ratio checked on the crop screen.
        writePhoto(file, 1200, 800, Color.RED);
        AddLayersActivity picker = open("Bottom");
        shadowOf(picker.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        picker.findViewById(R.id.ivAddImg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivGallery).performClick();
        // The gallery's answer: a file Uri in the result data.
        shadowOf(picker).receiveResult(started(picker, Intent.ACTION_PICK).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The photo is decoded later, so the test polls for the next started screen.
        waitFor(() -> shadowOf(picker).peekNextStartedActivityForResult() != null);

        IntentForResult toCrop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CropLayerActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(103, toCrop.requestCode);
        // Setup with the picker's intent makes the crop screen prepare its sourceBitmap.
        Robolectric.buildActivity(CropLayerActivity.class, toCrop.intent).setup();
        Bitmap shown = CropLayerActivity.sourceBitmap;
        // The scaled photo keeps 1200 / 800 = 1.5, within 0.01.
        assertEquals(1.5f, (float) shown.getWidth() / shown.getHeight(), 0.01f);
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    /**
     * Camera: the capture intent (102) names an output file; the photo written there reaches the Bottom
     * crop screen with its own size and pixels, and the capture file is deleted.
     */
    @Test
    public void cameraPhotoReachesCropScreen() throws Exception {
        AddLayersActivity picker = open("Bottom");
        shadowOf(picker.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        picker.findViewById(R.id.ivAddImg).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ivCamera).performClick();
        IntentForResult capture = started(picker, "android.media.action.IMAGE_CAPTURE");
        assertEquals(102, capture.requestCode);
        // The picker names the output file as a Uri extra; the test writes the photo to its path.
        File file = new File(((Uri) capture.intent.getParcelableExtra("output")).getPath());
        writePhoto(file, 800, 1200, Color.BLUE);
        // Null data, as from a camera that only writes the output file, so the picker must read
        // the file itself.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);

        IntentForResult toCrop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(CropLayerActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        assertEquals(103, toCrop.requestCode);
        Bitmap handed = CropLayerActivity.sourceBitmap;
        assertEquals(800, handed.getWidth());
        assertEquals(1200, handed.getHeight());
        assertEquals(Color.BLUE, handed.getPixel(400, 600));
        // The capture file is removed once its photo has been handed on.
        assertFalse(file.exists());
    }

    // ---------- helpers ----------

    private AddLayersActivity open(String layer) throws InterruptedException {
        // The layer name goes in extra "p1", which also comes back as "p1" in the result.
        AddLayersActivity picker = Robolectric.buildActivity(AddLayersActivity.class,
                new Intent().putExtra("p1", layer)).setup().get();
        RecyclerView list = picker.findViewById(R.id.rcA);
        // The adapter is set only after the lists are gathered, so open waits for it.
        waitFor(() -> list.getAdapter() != null);
        return picker;
    }

    /** The request with this action among the started activities (permission requests are started too). */
    private static IntentForResult started(Activity activity, String action) {
        // Pops entries until one has the action, discarding any others on the way; null when none
        // is left.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Lays the grid out tall enough for every cell and returns a view of the cell at position. */
    static View cell(Activity activity, int position, int id) {
        RecyclerView list = activity.findViewById(R.id.rcA);
        // A 720 x 5000 exact measure makes room for every cell, since
        // findViewHolderForAdapterPosition returns null for cells not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String message(AlertDialog dialog) {
        // AlertDialog shows its message in the platform's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Writes a photo of one colour as PNG, as the gallery or the camera app would leave it. */
    private static void writePhoto(File file, int width, int height, int color) throws IOException {
        Bitmap photo = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static String data(String name) {
        // Absolute path in dataDir, matching the form the picker returns.
        return new File(WallpaperUtils.dataDir, name).getAbsolutePath();
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        // The body length is sent up front; closing the body stream afterwards completes the
        // exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
