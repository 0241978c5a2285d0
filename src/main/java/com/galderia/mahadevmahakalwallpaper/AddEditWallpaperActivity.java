/*
 * Lets the user build a wallpaper from up to three image layers plus an optional flare effect,
 * preview it live, and save it. Tilt from the accelerometer drives the preview on a GL surface.
 * Layer paths are kept in static fields of WallpaperRenderer, and the code sets reloadPending
 * after each change. Child screens for picking layers (request 101) and editing them (request 103)
 * write their results back into those fields through onActivityResult. Done draws a PNG thumbnail
 * in a background task and stores the item in the database. It then hands the paths to
 * ParallaxRenderer or ParallaxRenderer2 and starts the wallpaper flow (102 or 104), whose result
 * stores the paths through WallpaperUtils.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.sensor.AccelerometerListener;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxDbHelper;
import com.galderia.mahadevmahakalwallpaper.utils.ParallaxItem;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;
import com.galderia.mahadevmahakalwallpaper.wallpaper.LiveWallpaperService;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer;
import com.galderia.mahadevmahakalwallpaper.wallpaper.ParallaxRenderer2;
import com.galderia.mahadevmahakalwallpaper.wallpaper.WallpaperRenderer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity behind the create and edit wallpaper screens; onDestroy clears the static layer paths
 * it shares with the renderer.
 */
public class AddEditWallpaperActivity extends AppCompatActivity {

    /**
     * Banner ad view, loaded once in onCreate.
     */
    private AdView adView;
    /**
     * Tilt source for the preview, built in onCreate, started in onStart and stopped in onStop.
     */
    AccelerometerListener sensor;

    ImageView backButton, settingButton, doneButton;

    TextView titleText,previewText, effectText;

    ImageView previewImage;

    GLSurfaceView glSurface;

    ImageView effectButton;
    ImageView bottomImage;
    ImageView addBottomButton, removeBottomButton;
    ImageView middleImage;
    ImageView addMiddleButton, removeMiddleButton, editMiddleButton;
    ImageView topImage;
    ImageView addTopButton, removeTopButton, editTopButton;

    /**
     * Item being edited, taken from the "bean" extra in edit mode. When creating, it stays null
     * until saveWallpaper makes a new one.
     */
    ParallaxItem wallpaperBean;
    /**
     * Read from the "isForEdit" extra. It chooses update or insert on save, and it decides which
     * layer files may be deleted when discarded.
     */
    boolean isEditing;

    /**
     * 0 means no effect; 1 to 10 select effectNames[effectIndex - 1] and the file effect/NN.webp.
     * For example, 3 gives "Star Light" and effect/03.webp.
     */
    int effectIndex = 0;

    /**
     * Set once on the first layout pass. The width is derived from the height so the preview keeps
     * the screen's aspect ratio.
     */
    int surfaceWidth = 0, surfaceHeight = 0;

    InterstitialAd interstitialAd;
    /**
     * Display height plus navigation bar height, and also the status bar height from API 28,
     * computed in onCreate.
     */
    int screenHeight;

    /**
     * Database id of the saved item, set after save. It is passed to WallpaperUtils.setWallId once
     * the wallpaper is applied.
     */
    int wallpaperId = 0;
    /**
     * Guards the global layout listener so its sizing and the deferred restore run only once.
     */
    boolean layoutDone = false;

    /**
     * Ten display names indexed by effectIndex - 1, in the same order as the effect dialog rows
     * tv1 to tv10.
     */
    String[] effectNames = {"Sun Flare","Star Glow","Star Light","Diamond Glare","Circle Flare","Light Lens","Neon Glowing","Light Lens Flare","Rays Flare","Azure Glow"};

    /**
     * Composes and saves the wallpaper in an AsyncTask. onPreExecute on the UI thread copies the
     * paths into the item, decodes the layers and allocates the result bitmap. doInBackground
     * draws and writes the PNG. onPostExecute writes the database row and starts applying the
     * wallpaper.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveWallpaper(){
        new AsyncTask<Void, Void, Boolean>(){
            // Default canvas is square, screenWidth by screenWidth, used when no image layer was
            // decoded. For example, with only an effect chosen on a 1080 px wide screen, the
            // thumbnail is 1080x1080.
            int canvasWidth = WallpaperUtils.screenWidth, canvasHeight = WallpaperUtils.screenWidth;

            Bitmap bottomBitmap, middleBitmap, topBitmap, overlayBitmap;

            ProgressDialog progressDialog;

            File thumbFile;

            Bitmap resultBitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                progressDialog = new ProgressDialog( AddEditWallpaperActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Please wait.");
                progressDialog.show();

                // In edit mode the item from the intent is reused, so its id stays the same for
                // the later updateItem call.
                if(wallpaperBean == null){
                    wallpaperBean = new ParallaxItem();
                }
                // Absent layers copy through as null; the renderer fields get "" in their place
                // later in onPostExecute.
                wallpaperBean.setBottom( WallpaperRenderer.backLayerPath);
                wallpaperBean.setMiddle( WallpaperRenderer.midLayerPath);
                wallpaperBean.setTop( WallpaperRenderer.foreLayerPath);
                // Both the effect file path and its index are stored, so edit mode can restore the
                // dialog label from effectPos.
                wallpaperBean.setEffect( WallpaperRenderer.topLayerPath);
                wallpaperBean.setEffectPos(effectIndex);

                // The canvas takes the size of the last decoded layer
                if(WallpaperRenderer.backLayerPath != null) {
                    bottomBitmap = BitmapFactory.decodeFile(WallpaperRenderer.backLayerPath);

                    canvasWidth = bottomBitmap.getWidth();
                    canvasHeight = bottomBitmap.getHeight();
                }

                if(WallpaperRenderer.midLayerPath != null) {
                    middleBitmap = BitmapFactory.decodeFile(WallpaperRenderer.midLayerPath);

                    canvasWidth = middleBitmap.getWidth();
                    canvasHeight = middleBitmap.getHeight();
                }

                if(WallpaperRenderer.foreLayerPath != null) {
                    topBitmap = BitmapFactory.decodeFile(WallpaperRenderer.foreLayerPath);

                    canvasWidth = topBitmap.getWidth();
                    canvasHeight = topBitmap.getHeight();
                }

                // The overlay never sets the canvas size. For example, bottom 2000x1500 and middle
                // 1080x1920 with no top give a 1080x1920 canvas.
                if(WallpaperRenderer.topLayerPath != null) {
                    overlayBitmap = BitmapFactory.decodeFile(WallpaperRenderer.topLayerPath);
                }

                // ARGB_8888 keeps alpha, so transparent areas of the upper layers show the layers
                // beneath them.
                resultBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

                // The previous thumbnail of an edited item is removed first; the new file gets a
                // different, timestamp-based name.
                if(isEditing){
                    new File(wallpaperBean.getThumb()).delete();
                }

                // Thumbnails live in dataDir/thumb, and the folder is created on first use. Files
                // are named IMG-<millis>.png.
                thumbFile = new File( WallpaperUtils.dataDir, "thumb");
                if(!thumbFile.exists()){
                    thumbFile.mkdir();
                }
                thumbFile = new File(thumbFile, "IMG-" + System.currentTimeMillis() + ".png");
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                // Drawing order is bottom, middle, top, overlay, so each later layer is painted
                // over the earlier ones.
                Canvas canvas = new Canvas(resultBitmap);

                if(bottomBitmap != null){
                    // The scaled bitmap is centred on the canvas with offset canvas/2 - bitmap/2.
                    // For example, on a 1080x1920 canvas a 1280x1920 result is drawn at x = 540 -
                    // 640 = -100, y = 0, so 100 px are cut off on each side.
                    bottomBitmap = WallpaperUtils.scaleToCover(bottomBitmap, canvasWidth, canvasHeight);
                    canvas.drawBitmap(bottomBitmap, (canvasWidth / 2f) - (bottomBitmap.getWidth()) / 2f, (canvasHeight / 2f) - (bottomBitmap.getHeight()) / 2f, null);
                }

                if(middleBitmap != null){
                    middleBitmap = WallpaperUtils.scaleToCover(middleBitmap, canvasWidth, canvasHeight);
                    canvas.drawBitmap(middleBitmap, (canvasWidth / 2f) - (middleBitmap.getWidth()) / 2f, (canvasHeight / 2f) - (middleBitmap.getHeight()) / 2f, null);
                }

                // Top and overlay are drawn unscaled at the origin. The top layer matches the
                // canvas whenever it was decoded, because the canvas took its size.
                if(topBitmap != null){
                    canvas.drawBitmap(topBitmap, 0, 0, null);
                }

                if(overlayBitmap != null){
                    canvas.drawBitmap(overlayBitmap, 0, 0, null);
                }

                // isSuccess becomes true only if compress returns without throwing.
                // try-with-resources closes the stream on both paths.
                boolean isSuccess = false;
                try (FileOutputStream fileOutputStream = new FileOutputStream(thumbFile)) {
                    resultBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                    isSuccess = true;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean isSuccess) {
                super.onPostExecute(isSuccess);

                // Dismissed before the database write and the next screen start, so the dialog is
                // gone whichever path follows.
                progressDialog.dismiss();

                ParallaxDbHelper db = new ParallaxDbHelper( AddEditWallpaperActivity.this);

                wallpaperBean.setThumb(thumbFile.getAbsolutePath());

                // Edit mode updates the existing row and keeps its id; create mode takes the id
                // returned by insertItem.
                if(isEditing){
                    db.updateItem(wallpaperBean);
                    wallpaperId = wallpaperBean.getId();
                }
                else {
                    wallpaperId = db.insertItem(wallpaperBean);
                }

                // getWallpaperInfo returns null when a static wallpaper is active, so the null
                // check falls through to the system live-wallpaper flow.
                WallpaperManager wallpaperManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
                WallpaperInfo info = wallpaperManager.getWallpaperInfo();

                // Our live wallpaper is already active: only switch its layers
                if(info != null && info.getServiceName().equals(getPackageName() + ".wallpaper.LiveWallpaperService")){

                    // Null layer paths are passed to the renderer as "". SetAsWallpaperActivity's
                    // result comes back as request 104.
                    ParallaxRenderer2.backPath = WallpaperRenderer.backLayerPath == null ? "" :  WallpaperRenderer.backLayerPath;
                    ParallaxRenderer2.midPath = WallpaperRenderer.midLayerPath == null ? "" : WallpaperRenderer.midLayerPath;
                    ParallaxRenderer2.frontPath = WallpaperRenderer.foreLayerPath == null ? "" : WallpaperRenderer.foreLayerPath;
                    ParallaxRenderer2.topPath = WallpaperRenderer.topLayerPath == null ? "" : WallpaperRenderer.topLayerPath;

                    Intent intent = new Intent(AddEditWallpaperActivity.this, SetAsWallpaperActivity.class);
                    startActivityForResult(intent,104);
                }
                else {
                    // When this app's service is not active, the paths go to ParallaxRenderer,
                    // whose last field is named overlayPath rather than topPath.
                    ParallaxRenderer.backPath =  WallpaperRenderer.backLayerPath == null ? "" : WallpaperRenderer.backLayerPath;
                    ParallaxRenderer.midPath = WallpaperRenderer.midLayerPath == null ? "" : WallpaperRenderer.midLayerPath;
                    ParallaxRenderer.frontPath = WallpaperRenderer.foreLayerPath == null ? "" : WallpaperRenderer.foreLayerPath;
                    ParallaxRenderer.overlayPath = WallpaperRenderer.topLayerPath == null ? "" : WallpaperRenderer.topLayerPath;

                    try{
                        // Asks the system to preview this app's LiveWallpaperService directly. If
                        // that intent cannot be started, the generic live wallpaper chooser is
                        // tried next. If both fail, the error is only logged and the activity
                        // stays open.
                        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(AddEditWallpaperActivity.this, LiveWallpaperService.class));
                        startActivityForResult(intent, 102);
                    }
                    catch (Exception e){
                        try{
                            Intent intent = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                            startActivityForResult(intent, 102);
                        }
                        catch (Exception ee){
                            ee.printStackTrace();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Discards the session's layer files and leaves. Each of the back, middle and fore files is
     * deleted only if its path contains dataDir/bg and it is not the file saved on the edited
     * item. For example, if an edited item saved bg/A.png and the user replaced it with bg/B.png,
     * B is deleted and A is kept. The effect path is never deleted here.
     */
    private void deleteUnusedLayers(){
        if(WallpaperRenderer.backLayerPath != null && WallpaperRenderer.backLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && (!isEditing || wallpaperBean.getBottom() == null || !wallpaperBean.getBottom().equalsIgnoreCase(WallpaperRenderer.backLayerPath))){
            new File(WallpaperRenderer.backLayerPath).delete();
        }
        if(WallpaperRenderer.midLayerPath != null && WallpaperRenderer.midLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && (!isEditing || wallpaperBean.getMiddle() == null || !wallpaperBean.getMiddle().equalsIgnoreCase(WallpaperRenderer.midLayerPath))){
            new File(WallpaperRenderer.midLayerPath).delete();
        }
        if(WallpaperRenderer.foreLayerPath != null && WallpaperRenderer.foreLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && (!isEditing || wallpaperBean.getTop() == null || !wallpaperBean.getTop().equalsIgnoreCase(WallpaperRenderer.foreLayerPath))){
            new File(WallpaperRenderer.foreLayerPath).delete();
        }
        // Calls super directly so the overridden onBackPressed and its confirmation are not
        // entered again.
        super.onBackPressed();
    }

    /**
     * With nothing selected the screen closes with no prompt; otherwise the user must confirm. In
     * edit mode the item's layers are loaded, so a prompt appears unless every layer was removed.
     */
    @Override
    public void onBackPressed() {
        if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
            deleteUnusedLayers();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddEditWallpaperActivity.this);
            builder.setMessage("Are you sure you want to go back without save wallpaper?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    deleteUnusedLayers();
                }
            });
            // A null listener just dismisses the dialog and keeps the user on the screen.
            builder.setNegativeButton("No", null);
            builder.show();
        }
    }

    /**
     * Runs 150 ms after the first layout pass. It sets the title for create or edit mode. In edit
     * mode it restores the layer thumbnails, the button states and the effect label, then loads
     * the item's paths into the renderer's static fields.
     */
    private void loadExistingWallpaper(){
        isEditing = getIntent().getBooleanExtra("isForEdit", false);
        titleText.setText((isEditing ? "Edit" : "Create") + " Wallpaper");

        if(isEditing){
            // The deserialized item carries the id that saveWallpaper later passes to updateItem.
            wallpaperBean = (ParallaxItem) getIntent().getSerializableExtra("bean");
            effectIndex = wallpaperBean.getEffectPos();
            if(wallpaperBean.getBottom() != null){
                bottomImage.setImageBitmap(BitmapFactory.decodeFile(wallpaperBean.getBottom()));
                addBottomButton.setVisibility(View.GONE);
                removeBottomButton.setVisibility(View.VISIBLE);
            }
            if(wallpaperBean.getMiddle() != null){
                middleImage.setImageBitmap(BitmapFactory.decodeFile(wallpaperBean.getMiddle()));
                addMiddleButton.setVisibility(View.GONE);
                removeMiddleButton.setVisibility(View.VISIBLE);
                editMiddleButton.setVisibility(View.VISIBLE);
            }
            if(wallpaperBean.getTop() != null){
                topImage.setImageBitmap(BitmapFactory.decodeFile(wallpaperBean.getTop()));
                addTopButton.setVisibility(View.GONE);
                removeTopButton.setVisibility(View.VISIBLE);
                editTopButton.setVisibility(View.VISIBLE);
            }
            // An index of 0 keeps the placeholder label. For example, 10 shows effectNames[9],
            // "Azure Glow", and turns the button into a clear button.
            if(effectIndex != 0){
                effectText.setText(effectNames[effectIndex - 1]);
                effectButton.setImageResource(R.drawable.ic_close);
            }

            // Effect and layer paths are copied as stored, nulls included, and reloadPending marks
            // that they changed.
            WallpaperRenderer.backLayerPath = wallpaperBean.getBottom();
            WallpaperRenderer.midLayerPath = wallpaperBean.getMiddle();
            WallpaperRenderer.foreLayerPath = wallpaperBean.getTop();
            WallpaperRenderer.topLayerPath = wallpaperBean.getEffect();
            WallpaperRenderer.reloadPending = true;

            // Only edit mode shows the surface here; create mode leaves it invisible until a layer
            // or effect is chosen.
            glSurface.setVisibility(View.VISIBLE);
        }
    }

    /**
     * GL renderer for the preview, created in onCreate and released in onDestroy.
     */
    private WallpaperRenderer renderer;
    /**
     * Sets up ads, looks up the views and routes all clicks to one listener. It builds the
     * tilt-driven GL preview and waits for the first layout pass before sizing the surface and
     * restoring an edited item.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_wallpaper);

        // The listener below reloads the interstitial whenever onAdClosed() fires, so the next show
        // call has an ad ready.
        MobileAds.initialize(AddEditWallpaperActivity.this, getString(R.string.shining_app_id));
        // The interstitial starts loading now, so it may be ready by the time the settings button
        // is pressed.
        interstitialAd = new InterstitialAd(AddEditWallpaperActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.shining_full_ads));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

        // The banner loads one request at start-up, with no listener of its own.
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // The instance itself is discarded; later code reads only static WallpaperUtils members
        // such as dataDir and screenWidth.
        new WallpaperUtils(AddEditWallpaperActivity.this);

        backButton = findViewById(R.id.ivBack);
        settingButton = findViewById(R.id.ivSetting);
        doneButton = findViewById(R.id.ivDone);

        titleText = findViewById(R.id.tvTitle);

        previewText = findViewById(R.id.tvPreview);

        FrameLayout flA = findViewById(R.id.flA);

        previewImage = findViewById(R.id.ivPreview);
        // Static placeholder image shown next to the preview; it gets the same computed width as
        // the GL surface.
        previewImage.setImageBitmap(BitmapFactory.decodeFile(WallpaperUtils.dataDir + "/preview_image.webp"));

        glSurface = findViewById(R.id.mySurface);

        effectText = findViewById(R.id.tvEffect);
        effectButton = findViewById(R.id.ivEffect);

        bottomImage = findViewById(R.id.ivBottom);
        addBottomButton = findViewById(R.id.ivAddBottom);
        removeBottomButton = findViewById(R.id.ivRemoveBottom);
        middleImage = findViewById(R.id.ivMiddle);
        addMiddleButton = findViewById(R.id.ivAddMiddle);
        removeMiddleButton = findViewById(R.id.ivRemoveMiddle);
        editMiddleButton = findViewById(R.id.ivEditMiddle);
        topImage = findViewById(R.id.ivTop);
        addTopButton = findViewById(R.id.ivAddTop);
        removeTopButton = findViewById(R.id.ivRemoveTop);
        editTopButton = findViewById(R.id.ivEditTop);

        // Thirteen views share onClickListener, which tells them apart by reference comparison.
        backButton.setOnClickListener(onClickListener);
        settingButton.setOnClickListener(onClickListener);
        doneButton.setOnClickListener(onClickListener);
        effectText.setOnClickListener(onClickListener);
        effectButton.setOnClickListener(onClickListener);
        addBottomButton.setOnClickListener(onClickListener);
        removeBottomButton.setOnClickListener(onClickListener);
        addMiddleButton.setOnClickListener(onClickListener);
        removeMiddleButton.setOnClickListener(onClickListener);
        editMiddleButton.setOnClickListener(onClickListener);
        addTopButton.setOnClickListener(onClickListener);
        removeTopButton.setOnClickListener(onClickListener);
        editTopButton.setOnClickListener(onClickListener);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        // getRealSize needs API 19 and includes system bars; on older versions getSize is used,
        // which excludes them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            d.getRealSize(realSize);
        }
        else
        {
            d.getSize(realSize);
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // The local screenHeight shadows the field, hence this. For example, 1920 plus a 126 px
        // navigation bar, plus a 63 px status bar on API 28 and later, gives 2109.
        this.screenHeight = screenHeight + WallpaperUtils.getNavigationBarHeight(AddEditWallpaperActivity.this);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.screenHeight = this.screenHeight + WallpaperUtils.getStatusBarHeight(AddEditWallpaperActivity.this);
        }
        // With RENDERMODE_WHEN_DIRTY, a frame is drawn only when requestRender is called, so the
        // renderer asks for one through this callback whenever its frame changes.
        renderer = new WallpaperRenderer(this.getApplicationContext(), new WallpaperRenderer.FrameCallback() {
            @Override
            public void onFrameChanged() {
                glSurface.requestRender();
            }
        });
        // The GLES 2 context version must be set before setRenderer, and setRenderMode may only be
        // called after it.
        glSurface.setEGLContextClientVersion(2);
        glSurface.setRenderer(renderer);
        glSurface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


        // Each accelerometer reading feeds the renderer's tilt; the 60 is passed to the listener's
        // constructor.
        sensor = new AccelerometerListener(this.getApplicationContext(), new AccelerometerListener.ValuesCallback() {

            @Override
            public void onValues(float[] values) {
                // The first reading after a reset becomes the reference tilt
                if (WallpaperRenderer.recenter) {
                    WallpaperRenderer.tiltX =  values[0];
                    WallpaperRenderer.tiltY =  values[1];
                    WallpaperRenderer.recenter = false;
                }
                // The reading that set the reference is passed on too, so the first frame after a
                // reset uses tilt equal to the reference.
                renderer.setTilt(values[0], values[1]);
            }
        },60);

        // Zoom level and smoothing are fixed here, with smoothing read from the stored effect
        // strength in WallpaperUtils.
        renderer.setZoomLevel(10);
        renderer.setSmoothing(WallpaperUtils.getEffectStrength());
        // Global layout fires on every layout pass, so layoutDone makes the sizing and restore run
        // only on the first one.
        glSurface.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutDone){
                    return;
                }
                layoutDone = true;
                // Keep the preview in the screen's aspect ratio
                surfaceHeight = glSurface.getHeight();
                // Integer math, multiplied before dividing to keep precision. For example, a 1200
                // px tall surface on a 1080x2160 screen gives 1080 * 1200 / 2160 = 600 px wide.
                surfaceWidth = WallpaperUtils.screenWidth * surfaceHeight / WallpaperUtils.screenHeight;

                // Both layout params objects are changed in place to the same width, so the
                // preview and the placeholder image line up.
                ViewGroup.LayoutParams glParams = glSurface.getLayoutParams();
                glParams.width = surfaceWidth;

                ViewGroup.LayoutParams previewParams = previewImage.getLayoutParams();
                previewParams.width = surfaceWidth;

                // The surface starts hidden. The restore is posted through a Handler on the main
                // looper with a 150 ms delay.
                glSurface.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadExistingWallpaper();
                    }
                }, 150);
            }
        });

    }

    /**
     * Clears the four static layer paths, so the next instance of this screen starts with no
     * layers selected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (renderer != null){
            renderer.release();
        }
        WallpaperRenderer.backLayerPath = null;
        WallpaperRenderer.midLayerPath = null;
        WallpaperRenderer.foreLayerPath = null;
        WallpaperRenderer.topLayerPath = null;
    }

    /**
     * Tilt updates and rendering resume whenever the screen becomes visible; onStop pauses both.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (sensor != null){
            sensor.start();
        }
        if (renderer != null){
            renderer.start();
        }
    }

    @Override
    protected void onStop() {
        // Stops the sensor and cancels the renderer's frame task, so no tilt work runs while the
        // screen is hidden.
        sensor.stop();
        renderer.cancelFrameTask();
        super.onStop();
    }

    /**
     * Handles four request codes. 101 adds a picked layer, 103 stores an edited layer, and 102 and
     * 104 finish applying the wallpaper. 102 and 104 are handled for any result code, while 101
     * and 103 act only on RESULT_OK.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AddLayersActivity returns the layer name in "p1", the one sent when it was started, and
        // the file path in "p2".
        if(resultCode == RESULT_OK && requestCode == 101){
            String layerType = data.getStringExtra("p1");
            String layerPath = data.getStringExtra("p2");
            if(layerType.equals("Bottom")){
                WallpaperRenderer.backLayerPath = layerPath;
                bottomImage.setImageBitmap(BitmapFactory.decodeFile(layerPath));
                // The bottom layer has no edit button, so only add and remove are toggled for it.
                addBottomButton.setVisibility(View.GONE);
                removeBottomButton.setVisibility(View.VISIBLE);
            }
            else if(layerType.equals("Middle")){
                WallpaperRenderer.midLayerPath = layerPath;
                middleImage.setImageBitmap(BitmapFactory.decodeFile(layerPath));
                addMiddleButton.setVisibility(View.GONE);
                removeMiddleButton.setVisibility(View.VISIBLE);
                editMiddleButton.setVisibility(View.VISIBLE);
            }
            else if(layerType.equals("Top")){
                WallpaperRenderer.foreLayerPath = layerPath;
                topImage.setImageBitmap(BitmapFactory.decodeFile(layerPath));
                addTopButton.setVisibility(View.GONE);
                removeTopButton.setVisibility(View.VISIBLE);
                editTopButton.setVisibility(View.VISIBLE);
            }
            // The surface is shown after any accepted result, even if "p1" matched none of the
            // three names.
            glSurface.setVisibility(View.VISIBLE);
            WallpaperRenderer.reloadPending = true;
        }
        else if(requestCode == 102){
            WallpaperManager wallpaperManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
            WallpaperInfo info = wallpaperManager.getWallpaperInfo();
            // Some devices do not report RESULT_OK, so also check the active service
            if (resultCode == RESULT_OK || (Build.MODEL.equalsIgnoreCase("Redmi Note 4") && info != null && info.getServiceName().equals(getPackageName() + ".wallpaper.LiveWallpaperService"))) {
                // Stores the id and the four paths, with "" for absent layers, as set in
                // saveWallpaper.
                WallpaperUtils.setWallId(wallpaperId);
                WallpaperUtils.setImg1(ParallaxRenderer.backPath);
                WallpaperUtils.setImg2(ParallaxRenderer.midPath);
                WallpaperUtils.setImg3(ParallaxRenderer.frontPath);
                WallpaperUtils.setImgEffect(ParallaxRenderer.overlayPath);
                Toast.makeText( AddEditWallpaperActivity.this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
            // Reset on success and on cancel alike. needsLayerReload flags that the renderer's
            // paths changed.
            ParallaxRenderer.backPath = null;
            ParallaxRenderer.midPath = null;
            ParallaxRenderer.frontPath = null;
            ParallaxRenderer.overlayPath = null;
            ParallaxRenderer.needsLayerReload = true;

            // A new item leads to MyWallpaperActivity; an edit returns RESULT_OK to the caller.
            // The activity finishes in both cases.
            if(!isEditing){
                Intent intent = new Intent(AddEditWallpaperActivity.this, MyWallpaperActivity.class);
                startActivity(intent);
            }
            else {
                setResult(RESULT_OK);
            }
            finish();
        }else if(requestCode == 104){
            if (resultCode == RESULT_OK) {
                WallpaperUtils.setWallId(wallpaperId);
                WallpaperUtils.setImg1(ParallaxRenderer2.backPath);
                WallpaperUtils.setImg2(ParallaxRenderer2.midPath);
                WallpaperUtils.setImg3(ParallaxRenderer2.frontPath);
                WallpaperUtils.setImgEffect(ParallaxRenderer2.topPath);
                Toast.makeText( AddEditWallpaperActivity.this, "Set as live wallpaper success", Toast.LENGTH_SHORT).show();
            }
            ParallaxRenderer2.backPath = null;
            ParallaxRenderer2.midPath = null;
            ParallaxRenderer2.frontPath = null;
            ParallaxRenderer2.topPath = null;
            ParallaxRenderer.needsLayerReload = true;

            if(!isEditing){
                Intent intent = new Intent(AddEditWallpaperActivity.this, MyWallpaperActivity.class);
                startActivity(intent);
            }
            else {
                setResult(RESULT_OK);
            }
            finish();

        }
        else if(resultCode == RESULT_OK && requestCode == 103){

            new AsyncTask<Void, Void, Boolean>(){
                ProgressDialog progressDialog;
                Bitmap layerBitmap;
                File layerFile;
                String type;

                {
                    progressDialog = new ProgressDialog( AddEditWallpaperActivity.this);
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    progressDialog.setMessage("Please wait");
                    // Unlike the save dialog, this one can be cancelled by the user.
                    progressDialog.setCancelable(true);
                    progressDialog.show();

                    layerBitmap = AdjustLayerActivity.capturedBitmap;
                    try {
                        // A missing or null "type" becomes "", which later picks the "IMG_" file
                        // prefix.
                        type = data.getStringExtra("type");
                    }
                    catch (Exception e){
                        type = "";
                    }
                    if(type == null){
                        type = "";
                    }
                }

                @Override
                protected Boolean doInBackground(Void... voids) {
                    // Edited layers go to dataDir/bg, the folder every delete path checks for
                    // app-owned copies.
                    layerFile = new File( WallpaperUtils.dataDir, "bg");
                    if(!layerFile.exists()){
                        layerFile.mkdir();
                    }

                    // For example, type "list" gives bg/list<millis>.png, and the edit buttons
                    // send that name to AdjustLayerActivity again. With no type the name is
                    // bg/IMG_<millis>.png.
                    layerFile = new File(layerFile, (type.equals("") ? "IMG_" : type) + System.currentTimeMillis() + ".png");
                    boolean isSuccess = false;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(layerFile)) {
                        layerBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                        isSuccess = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    return isSuccess;
                }

                @Override
                protected void onPostExecute(Boolean isSuccess) {
                    super.onPostExecute(isSuccess);

                    // On failure the old path stays and no reload is flagged; the dialog is
                    // dismissed either way.
                    if(isSuccess){
                        // The flag set by the edit button must come back on the result intent. If
                        // neither flag is present, the file is written but no layer changes.
                        if(data.getBooleanExtra("isFromMiddle", false)){
                            // The replaced file is deleted only if it is an app-owned copy under
                            // dataDir/bg, as with the remove buttons. When editing, it is also kept
                            // if it is the path saved on the item, because the Done step handles
                            // saved files.
                            boolean ownCopy = WallpaperRenderer.midLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg");
                            if(ownCopy && !isEditing){
                                File oldFile = new File(WallpaperRenderer.midLayerPath);
                                oldFile.delete();
                            }
                            else if(ownCopy && (wallpaperBean.getMiddle() == null || !wallpaperBean.getMiddle().equalsIgnoreCase(WallpaperRenderer.midLayerPath))){
                                File oldFile = new File(WallpaperRenderer.midLayerPath);
                                oldFile.delete();
                            }

                            // The new path is assigned only after the old file has been handled,
                            // so the delete test checks the replaced path.
                            WallpaperRenderer.midLayerPath = layerFile.getAbsolutePath();
                            middleImage.setImageBitmap(BitmapFactory.decodeFile( WallpaperRenderer.midLayerPath));
                        }
                        else if(data.getBooleanExtra("isFromTop", false)){
                            boolean ownCopy = WallpaperRenderer.foreLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg");
                            if(ownCopy && !isEditing){
                                File oldFile = new File(WallpaperRenderer.foreLayerPath);
                                oldFile.delete();
                            }
                            else if(ownCopy && (wallpaperBean.getTop() == null || !wallpaperBean.getTop().equalsIgnoreCase(WallpaperRenderer.foreLayerPath))){
                                File oldFile = new File(WallpaperRenderer.foreLayerPath);
                                oldFile.delete();
                            }

                            WallpaperRenderer.foreLayerPath = layerFile.getAbsolutePath();
                            topImage.setImageBitmap(BitmapFactory.decodeFile( WallpaperRenderer.foreLayerPath));
                        }
                        // The reload is flagged once, after a successful write, whichever layer
                        // changed.
                        WallpaperRenderer.reloadPending = true;
                    }
                    progressDialog.dismiss();
                }
            }.execute();
        }
    }

    /**
     * Single dispatcher for all thirteen screen controls, guarded against fast repeated clicks.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignore repeated clicks within 500 ms
            if(SystemClock.elapsedRealtime() - lastClickTime < 500 && clickBusy){
                return;
            }

            // Every accepted click sets clickBusy, and only the effect button clears it. For
            // example, clicks at 1000 ms and 1300 ms mean the second is dropped, while one at 1600
            // ms goes through.
            clickBusy = true;
            lastClickTime = SystemClock.elapsedRealtime();

            if(view == backButton){
                // The back icon takes the same path as the system back key, confirmation included.
                onBackPressed();
            }
            else if(view == settingButton){
                startActivity(new Intent( AddEditWallpaperActivity.this, SettingActivity.class));
                // The settings screen starts first, and the interstitial is shown only if isLoaded()
                // reports an ad loaded.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }
            else if(view == doneButton){
                // At least one image layer or an effect is required; an effect alone is enough to
                // save.
                if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
                    Toast.makeText( AddEditWallpaperActivity.this, "Please select layer", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Remove the saved layer files that were replaced while editing
                if(isEditing){
                    // A null getter throws inside the try and skips that layer. A saved file under
                    // bg is deleted when the current path differs. For example, a saved bottom
                    // bg/A.png with the current path null gives equalsIgnoreCase(null) false, so A
                    // is deleted.
                    try {
                        if(wallpaperBean.getBottom().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && !wallpaperBean.getBottom().equalsIgnoreCase(WallpaperRenderer.backLayerPath)){
                            new File(wallpaperBean.getBottom()).delete();
                        }
                    }
                    catch (Exception e){

                    }

                    try {
                        if(wallpaperBean.getMiddle().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && !wallpaperBean.getMiddle().equalsIgnoreCase(WallpaperRenderer.midLayerPath)){
                            new File(wallpaperBean.getMiddle()).delete();
                        }
                    }
                    catch (Exception e){

                    }

                    try {
                        if(wallpaperBean.getTop().contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg") && !wallpaperBean.getTop().equalsIgnoreCase(WallpaperRenderer.foreLayerPath)){
                            new File(wallpaperBean.getTop()).delete();
                        }
                    }
                    catch (Exception e){

                    }
                }

                // Starts the save only after the old files have been handled, so the database is
                // then updated to the current paths.
                saveWallpaper();
            }
            else if(view == effectButton){
                // The placeholder label means no effect is set. clickBusy is cleared so the
                // simulated click on the label passes the repeat-click guard and opens the dialog.
                if(effectText.getText().toString().equals("Select Optical Flares")){
                    clickBusy = false;
                    effectText.callOnClick();
                }
                else {
                    // With an effect set, the button clears it: the index goes back to 0 and the
                    // label and icon reset.
                    effectIndex = 0;
                    effectText.setText("Select Optical Flares");
                    effectButton.setImageResource(R.drawable.ic_dropdwon);
                    WallpaperRenderer.topLayerPath = null;
                    WallpaperRenderer.reloadPending = true;

                    // The same all-empty check follows every removal, to swap the surface back for
                    // the preview text.
                    if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
                        glSurface.setVisibility(View.INVISIBLE);
                        previewText.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if(view == effectText){
                // Builds a borderless dialog listing the ten effects; the current one is
                // highlighted and scrolled into view.
                Dialog alertDialog = new Dialog( AddEditWallpaperActivity.this );

                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                alertDialog.setContentView(R.layout.popup_select_effect);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                ImageView ivClose = alertDialog.findViewById(R.id.ivClose);

                LinearLayout ll1 = alertDialog.findViewById(R.id.ll1);


                ScrollView scrollView = alertDialog.findViewById(R.id.scrollView);

                TextView tv1 = alertDialog.findViewById(R.id.tv1);
                TextView tv2 = alertDialog.findViewById(R.id.tv2);
                TextView tv3 = alertDialog.findViewById(R.id.tv3);
                TextView tv4 = alertDialog.findViewById(R.id.tv4);
                TextView tv5 = alertDialog.findViewById(R.id.tv5);
                TextView tv6 = alertDialog.findViewById(R.id.tv6);
                TextView tv7 = alertDialog.findViewById(R.id.tv7);
                TextView tv8 = alertDialog.findViewById(R.id.tv8);
                TextView tv9 = alertDialog.findViewById(R.id.tv9);
                TextView tv10 = alertDialog.findViewById(R.id.tv10);

                // Row n shows effectNames[n - 1], matching the index that picking it sets.
                tv1.setText(effectNames[0]);
                tv2.setText(effectNames[1]);
                tv3.setText(effectNames[2]);
                tv4.setText(effectNames[3]);
                tv5.setText(effectNames[4]);
                tv6.setText(effectNames[5]);
                tv7.setText(effectNames[6]);
                tv8.setText(effectNames[7]);
                tv9.setText(effectNames[8]);
                tv10.setText(effectNames[9]);


                // Highlight the current effect and scroll it into view
                switch (effectIndex) {
                    case 1:
                        tv1.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv1);
                        break;
                    case 2:
                        tv2.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv2);
                        break;
                    case 3:
                        tv3.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv3);
                        break;
                    case 4:
                        tv4.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv4);
                        break;
                    case 5:
                        tv5.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv5);
                        break;
                    case 6:
                        tv6.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv6);
                        break;
                    case 7:
                        tv7.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv7);
                        break;
                    case 8:
                        tv8.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv8);
                        break;
                    case 9:
                        tv9.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv9);
                        break;
                    case 10:
                        tv10.setTextColor(getResources().getColor(R.color.c1));
                        scrollToView(scrollView, ll1,tv10);
                        break;
                }


                View.OnClickListener onClickListener1 = new View.OnClickListener() {
                    @Override
                    public void onClick(View view2) {
                        // The close icon only dismisses. Any row sets the effect, updates the
                        // label and shows the surface before dismissing.
                        if(view2 != ivClose){
                            File file = null;
                            // For example, tapping tv4 sets index 4, loads effect/04.webp and
                            // labels it effectNames[3], "Diamond Glare".
                            if(view2 == tv1){
                                effectIndex = 1;
                                file = new File(WallpaperUtils.dataDir, "effect/01.webp");
                            }
                            else if(view2 == tv2){
                                effectIndex = 2;
                                file = new File(WallpaperUtils.dataDir, "effect/02.webp");
                            }
                            else if(view2 == tv3){
                                effectIndex = 3;
                                file = new File(WallpaperUtils.dataDir, "effect/03.webp");
                            }
                            else if(view2 == tv4){
                                effectIndex = 4;
                                file = new File(WallpaperUtils.dataDir, "effect/04.webp");
                            }
                            else if(view2 == tv5){
                                effectIndex = 5;
                                file = new File(WallpaperUtils.dataDir, "effect/05.webp");
                            }
                            else if(view2 == tv6){
                                effectIndex = 6;
                                file = new File(WallpaperUtils.dataDir, "effect/06.webp");
                            }
                            else if(view2 == tv7){
                                effectIndex = 7;
                                file = new File(WallpaperUtils.dataDir, "effect/07.webp");
                            }
                            else if(view2 == tv8){
                                effectIndex = 8;
                                file = new File(WallpaperUtils.dataDir, "effect/08.webp");
                            }
                            else if(view2 == tv9){
                                effectIndex = 9;
                                file = new File(WallpaperUtils.dataDir, "effect/09.webp");
                            }
                            else if(view2 == tv10){
                                effectIndex = 10;
                                file = new File(WallpaperUtils.dataDir, "effect/10.webp");
                            }
                            // Only rows reach this point, and each row sets a file, so the check
                            // is always true here.
                            if(file != null){
                                WallpaperRenderer.topLayerPath = file.getAbsolutePath();
                            }
                            effectText.setText(effectNames[effectIndex - 1]);
                            WallpaperRenderer.reloadPending = true;
                            effectButton.setImageResource(R.drawable.ic_close);
                            glSurface.setVisibility(View.VISIBLE);
                        }
                        alertDialog.dismiss();
                    }
                };


                ivClose.setOnClickListener(onClickListener1);

                tv1.setOnClickListener(onClickListener1);
                tv2.setOnClickListener(onClickListener1);
                tv3.setOnClickListener(onClickListener1);
                tv4.setOnClickListener(onClickListener1);
                tv5.setOnClickListener(onClickListener1);
                tv6.setOnClickListener(onClickListener1);
                tv7.setOnClickListener(onClickListener1);
                tv8.setOnClickListener(onClickListener1);
                tv9.setOnClickListener(onClickListener1);
                tv10.setOnClickListener(onClickListener1);

                alertDialog.show();


            }
            else if(view == addBottomButton){
                // Each add button sends its layer name as "p1" under request 101; the handler
                // branches on the same string.
                Intent intent = new Intent( AddEditWallpaperActivity.this, AddLayersActivity.class);
                intent.putExtra("p1","Bottom");
                startActivityForResult(intent, 101);
            }
            else if(view == removeBottomButton){
                // The file is deleted only if it is an app-owned copy under bg that is not saved
                // on the edited item. A saved file is left for the Done step.
                if(WallpaperRenderer.backLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")) {
                    if(!isEditing || wallpaperBean.getBottom() == null || !wallpaperBean.getBottom().equalsIgnoreCase(WallpaperRenderer.backLayerPath)){
                        new File(WallpaperRenderer.backLayerPath).delete();
                    }
                }
                WallpaperRenderer.backLayerPath = null;
                WallpaperRenderer.reloadPending = true;
                bottomImage.setImageBitmap(null);
                removeBottomButton.setVisibility(View.GONE);
                addBottomButton.setVisibility(View.VISIBLE);

                // Once no layer or effect remains, the surface is hidden and the preview text
                // shown.
                if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
                    glSurface.setVisibility(View.INVISIBLE);
                    previewText.setVisibility(View.VISIBLE);
                }
            }
            else if(view == addMiddleButton){
                Intent intent = new Intent( AddEditWallpaperActivity.this, AddLayersActivity.class);
                intent.putExtra("p1","Middle");
                startActivityForResult(intent, 101);
            }
            else if(view == removeMiddleButton){
                if(WallpaperRenderer.midLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")) {
                    if(!isEditing || wallpaperBean.getMiddle() == null || !wallpaperBean.getMiddle().equalsIgnoreCase(WallpaperRenderer.midLayerPath)){
                        new File(WallpaperRenderer.midLayerPath).delete();
                    }
                }
                WallpaperRenderer.midLayerPath = null;
                WallpaperRenderer.reloadPending = true;
                middleImage.setImageBitmap(null);
                removeMiddleButton.setVisibility(View.GONE);
                editMiddleButton.setVisibility(View.GONE);
                addMiddleButton.setVisibility(View.VISIBLE);

                if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
                    glSurface.setVisibility(View.INVISIBLE);
                    previewText.setVisibility(View.VISIBLE);
                }
            }
            else if(view == editMiddleButton){
                // A file named list<millis>.png, written by the 103 handler with type "list", goes
                // back to AdjustLayerActivity with the same type. Any other name goes to
                // EraseLayerActivity.
                Intent intent;
                // Layers taken from the list are adjusted, others are erased
                if(!new File(WallpaperRenderer.midLayerPath).getName().startsWith("list")){
                    EraseLayerActivity.sourceBitmap = BitmapFactory.decodeFile(WallpaperRenderer.midLayerPath);
                    intent = new Intent( AddEditWallpaperActivity.this, EraseLayerActivity.class);
                }
                else {
                    AdjustLayerActivity.capturedBitmap = BitmapFactory.decodeFile(WallpaperRenderer.midLayerPath);
                    intent = new Intent( AddEditWallpaperActivity.this, AdjustLayerActivity.class);
                    intent.putExtra("type","list");
                }
                // The flag tells the 103 handler which layer path to replace and where to show the
                // result.
                intent.putExtra("isFromMiddle", true);
                startActivityForResult(intent, 103);
            }
            else if(view == addTopButton){
                Intent intent = new Intent( AddEditWallpaperActivity.this, AddLayersActivity.class);
                intent.putExtra("p1","Top");
                startActivityForResult(intent, 101);
            }
            else if(view == removeTopButton){
                if(WallpaperRenderer.foreLayerPath.contains(WallpaperUtils.dataDir.getAbsolutePath() + "/bg")){
                    if(!isEditing || wallpaperBean.getTop() == null || !wallpaperBean.getTop().equalsIgnoreCase(WallpaperRenderer.foreLayerPath)){
                        new File(WallpaperRenderer.foreLayerPath).delete();
                    }
                }
                WallpaperRenderer.foreLayerPath = null;
                WallpaperRenderer.reloadPending = true;
                topImage.setImageBitmap(null);
                removeTopButton.setVisibility(View.GONE);
                editTopButton.setVisibility(View.GONE);
                addTopButton.setVisibility(View.VISIBLE);

                if(WallpaperRenderer.backLayerPath == null && WallpaperRenderer.midLayerPath == null && WallpaperRenderer.foreLayerPath == null && WallpaperRenderer.topLayerPath == null){
                    glSurface.setVisibility(View.INVISIBLE);
                    previewText.setVisibility(View.VISIBLE);
                }
            }
            else if(view == editTopButton){
                // Same routing as the middle edit button, but for the top layer, marked with
                // isFromTop.
                Intent intent;
                if(!new File(WallpaperRenderer.foreLayerPath).getName().startsWith("list")){
                    EraseLayerActivity.sourceBitmap = BitmapFactory.decodeFile(WallpaperRenderer.foreLayerPath);
                    intent = new Intent( AddEditWallpaperActivity.this, EraseLayerActivity.class);
                }
                else {
                    AdjustLayerActivity.capturedBitmap = BitmapFactory.decodeFile(WallpaperRenderer.foreLayerPath);
                    intent = new Intent( AddEditWallpaperActivity.this, AdjustLayerActivity.class);
                    intent.putExtra("type","list");
                }
                intent.putExtra("isFromTop", true);
                startActivityForResult(intent, 103);
            }
        }
    };

    /**
     * Waits 100 ms so the dialog's rows have been laid out and their hit rectangle is valid. It
     * then asks the scroll view to bring that rectangle, taken relative to ll1, on screen, with
     * immediate set to false so the scroll may animate.
     */
    void scrollToView(ScrollView scrollView, LinearLayout ll1, TextView tv1) {
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect hitRect = new Rect();
                tv1.getHitRect(hitRect);
                scrollView.requestChildRectangleOnScreen(ll1,hitRect,false);
            }
        },100);
    }

    /**
     * Taken from elapsedRealtime, which only counts forward, so changing the wall clock does not
     * affect the 500 ms guard.
     */
    private long lastClickTime = 0;
    /**
     * Together with lastClickTime, it gates the click guard; a click is dropped only while it is
     * true.
     */
    boolean clickBusy = false;
}
