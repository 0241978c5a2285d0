/*
 * Robolectric tests that drive the app's screens as a user would: splash to home, each home
 * button, the daily reminder alarm, the settings switches and effect strength bar, and the privacy
 * page. Each test builds an activity with Robolectric, clicks its views, runs the main looper,
 * then checks started intents, alarms, notifications, toasts and stored values. Stored settings
 * are read two ways: through the WallpaperUtils static getters and straight from the
 * SharedPreferences file named after the app_name string. The second settings screen in a test
 * depends on what the first screen stored.
 */
package com.galderia.mahadevmahakalwallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /** Splash → home (data unpacked) → every button's screen; the daily alarm skips once, then notifies. */
    @Test
    public void splashOpensHomeWhoseButtonsAndDailyReminderWork() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Moves the main looper's clock three seconds forward so the splash screen's delayed start
        // of the home screen has already run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Waits up to 100 rounds of a 50 ms real sleep plus a looper idle for the Wallpapers
        // button to become enabled, which the test ties to the data being unpacked. If that never
        // happens, the asserts that follow fail.
        for (int i = 0; i < 100 && !main.findViewById(R.id.btnWallpapers).isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(main.findViewById(R.id.btnPrivacy).isEnabled());
        for (String dir : new String[]{"wallpaper", "p1", "p2", "p3", "effect"}) {
            assertTrue(dir, new File(WallpaperUtils.dataDir, dir).isDirectory());
        }
        assertTrue(new File(WallpaperUtils.dataDir, "effect/01.webp").isFile());

        // Parallel arrays: the button at index i must open the screen at the same index, so a new
        // button needs its activity added at the same position.
        int[] buttons = {R.id.btnWallpapers, R.id.btnCreate, R.id.btnMyWallpapers, R.id.btnSettings, R.id.btnPrivacy};
        Class<?>[] screens = {WallpaperActivity.class, AddEditWallpaperActivity.class, MyWallpaperActivity.class,
                SettingActivity.class, PrivacyActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // performClick returns true only when a click listener is set, so this also proves
            // that each button is wired up.
            assertTrue(main.findViewById(buttons[i]).performClick());
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
        // The home screen schedules a repeating alarm with a one-day interval whose PendingIntent
        // targets the DailyPopup class, named here by string.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("com.galderia.mahadevmahakalwallpaper.utils.DailyPopup",
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        ShadowNotificationManager notifications = shadowOf(
                (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // The first firing comes right after the app was opened and must post nothing.
        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(getMainLooper()).idle();
        assertEquals("no reminder right after the app was opened", 0, notifications.size());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm()); // the repeat, a day on
        shadowOf(getMainLooper()).idle();
        // The reminder is posted under id 101, and tapping it reopens MainActivity.
        Notification notification = notifications.getNotification(101);
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }

    /** Each row flips its switch; the value is stored where the live wallpaper reads it; scrolling on toasts. */
    @Test
    public void settingRowsToggleAndStoreTheirSwitches() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The same prefs file that WallpaperUtils writes, so each value is checked both in memory
        // and as persisted.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
        // Parallel arrays of rows and their switches. In a fresh test every switch starts
        // unchecked, and clicking the row flips its switch.
        int[] rows = {R.id.llBatterySaver, R.id.llScrolling, R.id.llInvertAxis, R.id.llZoomOut, R.id.llAutoMove, R.id.llDoubleTap};
        int[] switches = {R.id.switchBatterySaver, R.id.switchScrolling, R.id.switchInvertAxis, R.id.switchZoomOut,
                R.id.switchAutoMove, R.id.switchDoubleTap};
        assertEquals(0, ShadowToast.shownToastCount());
        for (int i = 0; i < rows.length; i++) {
            assertFalse(((CompoundButton) activity.findViewById(switches[i])).isChecked());
            activity.findViewById(rows[i]).performClick();
            assertTrue(((CompoundButton) activity.findViewById(switches[i])).isChecked());
        }
        assertTrue(WallpaperUtils.isBatterySaver() && WallpaperUtils.isScrolling() && WallpaperUtils.isInvertAxis()
                && WallpaperUtils.isZoomOut() && WallpaperUtils.isAutoMove() && WallpaperUtils.isDoubleTap());
        assertTrue(prefs.getBoolean("batterySaver", false) && prefs.getBoolean("scrolling", false));
        // Of the six switches, only turning scrolling on shows a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Works only on launchers supporting scrolling wallpapers.", ShadowToast.getTextOfLatestToast());

        // Turning scrolling off stores false and shows no hint.
        activity.findViewById(R.id.llScrolling).performClick();
        // getBoolean defaults to true here, so a missing key fails the check as well as a stored
        // true.
        assertFalse(WallpaperUtils.isScrolling() || prefs.getBoolean("scrolling", true));
        assertEquals(1, ShadowToast.shownToastCount());

        // A new screen shows the stored values without writing them back or toasting.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // A new screen reads the stored values, so scrolling shows off and double tap shows on.
        assertFalse(((CompoundButton) again.findViewById(R.id.switchScrolling)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.switchDoubleTap)).isChecked());
        assertEquals(1, ShadowToast.shownToastCount());
        again.findViewById(R.id.ivBack).performClick();
        assertTrue(again.isFinishing());
    }

    /** The bar stores the percent and the strength mapped from 0..100 % onto 35..10, cut to int. */
    @Test
    public void effectStrengthBarStoresPercentAndMappedStrength() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.app_name), Context.MODE_PRIVATE);
        ((SeekBar) activity.findViewById(R.id.sbEffectStrength)).setProgress(30);
        assertEquals(30, WallpaperUtils.getEffectStrengthPer());
        // Worked case: 35 − 25·30/100 = 27.5, cut to 27.
        assertEquals(27, WallpaperUtils.getEffectStrength());
        assertEquals(27, prefs.getInt("effectStrength", -1));
        assertEquals("30%", ((TextView) activity.findViewById(R.id.tvEffectStrength)).getText().toString());

        // A fresh screen restores both the bar position and the label from the stored percent.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(30, ((SeekBar) again.findViewById(R.id.sbEffectStrength)).getProgress());
        assertEquals("30%", ((TextView) again.findViewById(R.id.tvEffectStrength)).getText().toString());
    }

    /** The privacy screen loads the policy page bundled in the app's assets. */
    @Test
    public void privacyShowsTheBundledPolicy() throws Exception {
        PrivacyActivity activity = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webPolicy);
        String url = shadowOf(webView).getLastLoadedUrl();
        assertEquals("file:///android_asset/privacy_policy.html", url);
        // Strips the asset URL prefix so AssetManager opens the same file the WebView loaded, and
        // reading one byte proves the file is not empty.
        try (InputStream in = activity.getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() >= 0);
        }
    }
}
