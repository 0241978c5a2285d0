/*
 * Runs the settings screen for the parallax wallpaper: in onCreate it loads a banner ad, reads
 * each stored setting from WallpaperUtils into six switches and a seek bar, and only then attaches
 * listeners. From then on every change flows one way, from the widgets to the WallpaperUtils
 * setters. Row taps flip their switch, switch changes write the flag, and seek bar moves write the
 * effect strength and update the percentage label.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

public class SettingActivity extends AppCompatActivity {

    ImageView backButton;

    /**
     * Each row layout is paired with the switch of the same prefix, and a tap anywhere on the row
     * flips that switch.
     */
    LinearLayout batterySaverLayout, scrollingLayout, invertAxisLayout, zoomOutLayout, autoMoveLayout, doubleTapLayout;
    SwitchCompat batterySaverSwitch, scrollingSwitch, invertAxisSwitch, zoomOutSwitch, autoMoveSwitch, doubleTapSwitch;
    SeekBar effectStrengthSeekBar;
    TextView effectStrengthText;

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Initialize AdMob
        MobileAds.initialize(this, getString(R.string.shining_app_id));

        // Create and load an AdRequest
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Constructed before any static getter or setter of WallpaperUtils below is called; the
        // instance itself is not kept.
        new WallpaperUtils(SettingActivity.this);

        backButton = findViewById(R.id.ivBack);
        batterySaverLayout = findViewById(R.id.llBatterySaver);
        batterySaverSwitch = findViewById(R.id.switchBatterySaver);
        scrollingLayout = findViewById(R.id.llScrolling);
        scrollingSwitch = findViewById(R.id.switchScrolling);
        invertAxisLayout = findViewById(R.id.llInvertAxis);
        invertAxisSwitch = findViewById(R.id.switchInvertAxis);
        zoomOutLayout = findViewById(R.id.llZoomOut);
        zoomOutSwitch = findViewById(R.id.switchZoomOut);
        autoMoveLayout = findViewById(R.id.llAutoMove);
        autoMoveSwitch = findViewById(R.id.switchAutoMove);
        doubleTapLayout = findViewById(R.id.llDoubleTap);
        doubleTapSwitch = findViewById(R.id.switchDoubleTap);
        effectStrengthSeekBar = findViewById(R.id.sbEffectStrength);
        effectStrengthText = findViewById(R.id.tvEffectStrength);

        // The widgets are filled from WallpaperUtils before any listener is attached, so these
        // setChecked and setProgress calls do not write the values back or show the scrolling
        // toast.
        batterySaverSwitch.setChecked(WallpaperUtils.isBatterySaver());
        scrollingSwitch.setChecked(WallpaperUtils.isScrolling());
        invertAxisSwitch.setChecked(WallpaperUtils.isInvertAxis());
        zoomOutSwitch.setChecked(WallpaperUtils.isZoomOut());
        autoMoveSwitch.setChecked(WallpaperUtils.isAutoMove());
        doubleTapSwitch.setChecked(WallpaperUtils.isDoubleTap());
        effectStrengthSeekBar.setProgress(WallpaperUtils.getEffectStrengthPer());
        effectStrengthText.setText(WallpaperUtils.getEffectStrengthPer() + "%");

        // Each create call returns a fresh listener object, but every listener dispatches by
        // comparing the view against the fields, so the views could share one instance and behave
        // the same.
        backButton.setOnClickListener(createClickListener());

        batterySaverLayout.setOnClickListener(createClickListener());
        scrollingLayout.setOnClickListener(createClickListener());
        invertAxisLayout.setOnClickListener(createClickListener());
        zoomOutLayout.setOnClickListener(createClickListener());
        autoMoveLayout.setOnClickListener(createClickListener());
        doubleTapLayout.setOnClickListener(createClickListener());

        batterySaverSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
        scrollingSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
        invertAxisSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
        autoMoveSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
        zoomOutSwitch.setOnCheckedChangeListener(createCheckedChangeListener());
        doubleTapSwitch.setOnCheckedChangeListener(createCheckedChangeListener());

        effectStrengthSeekBar.setOnSeekBarChangeListener(createSeekBarChangeListener());
    }

    /**
     * Writes a switch's new state to the matching WallpaperUtils setter. It runs both for taps on
     * the switch itself and for row taps, because setChecked in the click listener fires this
     * callback whenever the state actually changes. A view matching none of the six switches is
     * ignored.
     */
    private OnCheckedChangeListener createCheckedChangeListener() {
        return new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView == batterySaverSwitch) {
                    WallpaperUtils.setBatterySaver(batterySaverSwitch.isChecked());
                } else if(buttonView == scrollingSwitch) {
                    WallpaperUtils.setScrolling(scrollingSwitch.isChecked());
                    // The launcher hint appears only when scrolling is turned on, not when it is
                    // turned off.
                    if(scrollingSwitch.isChecked()) {
                        Toast.makeText(SettingActivity.this, "Works only on launchers supporting scrolling wallpapers.", Toast.LENGTH_SHORT).show();
                    }
                } else if(buttonView == invertAxisSwitch) {
                    WallpaperUtils.setInvertAxis(invertAxisSwitch.isChecked());
                } else if(buttonView == zoomOutSwitch) {
                    WallpaperUtils.setZoomOut(zoomOutSwitch.isChecked());
                } else if(buttonView == autoMoveSwitch) {
                    WallpaperUtils.setAutoMove(autoMoveSwitch.isChecked());
                } else if(buttonView == doubleTapSwitch) {
                    WallpaperUtils.setDoubleTap(doubleTapSwitch.isChecked());
                }
            }
        };
    }

    /**
     * Handles the back arrow and the six rows. A row tap never saves a setting itself; it flips
     * its switch and relies on the checked-change listener to store the new value.
     */
    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == backButton) {
                    onBackPressed();
                } else if(v == batterySaverLayout) {
                    batterySaverSwitch.setChecked(!batterySaverSwitch.isChecked());
                } else if(v == scrollingLayout) {
                    scrollingSwitch.setChecked(!scrollingSwitch.isChecked());
                } else if(v == invertAxisLayout) {
                    invertAxisSwitch.setChecked(!invertAxisSwitch.isChecked());
                } else if(v == zoomOutLayout) {
                    zoomOutSwitch.setChecked(!zoomOutSwitch.isChecked());
                } else if(v == autoMoveLayout) {
                    autoMoveSwitch.setChecked(!autoMoveSwitch.isChecked());
                } else if(v == doubleTapLayout) {
                    doubleTapSwitch.setChecked(!doubleTapSwitch.isChecked());
                }
            }
        };
    }

    /**
     * Stores the effect strength in two forms: the raw percentage that the seek bar shows and is
     * restored from, and a second value derived from that percentage through
     * WallpaperUtils.mapRange.
     */
    private SeekBar.OnSeekBarChangeListener createSeekBarChangeListener() {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so programmatic progress changes would also be saved,
                // though none happen in this class after the listener is set.
                if(seekBar == effectStrengthSeekBar) {
                    WallpaperUtils.setEffectStrengthPer(progress);
                    // The (int) cast drops any fractional part of the mapped value before it is
                    // stored.
                    WallpaperUtils.setEffectStrength((int) WallpaperUtils.mapRange(100,
                            progress, 35.0F, 10.0F));
                    effectStrengthText.setText(progress + "%");
                }
            }

            // Only progress changes matter here, so the touch start and stop callbacks are left
            // empty.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
    }
}
