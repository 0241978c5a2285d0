/*
 * Tests the wallpaper catalog screen and the layer picker against a local HTTP server that serves
 * files from stubs/catalog/files. They check how server entries and bundled entries merge, which
 * rows show a download button, what a download writes to disk, and which layers get stored once
 * the system or the in-app preview reports success. setUp starts a fresh server on a free port,
 * points the catalog at it and unpacks the bundled data before any screen opens; tearDown stops
 * the server and clears that address. The helpers read rows by forcing a layout tall enough to
 * bind every item.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static com.galderia.mahadevmahakalwallpaper.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galderia.mahadevmahakalwallpaper.catalog.CatalogServer;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperInfo2;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import com.galderia.mahadevmahakalwallpaper.system.ShadowWallpaperManager;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The catalog (WallpaperActivity) and the layer picker's server pack, against the catalog stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    /**
     * These are the five files of a server wallpaper entry, compared byte for byte after a
     * download; a, b, c and d are the files later expected as the three stored layers and the
     * effect.
     */
    private static final String[] LAYERS = {"thumb.webp", "a.webp", "b.webp", "c.webp", "d.webp"};
    /**
     * Robolectric's application, used both by the wallpaper-manager shadow and to build the
     * component name checked in the chooser intent.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // No live wallpaper counts as active, so "set" goes through the system chooser unless a
        // test marks our service active itself.
        ShadowWallpaperManager.setActive(app, null);
        // Port 0 lets the OS pick a free port; url() reads the real one back, so no test depends
        // on a fixed port.
        server = CatalogServer.start(0, new File("stubs/catalog/files"));
        // The address is set before unpacking and before any screen opens, so every screen in the
        // test reaches this run's server.
        pointCatalogAt(url(server));
        unpackData();
    }

    @After
    public void tearDown() throws Exception {
        // stop(0) closes the server at once, with no grace period for open exchanges.
        server.stop(0);
        // Clears the catalog address so the next test starts from its own setting.
        pointCatalogAt(null);
    }

    /** Bundled and server wallpapers sorted by name; a download writes the five files, then set. */
    @Test
    public void catalogMergesServerWallpapersDownloadsOneAndSetsIt() throws Exception {
        // A null layer puts an empty "p1" extra on the intent; the catalog screen is opened that
        // way.
        WallpaperActivity screen = open(WallpaperActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.rcA);
        // Kailash and Trishul are bundled (the fallback test shows them alone), and Damru and
        // Nandi come from the server; all four are sorted by name together.
        assertEquals("[Damru, Kailash, Nandi, Trishul]", names(screen));
        // One character per row, so the D marks fall on Damru (0) and Nandi (2).
        assertEquals("only the server's need a download", "D-D-", downloadButtons(list));

        click(list, 0, R.id.ivDownload);
        // The download runs behind a progress dialog, and its closing marks the end of the
        // download.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        File dir = new File(WallpaperUtils.dataDir, "wallpaper/Damru");
        // Each downloaded layer must match the served file byte for byte; the layer name serves as
        // the assertion message.
        for (String layer : LAYERS) {
            assertArrayEquals(layer, Files.readAllBytes(new File("stubs/catalog/files/wallpaper/Damru", layer).toPath()),
                    Files.readAllBytes(new File(dir, layer).toPath()));
        }
        // Once downloaded, Damru needs no button, so only Nandi at position 2 keeps its D.
        assertEquals("--D-", downloadButtons(list));

        // After the download the screen goes straight on to "set": our service is not active, so
        // it asks the system chooser for a result.
        IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
        assertEquals(new ComponentName(app, LiveWallpaperService.class),
                chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // The user picks our service in the chooser, which then reports back.
        ShadowWallpaperManager.setActive(app, LiveWallpaperService.class);
        // Only the RESULT_OK delivered here makes the screen store Damru's layers.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertLayersStored(dir);
    }

    /** With our live wallpaper active, "set" on a bundled one opens the preview (102); its OK stores the layers. */
    @Test
    public void setWhileOurWallpaperIsActivePreviewsFirst() throws Exception {
        // Marking our service active before the screen opens sends "set" to the in-app preview
        // instead of the chooser.
        ShadowWallpaperManager.setActive(app, LiveWallpaperService.class);
        WallpaperActivity screen = open(WallpaperActivity.class, null);
        // Row 1 is Kailash, a bundled entry, so no download comes before the preview.
        click(screen.findViewById(R.id.rcA), 1, R.id.ivB);

        IntentForResult preview = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(SetAsWallpaperActivity.class.getName(), preview.intent.getComponent().getClassName());
        assertEquals(102, preview.requestCode);
        // The preview's OK is what stores Kailash's layers.
        shadowOf(screen).receiveResult(preview.intent, Activity.RESULT_OK, null);
        assertLayersStored(new File(WallpaperUtils.dataDir, "wallpaper/Kailash"));
    }

    /** The layer picker's server pack: the server's p1 images beside the bundled ones, sorted by file name. */
    @Test
    public void layerPickerListsTheServersBottomLayers() throws Exception {
        // "Bottom" travels in the "p1" extra and selects the picker's slot; the files it then
        // lists all carry the p1_ prefix or come from the server.
        AddLayersActivity screen = open(AddLayersActivity.class, "Bottom");
        List<String> files = new ArrayList<>();
        // imagePaths holds full paths, and only file names are compared, so the check does not
        // depend on where dataDir is.
        for (String path : screen.imagePaths) {
            files.add(WallpaperUtils.getFileName(path));
        }
        // The three bundled p1 files come first because "p1_" sorts before "srv_" ('p' < 's').
        assertEquals("[p1_01.webp, p1_02.webp, p1_03.webp, srv_bottom_1.webp, srv_bottom_2.webp]", files.toString());
        // Only the two server images need a download.
        assertEquals("---DD", downloadButtons(screen.findViewById(R.id.rcA)));
    }

    /** With the server stopped, both screens are built from the bundled JSON. */
    @Test
    public void serverStoppedBothScreensFallBackToTheBundledData() throws Exception {
        // With the server stopped before the screens open, their fetch fails; tearDown stops it
        // again.
        server.stop(0);
        WallpaperActivity catalog = open(WallpaperActivity.class, null);
        assertEquals("[Kailash, Trishul]", names(catalog));
        assertEquals("--", downloadButtons(catalog.findViewById(R.id.rcA)));

        AddLayersActivity layers = open(AddLayersActivity.class, "Bottom");
        // These are the three bundled p1 files seen in the layer test, with no server additions.
        assertEquals(3, layers.imagePaths.size());
        assertEquals("---", downloadButtons(layers.findViewById(R.id.rcA)));
    }

    /**
     * Merge rule: a server entry named like a bundled folder, or escaping dataDir/wallpaper ("../x"),
     * is skipped. A download with a missing layer leaves no folder behind and sets no wallpaper.
     */
    @Test
    public void catalogSkipsKnownAndEscapingFoldersAndDropsAFailedDownload() throws Exception {
        // The server paths for Nandi's files, which are reused under each entry of a catalog built
        // by hand.
        String files = url(server) + "wallpaper/Nandi/";
        String nandi = "[\"" + files + "thumb.webp\",\"" + files + "a.webp\",\"" + files + "b.webp\",\""
                + files + "c.webp\",\"" + files + "d.webp\"]";
        // The same five URLs, except that d.webp points at gone/d.webp, so Zeta lacks its last
        // layer.
        String broken = nandi.replace(files + "d.webp", url(server) + "gone/d.webp");
        // Three entries: Kailash clashes with a bundled folder, "../x" would resolve outside
        // dataDir/wallpaper, and Zeta is new but broken.
        byte[] json = ("[{\"folder_name\":\"Kailash\",\"data\":" + nandi + "},"
                + "{\"folder_name\":\"../x\",\"data\":" + nandi + "},"
                + "{\"folder_name\":\"Zeta\",\"data\":" + broken + "}]").getBytes(StandardCharsets.UTF_8);
        // A second server on loopback with an OS-chosen port; a backlog of 0 leaves the queue
        // length to the system.
        HttpServer own = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the catalog list comes from this server; the file URLs in the JSON still point at
        // the shared server, so no other path is needed.
        own.createContext("/getwallpapers.php", exchange -> {
            // Sending the exact length means the body is not chunked, and closing the stream ends
            // the exchange.
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        });
        own.start();
        try {
            pointCatalogAt(url(own));
            WallpaperActivity screen = open(WallpaperActivity.class, null);
            // Kailash appears once because the server copy was skipped, "../x" is absent, and Zeta
            // is added.
            assertEquals("[Kailash, Trishul, Zeta]", names(screen));

            click(screen.findViewById(R.id.rcA), 2, R.id.ivDownload);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            // The failed download of Zeta (row 2) leaves no partial folder behind.
            assertFalse(new File(WallpaperUtils.dataDir, "wallpaper/Zeta").exists());
            // No chooser or preview is started after a failed download.
            assertNull(shadowOf(screen).getNextStartedActivityForResult());
        } finally {
            // The finally block stops this server even when an assertion fails; the shared one is
            // left to tearDown.
            own.stop(0);
        }
    }

    private <T extends Activity> T open(Class<T> type, String layer) throws Exception {
        // The layer goes in the "p1" extra, which is null for the catalog.
        T screen = Robolectric.buildActivity(type, new Intent(app, type).putExtra("p1", layer)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rcA);
        // The adapter is set only once the screen's data has loaded; waitFor keeps polling until
        // then.
        waitFor(() -> list.getAdapter() != null);
        // The loading dialog must already be closed when the adapter appears.
        assertFalse("the progress dialog is closed", ShadowDialog.getLatestDialog().isShowing());
        return screen;
    }

    /**
     * Names are read in the screen's current list order, for example "[Kailash, Trishul]".
     */
    private static String names(WallpaperActivity screen) {
        List<String> names = new ArrayList<>();
        for (WallpaperInfo2 wallpaper : screen.wallpapers) {
            names.add(wallpaper.getName());
        }
        return names.toString();
    }

    /** One character an item: D while its download button shows. */
    private static String downloadButtons(RecyclerView list) {
        // Layout first: findViewHolderForAdapterPosition returns null for a row that is not bound.
        layout(list);
        StringBuilder buttons = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View button = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.ivDownload);
            buttons.append(button.getVisibility() == View.VISIBLE ? 'D' : '-');
        }
        return buttons.toString();
    }

    /**
     * performClick returns true only when a click listener ran, so the assert catches a button
     * that has none.
     */
    private static void click(RecyclerView list, int position, int id) {
        layout(list);
        assertTrue(list.findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick());
    }

    /** Tall enough that every item is bound. */
    private static void layout(RecyclerView list) {
        // An exact 720 by 4000 pixel box; any rows beyond 4000 px would stay unbound.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
    }


    private static void assertLayersStored(File dir) {
        // getImg1, getImg2 and getImg3 hold the a, b and c layers and getImgEffect holds d, all as
        // absolute paths.
        assertEquals(new File(dir, "a.webp").getAbsolutePath(), WallpaperUtils.getImg1());
        assertEquals(new File(dir, "b.webp").getAbsolutePath(), WallpaperUtils.getImg2());
        assertEquals(new File(dir, "c.webp").getAbsolutePath(), WallpaperUtils.getImg3());
        assertEquals(new File(dir, "d.webp").getAbsolutePath(), WallpaperUtils.getImgEffect());
    }

    private static String url(HttpServer server) {
        // The literal loopback address plus the bound port; the trailing slash lets callers append
        // paths such as "wallpaper/Nandi/".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }
}
