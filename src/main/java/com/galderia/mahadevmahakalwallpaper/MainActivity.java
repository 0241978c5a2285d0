/*
 * The home screen that the splash and the daily reminder open. On a first start it unpacks the
 * bundled data archive into the files dir and keeps the buttons off until that has finished. It
 * schedules the daily reminder and marks the app as opened, so the next reminder is skipped.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.galderia.mahadevmahakalwallpaper.utils.AssetUnzipTask;
import com.galderia.mahadevmahakalwallpaper.utils.DailyPopup;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    private static final int[] BUTTONS = {R.id.btnWallpapers, R.id.btnCreate, R.id.btnMyWallpapers, R.id.btnSettings, R.id.btnPrivacy};
    private static final Class<?>[] SCREENS = {WallpaperActivity.class, AddEditWallpaperActivity.class, MyWallpaperActivity.class, SettingActivity.class, PrivacyActivity.class};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        new WallpaperUtils(this);

        MobileAds.initialize(this, getString(R.string.shining_app_id));
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

        for (int i = 0; i < BUTTONS.length; i++) {
            final Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(MainActivity.this, screen));
                }
            });
        }

        if (!new File(WallpaperUtils.dataDir, "wallpaper").exists()) {
            setButtonsEnabled(false);
            new AssetUnzipTask(this, "data.zip", null, new AssetUnzipTask.OnFinishedListener() {
                @Override
                public void onFinished() {
                    setButtonsEnabled(true);
                }
            }).execute();
        }

        WallpaperUtils.setPopup(true);
        scheduleDailyPopup();
    }

    private void setButtonsEnabled(boolean enabled) {
        for (int id : BUTTONS) {
            findViewById(id).setEnabled(enabled);
        }
    }

    private void scheduleDailyPopup() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, DailyPopup.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
