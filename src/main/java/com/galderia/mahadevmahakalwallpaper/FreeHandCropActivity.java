/*
 * Lets the user trace a freehand outline on an image and keeps only the pixels inside it. The
 * image arrives in the static croppedBitmap. On the first layout of topLayout it is resized
 * against that layout, shown in cropImageView, and the CropState bounds are reset. After a short
 * delay a FreeHandView is added over it for tracing. applyCrop captures contentLayout on the UI
 * thread and masks the capture with CropState.paths on a worker thread. It then cuts the result to
 * the clamped CropState bounds, or falls back to the whole image, and opens EraseLayerActivity
 * with request code 101. A RESULT_OK from that screen is forwarded to this screen's caller.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.freehand.CropState;
import com.galderia.mahadevmahakalwallpaper.freehand.FreeHandView;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

import java.lang.ref.WeakReference;

@SuppressLint("StaticFieldLeak")
public class FreeHandCropActivity extends AppCompatActivity {

    /**
     * Input image set before launch. It is replaced by the resized copy on first layout, and used
     * as the result when the traced width is 5 pixels or less.
     */
    public static Bitmap croppedBitmap;

    FreeHandView drawView;
    RelativeLayout mainLayout;
    ImageView drawImageView, zoomView, doneButton, backButton;

    RelativeLayout topLayout, contentLayout;
    ImageView cropImageView;

    private float scale = 0.8f;

    private Matrix matrix = new Matrix();

    /**
     * Assigned from cropImageView in setupDrawView and then refitted to the captured image's
     * aspect ratio.
     */
    int viewHeight = 0, viewWidth = 0;

    Drawable overlayDrawable;

    /**
     * Static reference used as the progress dialog's context; onDestroy clears it, so it does not
     * hold the activity after it is destroyed.
     */
    public static Activity instance;

    /**
     * The global layout listener is never removed and fires on every layout pass. This flag limits
     * its setup to the first pass.
     */
    boolean layoutReady = false;


    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view == backButton) {
                    onBackPressed();
                } else if (view == doneButton) {
                    applyCrop();
                }
            }
        };
    }

    /**
     * Set on first layout from the resized bitmap. captureView sizes its bitmap from these values,
     * so it can only run after that point, because a zero size makes Bitmap.createBitmap throw.
     */
    int imageHeight, imageWidth;

    /**
     * Draws the view into a bitmap the size of the loaded image. Any part of the view beyond
     * imageWidth or imageHeight is clipped from the capture.
     */
    public Bitmap captureView(View viewToCapture) {
        Bitmap bm = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        viewToCapture.draw(canvas);
        return bm;
    }


    public void onImageReady() {

        // Disables bitimageview before the drawing overlay is attached.
        findViewById(R.id.bitimageview).setEnabled(false);
        setupDrawView();
    }

    /**
     * Builds a fresh tracing layer. It runs once the image is ready and again after each crop, so
     * a return from EraseLayerActivity starts with a new FreeHandView.
     */
    public void setupDrawView() {
        viewHeight = cropImageView.getHeight();
        viewWidth = cropImageView.getWidth();

        Bitmap viewBitmap = captureView(contentLayout);
        overlayDrawable = new BitmapDrawable(viewBitmap);

        // Fit the view size to the captured image's aspect ratio
        int newViewHeight;
        // Keeps the longer side and scales the other to the capture's shape, with integer division
        // truncating. For example, a 1080 by 1920 capture in a 1600-pixel-high view gives
        // viewWidth = 1600 * 1080 / 1920 = 900.
        if (overlayDrawable.getIntrinsicHeight() > overlayDrawable.getIntrinsicWidth()) {
            viewWidth = (viewHeight * overlayDrawable.getIntrinsicWidth()) / overlayDrawable.getIntrinsicHeight();
            newViewHeight = (viewHeight * overlayDrawable.getIntrinsicWidth()) / overlayDrawable.getIntrinsicHeight();
        } else {
            viewHeight = (viewWidth * overlayDrawable.getIntrinsicHeight()) / overlayDrawable.getIntrinsicWidth();
            newViewHeight = (viewWidth * overlayDrawable.getIntrinsicHeight()) / overlayDrawable.getIntrinsicWidth();
        }

        cropImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mainLayout = findViewById(R.id.flMain);
        drawImageView = findViewById(R.id.bitimageview);
        // flMain serves as both mainLayout and contentLayout, so the overlay sits inside the
        // layout that captureView renders.
        drawView = new FreeHandView(getApplicationContext(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        drawView.setImageView(drawImageView);
        drawView.setZoom(zoomView);
        drawView.setMain(contentLayout);
        mainLayout.removeView(drawView);
        mainLayout.addView(drawView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the EraseLayerActivity launch. Its data is passed straight through, so
        // this screen's caller receives the final result.
        if (resultCode == RESULT_OK && requestCode == 101){
            setResult(RESULT_OK,data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation before leaving. "No" only closes the dialog, leaving the tracing
        // as it was.
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setMessage("Are you sure you want to go back without crop image?");
        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        ad.setNegativeButton("No", null);
        ad.show();
    }

    private class RestartHandler extends Handler {
        RestartHandler(FreeHandCropActivity freeHandCropActivity) {
            new WeakReference(freeHandCropActivity);
        }

        /**
         * A message with what == 3 starts a new instance of this activity and finishes the current
         * one.
         */
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (message.what == 3) {
                startActivity(new Intent(getApplicationContext(), FreeHandCropActivity.class));
                finish();
            }
        }
    }

    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_hand_crop);

        MobileAds.initialize(this, getString(R.string.shining_app_id));

        //adview
        adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        // The static instance is what the progress dialog in applyCrop uses as its context.
        instance = this;

        backButton = findViewById(R.id.ivBack);
        doneButton = findViewById(R.id.ivDone);

        topLayout = findViewById(R.id.rlTop);
        contentLayout = findViewById(R.id.flMain);
        cropImageView = findViewById(R.id.imgCrop);
        zoomView = findViewById(R.id.zoomdrawview);


        topLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (layoutReady) {
                    return;
                }
                layoutReady = true;
                // Resizes the image against topLayout's laid-out size, which is only known here
                // and not in onCreate. contentLayout is then sized to the resulting bitmap so it
                // matches the capture size.
                croppedBitmap = WallpaperUtils.scaleToCover(croppedBitmap, topLayout.getWidth(), topLayout.getHeight());
                imageHeight = croppedBitmap.getHeight();
                imageWidth = croppedBitmap.getWidth();

                contentLayout.getLayoutParams().width = imageWidth;
                contentLayout.getLayoutParams().height = imageHeight;
                cropImageView.setImageBitmap(croppedBitmap);
                matrix.postScale(scale, scale);
                // Clears the bounds left over from an earlier session, so a new crop starts empty.
                CropState.top = 0;
                CropState.left = 0;
                CropState.bottom = 0;
                CropState.right = 0;
                RestartHandler restartHandler = new RestartHandler(FreeHandCropActivity.this);
                // Waits 100 ms so the new layout size and image are in place before onImageReady
                // captures contentLayout.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onImageReady();
                    }
                }, 100);
            }
        });


        backButton.setOnClickListener(createClickListener());
        doneButton.setOnClickListener(createClickListener());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the reference when it still points at this activity, so a newer instance
        // that has already replaced it keeps its value.
        if (instance == this) {
            instance = null;
        }
    }


    public void applyCrop() {
        final AsyncTask<Void, Void, Void> cropSetTask = new AsyncTask<Void, Void, Void>() {
            Bitmap maskBitmap, viewBitmap;
            ProgressDialog progressDialog;
            Matrix cropMatrix = new Matrix();

            @Override
            protected void onPreExecute() {
                // Shown as non-cancelable, so the user cannot interact with the screen until
                // onPostExecute dismisses it.
                progressDialog = new ProgressDialog(instance);
                progressDialog.setMessage("Please wait");
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Makes the shared brush transparent and redraws before the capture, so strokes
                // painted with it do not appear in the pixels that get masked.
                FreeHandView.brushPaint.setColor(Color.TRANSPARENT);
                drawView.invalidate();
                // The views are drawn here on the UI thread; the worker only masks the capture.
                viewBitmap = captureView(contentLayout);
                super.onPreExecute();
            }


            @Override
            protected Void doInBackground(Void... params) {
                // The mask matches the capture's size and config, so the drawBitmap call below
                // lines up pixel for pixel at the origin.
                maskBitmap = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), viewBitmap.getConfig());

                Paint paint = new Paint();
                paint.setAntiAlias(true);
                Canvas maskCanvas = new Canvas(maskBitmap);

                // Draw the traced paths as a mask, then keep only the image inside it
                for (Pair<Path, Paint> pair : CropState.paths) {
                    // A new Paint draws in opaque black by default, so every traced path marks its
                    // area in the mask.
                    maskCanvas.drawPath(pair.first, paint);
                }


                // SRC_IN keeps the captured pixels only where the mask already has alpha.
                // Everything outside the traced paths stays transparent.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                maskCanvas.drawBitmap(viewBitmap, 0.0f, 0.0f, paint);

                // A scale of 1 leaves cropMatrix as the identity, so the later createBitmap cuts
                // the region without resizing it.
                cropMatrix.postScale(1f, 1f);
                // Clamps the traced bounds to the bitmap, so the region passed to createBitmap
                // stays inside it.
                if (CropState.left < 0) {
                    CropState.left = 0;
                }
                if (CropState.top < 0) {
                    CropState.top = 0;
                }
                if (CropState.bottom > maskBitmap.getHeight()) {
                    CropState.bottom = maskBitmap.getHeight();
                }
                if (CropState.right > maskBitmap.getWidth()) {
                    CropState.right = maskBitmap.getWidth();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                Bitmap finalBitmap;
                // A crop is made only when the traced width exceeds 5 pixels. For example, left
                // 100 and right 400 cut a 300-pixel-wide region, while a smaller trace falls back
                // to the whole image.
                if (CropState.right - CropState.left > 5) {
                    maskBitmap = Bitmap.createBitmap(maskBitmap, CropState.left, CropState.top, CropState.right - CropState.left, CropState.bottom - CropState.top, cropMatrix, true);
                    finalBitmap = maskBitmap;
                    CropState.cropBitmap = finalBitmap;
                } else {
                    finalBitmap = croppedBitmap;
                }

                CropState.resultBitmap = finalBitmap;

                // EraseLayerActivity reads its input from this static field, so it must be set
                // before the launch below.
                EraseLayerActivity.sourceBitmap = CropState.resultBitmap;

                Intent intent = new Intent(FreeHandCropActivity.this, EraseLayerActivity.class);
                startActivityForResult(intent, 101);

                // Zeroing the horizontal bounds, then replacing the overlay, leaves a fresh
                // tracing layer for when the user returns from the erase screen.
                CropState.right = 0;
                CropState.left = 0;
                mainLayout.removeView(drawView);
                setupDrawView();
                progressDialog.dismiss();
            }
        };
        cropSetTask.execute();
    }
}
