package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.galderia.mahadevmahakalwallpaper.utils.RetrofitClient;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the catalog and layer picker tests share: the first start's data, the catalog address, a bounded wait. */
final class TestSupport {
    private TestSupport() {
    }

    /** The home screen unpacks the bundled data (wallpaper/Kailash, Trishul, p1/p1_01..) on a first start. */
    static void unpackData() throws InterruptedException {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.btnWallpapers).isEnabled());
    }

    /**
     * Sets catalog.url (null clears it). RetrofitClient keeps its client in a static, and
     * Robolectric keeps app classes loaded from test to test: the client is dropped, so the next
     * getRetrofit() reads catalog.url as a fresh process would.
     */
    static void pointCatalogAt(String url) throws Exception {
        if (url == null) {
            System.clearProperty("catalog.url");
        } else {
            System.setProperty("catalog.url", url);
        }
        Field cached = RetrofitClient.class.getDeclaredField("retrofit");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
