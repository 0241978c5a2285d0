/*
 * Starts the app as a user opens it, hosted by Robolectric: the splash, its 3 s, the home screen
 * (which unpacks the bundled data on a first start), then each home button in turn. Prints every
 * screen that comes up and saves a PNG of it under <build dir>/screens. Not a test: start.sh runs
 * it, pointed at the catalog stand-in with -Dcatalog.url.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final File screens = new File(System.getProperty("build.dir", "target"), "screens");

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        show(splash);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));

        Activity main = open(shadowOf(splash).getNextStartedActivity());
        // The buttons stay off while the bundled data unpacks on a background thread.
        for (int i = 0; i < 600 && !main.findViewById(R.id.btnWallpapers).isEnabled(); i++) {
            settle(1);
        }
        show(main);

        for (int id : new int[]{R.id.btnWallpapers, R.id.btnCreate, R.id.btnMyWallpapers, R.id.btnSettings, R.id.btnPrivacy}) {
            main.findViewById(id).performClick();
            show(open(shadowOf(main).getNextStartedActivity()));
        }
    }

    /** Builds the started screen and lets it settle about 2 s (server answers, image loads). */
    private Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle(40);
        return activity;
    }

    /** Lets time pass on the main looper and on the background threads alike. */
    private void settle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        System.out.println("screen up: " + name);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        screens.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
