/*
 * Runs a full-screen editor that removes background from the image in the static sourceBitmap and
 * passes the edited bitmap on to AdjustLayerActivity. The activity owns the toolbar, the sliders
 * and the undo and redo lists. The inner EraseView owns the zoom matrix, touch handling and a
 * Canvas bound to resultBitmap, and every tool draws into that canvas. Brush erase and restore
 * paint a path with a clearing paint or an image-shader paint. The two colour tools run scanline
 * fills on AsyncTasks and swap in a new bitmap when they finish. After each finished edit the
 * whole result is written as a PNG named by its undo index, and undo or redo reload the PNG of the
 * new top entry.
 */
package com.galderia.mahadevmahakalwallpaper;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.galderia.mahadevmahakalwallpaper.model.Stroke;
import com.galderia.mahadevmahakalwallpaper.utils.WallpaperUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Exactly one of zoom, erase, restore, auto clear and magic clear is activated at a time. That
 * activated flag on the button is the mode state that EraseView's touch and draw code reads, so
 * there is no separate mode field.
 */
public class EraseLayerActivity extends AppCompatActivity {

   EraseView eraseView;
   FrameLayout pageLayout;
   LinearLayout eraseLayout;
   SeekBar sizeSeekBar, offsetSeekBar, autoClearSeekBar, magicRadiusSeekBar, magicOffsetSeekBar;
   ImageView backButton, doneButton, zoomButton, eraseButton, autoClearButton, magicClearButton, undoButton, redoButton, resetButton, restoreButton;

   LinearLayout autoClearLayout;
   LinearLayout magicClearLayout;
   /**
    * Working image at the page layout's size. EraseView's canvas draws into it, and the fill tasks
    * and step loading replace it, so canvas.setBitmap must follow each replacement.
    */
   Bitmap resultBitmap;

   /**
    * Each Stroke here stands for one finished edit. Its key is the list size at the moment it was
    * pushed, so keys run 0, 1, 2 and name the PNG files written by saveStep. Undo moves the top
    * entry to redoStack and redo moves it back.
    */
   ArrayList<Stroke> undoStack = new ArrayList<>();
   ArrayList<Stroke> redoStack = new ArrayList<>();

   /**
    * Static and read on the first layout pass, where it is replaced by the version returned from
    * WallpaperUtils.scaleToCover for the page size. Reset also redraws from it.
    */
   public static Bitmap sourceBitmap;
   private AdView adView;
   /**
    * Guards onGlobalLayout, which fires on every layout pass, so that the EraseView is built and
    * added only once.
    */
   boolean initialized = false;

   /**
    * Builds the click handler for the toolbar; onCreate makes one per button. A tool button
    * switches mode by setting itself activated and clearing the others, swapping each icon between
    * its press and normal drawable and showing only the matching slider panel.
    */
   private View.OnClickListener createClickListener() {
      return new View.OnClickListener() {
         public void onClick(View btn) {
            if (btn == backButton) {
               onBackPressed();
               return;
            } else if (btn != zoomButton || zoomButton.isActivated()) {
               if (btn == eraseButton && !eraseButton.isActivated()) {
                  eraseButton.setActivated(true);
                  eraseButton.setImageResource(R.drawable.erase_press);
                  eraseLayout.setVisibility(View.VISIBLE);
                  zoomButton.setActivated(false);
                  zoomButton.setImageResource(R.drawable.zoom_normal);
                  restoreButton.setActivated(false);
                  restoreButton.setImageResource(R.drawable.restore_normal);
                  autoClearButton.setActivated(false);
                  autoClearButton.setImageResource(R.drawable.auto_normal);
                  autoClearLayout.setVisibility(View.GONE);
                  magicClearButton.setActivated(false);
                  magicClearButton.setImageResource(R.drawable.magic_normal);
                  magicClearLayout.setVisibility(View.GONE);
                  // Back to clearing mode: the paint drops any restore shader and uses a CLEAR
                  // transfer mode, so the path makes pixels transparent.
                  eraseView.resetPaint();
                  if (resultBitmap != null) {
                     // Strokes arrive in screen coordinates and onDraw draws the pending path
                     // through inverseMatrix. It is refreshed from the current zoom here so the
                     // path lands on the right bitmap pixels.
                     eraseView.imageMatrix.invert(eraseView.inverseMatrix);
                  }
               } else if (btn == autoClearButton && !autoClearButton.isActivated()) {
                  autoClearButton.setImageResource(R.drawable.auto_press);
                  autoClearButton.setActivated(true);
                  autoClearLayout.setVisibility(View.VISIBLE);
                  zoomButton.setActivated(false);
                  zoomButton.setImageResource(R.drawable.zoom_normal);
                  eraseButton.setActivated(false);
                  eraseButton.setImageResource(R.drawable.erase_normal);
                  eraseLayout.setVisibility(View.GONE);
                  restoreButton.setActivated(false);
                  restoreButton.setImageResource(R.drawable.restore_normal);
                  magicClearButton.setActivated(false);
                  magicClearButton.setImageResource(R.drawable.magic_normal);
                  magicClearLayout.setVisibility(View.GONE);
               } else if (btn == magicClearButton && !magicClearButton.isActivated()) {
                  magicClearButton.setActivated(true);
                  magicClearButton.setImageResource(R.drawable.magic_press);
                  magicClearLayout.setVisibility(View.VISIBLE);
                  zoomButton.setActivated(false);
                  zoomButton.setImageResource(R.drawable.zoom_normal);
                  eraseButton.setActivated(false);
                  eraseButton.setImageResource(R.drawable.erase_normal);
                  eraseLayout.setVisibility(View.GONE);
                  restoreButton.setActivated(false);
                  restoreButton.setImageResource(R.drawable.restore_normal);
                  autoClearButton.setActivated(false);
                  autoClearButton.setImageResource(R.drawable.auto_normal);
                  autoClearLayout.setVisibility(View.GONE);
               } else if (btn == undoButton) {
                  eraseView.undo();
                  return;
               } else if (btn == redoButton) {
                  eraseView.redo();
                  return;
               } else if (btn == resetButton) {
                  // Reset asks for confirmation only when there is history to lose. With both
                  // lists empty a toast is shown instead.
                  if (!undoStack.isEmpty() || !redoStack.isEmpty()) {
                     AlertDialog.Builder builder = new AlertDialog.Builder(EraseLayerActivity.this);
                     builder.setMessage("Are you sure you want to reset?");
                     builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                           undoStack.clear();
                           redoStack.clear();
                           // setBaseBitmap rebuilds resultBitmap from the scaled source and clears
                           // both lists. The button states below are therefore computed after it,
                           // and they always end up disabled and tinted with c4.
                           eraseView.setBaseBitmap(sourceBitmap);
                           undoButton.setEnabled(!undoStack.isEmpty());
                           redoButton.setEnabled(!redoStack.isEmpty());
                           undoButton.setColorFilter(getResources().getColor(!undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
                           redoButton.setColorFilter(getResources().getColor(redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);
                        }
                     });
                     builder.setNegativeButton("No", null);
                     builder.show();
                  } else {
                     Toast.makeText(EraseLayerActivity.this, "No more reset", Toast.LENGTH_SHORT).show();
                  }
                  return;
               } else if (btn == restoreButton && !restoreButton.isActivated()) {
                  restoreButton.setActivated(true);
                  restoreButton.setImageResource(R.drawable.restore_press);
                  eraseLayout.setVisibility(View.VISIBLE);
                  zoomButton.setActivated(false);
                  zoomButton.setImageResource(R.drawable.zoom_normal);
                  eraseButton.setActivated(false);
                  eraseButton.setImageResource(R.drawable.erase_normal);
                  autoClearButton.setActivated(false);
                  autoClearButton.setImageResource(R.drawable.auto_normal);
                  autoClearLayout.setVisibility(View.GONE);
                  magicClearButton.setActivated(false);
                  magicClearButton.setImageResource(R.drawable.magic_normal);
                  magicClearLayout.setVisibility(View.GONE);
                  // Restore mode paints through a shader of baseBitmap, so stroking the path
                  // copies the unedited image back into erased areas.
                  eraseView.setShaderMode(true);
                  if (resultBitmap != null) {
                     eraseView.imageMatrix.invert(eraseView.inverseMatrix);
                  }
               } else {
                  if (btn == doneButton) {
                     // The result goes over through a static field rather than the intent. The two
                     // origin flags this activity received are passed on unchanged, and request
                     // code 101 is matched in onActivityResult.
                     AdjustLayerActivity.capturedBitmap = resultBitmap;
                     Intent intent = new Intent(EraseLayerActivity.this, AdjustLayerActivity.class);
                     intent.putExtra("isFromMiddle", getIntent().getBooleanExtra("isFromMiddle", false));
                     intent.putExtra("isFromTop", getIntent().getBooleanExtra("isFromTop", false));
                     startActivityForResult(intent, 101);
                  }
                  return;
               }
            } else {
               // Zoom mode: touches pan and pinch the image matrix instead of editing it, and
               // every tool panel is hidden.
               zoomButton.setActivated(true);
               zoomButton.setImageResource(R.drawable.zoom_press);
               eraseButton.setActivated(false);
               eraseButton.setImageResource(R.drawable.erase_normal);
               eraseLayout.setVisibility(View.GONE);
               restoreButton.setActivated(false);
               restoreButton.setImageResource(R.drawable.restore_normal);
               autoClearButton.setActivated(false);
               autoClearButton.setImageResource(R.drawable.auto_normal);
               autoClearLayout.setVisibility(View.GONE);
               magicClearButton.setActivated(false);
               magicClearButton.setImageResource(R.drawable.magic_normal);
               magicClearLayout.setVisibility(View.GONE);
            }
            // Redraws so the brush preview and the mode change show at once.
            eraseView.invalidate();
         }
      };
   }

   /**
    * Each slider writes straight into an EraseView field and then redraws. eraseView is null until
    * the first layout pass, and a recreated screen restores the sliders before it, so every branch
    * checks for that; onGlobalLayout then copies the restored colour-tool values.
    */
   private SeekBar.OnSeekBarChangeListener createSeekBarListener() {
      return new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar == sizeSeekBar) {
               if (eraseView == null) return;
               // Sizes of 25 or less are ignored and the previous width stays. Stroke width equals
               // the progress and the preview radius is half of it, so progress 60 gives a
               // 60-pixel stroke and a 30-pixel circle.
               if (progress > 25) {
                  eraseView.strokePaint.setStrokeWidth(progress);
                  eraseView.strokeRadius = 1.0f * progress / 2.0f;
               }
               eraseView.invalidate();
            } else if (seekBar == offsetSeekBar) {
               if (eraseView == null) return;
               // Vertical distance between the finger and the brush centre, twice the progress.
               // Progress 70 gives 140, which is the constructor's default.
               eraseView.thumbOffset = progress * 2;
               eraseView.invalidate();
            } else if (seekBar == magicRadiusSeekBar) {
               if (eraseView == null) return;
               // Adding 5 keeps the magic clear radius above zero even at progress 0; progress 35
               // gives 40 screen pixels.
               eraseView.magicRadius = magicRadiusSeekBar.getProgress() + 5;
               eraseView.invalidate();
            } else if (seekBar == magicOffsetSeekBar) {
               if (eraseView == null) return;
               eraseView.magicOffset = magicOffsetSeekBar.getProgress() * 2;
               eraseView.invalidate();
            } else if (seekBar == autoClearSeekBar) {
               if (eraseView == null) return;
               // autoRadius serves as the vertical offset of the auto clear target above the
               // finger, not as a fill radius. Progress 40 places the target 80 pixels up.
               eraseView.autoRadius = autoClearSeekBar.getProgress() * 2;
               eraseView.invalidate();
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {

         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {

         }
      };
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (resultCode == RESULT_OK && requestCode == 101) {
         setResult(RESULT_OK, data);
         finish();
      }
   }

   @Override
   public void onBackPressed() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Are you sure you want to go back without erase image?");
      builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            finish();
         }
      });
      builder.setNegativeButton("No", null);
      builder.show();
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_erase_layer);
      MobileAds.initialize(this, getString(R.string.shining_app_id));
      adView = findViewById(R.id.adView);
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);

      backButton = findViewById(R.id.ivBack);
      doneButton = findViewById(R.id.ivDone);

      pageLayout = findViewById(R.id.flPage);
      eraseLayout = findViewById(R.id.llErase);
      sizeSeekBar = findViewById(R.id.sbSize);
      offsetSeekBar = findViewById(R.id.sbOffset);
      zoomButton = findViewById(R.id.ivZoom);
      eraseButton = findViewById(R.id.ivErase);
      autoClearButton = findViewById(R.id.ivAClear);
      autoClearLayout = findViewById(R.id.llAClear);
      autoClearSeekBar = findViewById(R.id.sbAClear);
      magicClearButton = findViewById(R.id.ivMClear);
      magicClearLayout = findViewById(R.id.llMClear);
      magicRadiusSeekBar = findViewById(R.id.sbMClearRadius);
      magicOffsetSeekBar = findViewById(R.id.sbMClearOffset);
      undoButton = findViewById(R.id.ivUndo);
      redoButton = findViewById(R.id.ivRedo);
      resetButton = findViewById(R.id.ivReset);
      restoreButton = findViewById(R.id.ivRestore);
      // Each button gets its own listener instance. The listeners hold no state, so this behaves
      // the same as sharing one.
      backButton.setOnClickListener(createClickListener());
      zoomButton.setOnClickListener(createClickListener());
      eraseButton.setOnClickListener(createClickListener());
      autoClearButton.setOnClickListener(createClickListener());
      magicClearButton.setOnClickListener(createClickListener());
      undoButton.setOnClickListener(createClickListener());
      redoButton.setOnClickListener(createClickListener());
      resetButton.setOnClickListener(createClickListener());
      restoreButton.setOnClickListener(createClickListener());
      doneButton.setOnClickListener(createClickListener());

      sizeSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
      offsetSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
      autoClearSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
      magicRadiusSeekBar.setOnSeekBarChangeListener(createSeekBarListener());
      magicOffsetSeekBar.setOnSeekBarChangeListener(createSeekBarListener());

      // Both history buttons start disabled and tinted c4. Only the code that pushes or moves
      // history entries enables them and tints them white.
      undoButton.setEnabled(false);
      undoButton.setColorFilter(getResources().getColor(R.color.c4), PorterDuff.Mode.SRC_IN);
      redoButton.setEnabled(false);
      redoButton.setColorFilter(getResources().getColor(R.color.c4), PorterDuff.Mode.SRC_IN);

      // EraseView needs the page's final width and height to scale the source and to size
      // resultBitmap. Those are known only after layout, so construction waits for the first
      // global layout pass.
      pageLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            if (initialized) return;
            initialized = true;
            // Replaces the static source with a copy scaled to the page size, and the EraseView is
            // given that scaled copy.
            sourceBitmap = WallpaperUtils.scaleToCover(sourceBitmap, pageLayout.getWidth(), pageLayout.getHeight());
            eraseView = new EraseView(EraseLayerActivity.this, EraseLayerActivity.this, sourceBitmap);
            pageLayout.addView(eraseView);
            // Only the three colour-tool values are copied from the sliders' initial progress.
            // Brush size and offset keep the view's defaults of 25 and 140 until those sliders
            // move.
            eraseView.autoRadius = autoClearSeekBar.getProgress() * 2;
            eraseView.magicRadius = magicRadiusSeekBar.getProgress() + 5;
            eraseView.magicOffset = magicOffsetSeekBar.getProgress() * 2;

            // Starts in zoom mode, as if the user had tapped zoom, so the first touch moves the
            // image rather than editing it.
            zoomButton.callOnClick();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // Removes the files that saveStep wrote under the app's files dir, so saved steps do not
      // carry over into a later session.
      WallpaperUtils.deleteContents(new File(getFilesDir(), "step"));
   }

   /**
    * Draws resultBitmap through imageMatrix and turns touches into zoom, brush paths or fill
    * tasks, depending on which activity button is activated. It shares resultBitmap and both
    * history lists with the activity. It also keeps a Canvas on resultBitmap that must be rebound
    * whenever that bitmap is replaced.
    */
   class EraseView extends View {
      public Matrix imageMatrix, savedMatrix;
      /**
       * 0 before any touch, 1 while dragging with one finger, 2 while pinching with two.
       */
      int touchMode;
      PointF startPoint, midPoint;
      float startDistance;
      /**
       * Set on the first second-finger touch and never cleared. The single-finger pan inside pinch
       * mode therefore runs only before any pinch has happened.
       */
      float[] pointerCoords;
      int thumbOffset;
      float strokeRadius;
      private Bitmap thumbBitmap, sourceBitmap;
      private Matrix thumbMatrix;

      private Shader shader;
      /**
       * Inverse of imageMatrix, mapping screen points to bitmap pixels. It is recomputed only in
       * setBaseBitmap and when erase or restore is selected, so it reflects the zoom at that
       * moment.
       */
      Matrix inverseMatrix;
      /**
       * True while MagicClearTask runs; a touch-up in auto clear mode is ignored until it clears.
       */
      public boolean busy;
      float thumbScale;
      float touchX, touchY, drawX, drawY;
      Paint strokePaint, circlePaint;
      Path path;
      private float lastX, lastY;
      Bitmap baseBitmap;
      private int viewWidth, viewHeight;

      int autoRadius;
      int magicRadius;
      /**
       * magicBusy stops FloodFillTask runs from piling up during a drag. filling additionally
       * makes floodFill return at once if another fill is still in progress.
       */
      boolean magicBusy;
      boolean filling;
      int magicOffset;
      float lastAngle, lastSpacing;
      /**
       * Canvas bound to resultBitmap. The pending stroke path is drawn through it on each frame,
       * and the fill tasks and loadStep rebind it with setBitmap after swapping the bitmap.
       */
      Canvas canvas;
      final EraseLayerActivity activity;

      @SuppressLint("FloatMath")
      private float spacing(MotionEvent event) {
         try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            lastSpacing = (float) Math.sqrt(x * x + y * y);
            return (float) Math.sqrt(x * x + y * y);
         } catch (Exception e) {
            return lastSpacing;
         }
      }

      /**
       * Draws the working bitmap under the current zoom, then the tool overlay: a target circle at
       * the offset point and a small circle under the finger. Brush modes also draw the
       * in-progress path into resultBitmap itself, so the erase shows while the finger moves.
       */
      protected void onDraw(Canvas canvas) {
         super.onDraw(canvas);
         if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, this.imageMatrix, null);
            drawX = touchX;
            // Brush modes place the preview circle thumbOffset above the finger, the same point
            // onTouchEvent uses for the path.
            if (eraseButton.isActivated() || restoreButton.isActivated()) {
               drawY = touchY - thumbOffset;
               thumbScale = (strokeRadius * 2) / (thumbBitmap.getWidth() * 1.0f);
               Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
               paint.setStyle(Paint.Style.FILL);
               paint.setStrokeWidth(5.0f);
               paint.setColor(getResources().getColor(R.color.colorPrimary));
               thumbMatrix.setScale(thumbScale, thumbScale);
               thumbMatrix.postTranslate(drawX - strokeRadius, drawY - strokeRadius);
               canvas.drawCircle(drawX, drawY, strokeRadius, paint);
               // The finger marker radius scales with view width using integer division; 1080 / 40
               // gives 27 pixels.
               canvas.drawCircle(touchX, touchY, (float) (viewWidth / 40), circlePaint);
               // the pending stroke is drawn into the result bitmap, not onto the screen
               this.canvas.setMatrix(inverseMatrix);
               this.canvas.drawPath(path, strokePaint);
            } else if (magicClearButton.isActivated()) {
               // The ring is drawn at magicRadius screen pixels. FloodFillTask converts that
               // radius to bitmap pixels by dividing it by the zoom scale.
               drawY = touchY - magicOffset;
               Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
               paint.setStrokeWidth(4.0f);
               paint.setColor(getResources().getColor(R.color.colorPrimary));
               paint.setStyle(Paint.Style.STROKE);
               canvas.drawCircle(drawX, drawY, (float) magicRadius, paint);
               paint.setStyle(Paint.Style.FILL);
               canvas.drawCircle(drawX, drawY, 5.0f, paint);
               canvas.drawCircle(touchX, touchY, 25.0f, circlePaint);
            } else if (autoClearButton.isActivated()) {
               // Auto clear shows a ring of fixed size; its slider only moves the ring up from the
               // finger.
               drawY = touchY - autoRadius;
               Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
               paint.setStrokeWidth(4.0f);
               paint.setColor(getResources().getColor(R.color.colorPrimary));
               paint.setStyle(Paint.Style.STROKE);
               canvas.drawCircle(drawX, drawY, 80.0f, paint);
               paint.setStyle(Paint.Style.FILL);
               canvas.drawCircle(drawX, drawY, 5.0f, paint);
               canvas.drawCircle(touchX, touchY, 25.0f, circlePaint);
            }

         } else {
            // With no working bitmap, the stroke paint is reused to write a placeholder message.
            strokePaint.setTextSize(50);
            canvas.drawText("No image", viewWidth / 4, viewHeight / 2, strokePaint);
         }
      }

      /**
       * Fires when the view is first laid out in the page, and builds resultBitmap from the scaled
       * source at that point.
       */
      protected void onSizeChanged(int w, int h, int oldw, int oldh) {
         super.onSizeChanged(w, h, oldw, oldh);
         viewWidth = w;
         viewHeight = h;
         setBaseBitmap(sourceBitmap);
      }

      /**
       * Rebuilds the working state from bitmap: a fresh transparent resultBitmap the size of the
       * page, with bitmap centred in it. Centring offsets are negative when the bitmap is larger.
       * A page 1080 wide with a bitmap 1200 wide gives x = -60, cropping 60 pixels on each side.
       * It also clears both history lists.
       */
      private void setBaseBitmap(Bitmap bitmap) {
         baseBitmap = bitmap;
         resultBitmap = Bitmap.createBitmap(pageLayout.getWidth(), pageLayout.getHeight(), Bitmap.Config.ARGB_8888);
         this.canvas = new Canvas(resultBitmap);
         int x = (canvas.getWidth() - bitmap.getWidth()) / 2;
         int y = (canvas.getHeight() - bitmap.getHeight()) / 2;
         inverseMatrix = new Matrix();
         // Taken from the current zoom so that strokes drawn right after a reset map correctly.
         this.imageMatrix.invert(inverseMatrix);
         canvas.drawBitmap(bitmap, x, y, null);
         shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
         this.shader.setLocalMatrix(new Matrix(this.imageMatrix));
         activity.undoStack.clear();
         activity.redoStack.clear();
         // baseBitmap ends up as an immutable copy of the composed, centred page rather than the
         // argument. Restore mode therefore samples pixels at the same positions as resultBitmap.
         baseBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
         invalidate();
      }

      /**
       * Starts with identity zoom, a 25-pixel brush radius, a 140-pixel finger offset and a
       * clearing stroke paint, so brush strokes erase until restore switches the paint. touchX and
       * touchY give the preview a spot before the first touch.
       */
      public EraseView(EraseLayerActivity eraseLayerActivity, Context context, Bitmap bitmap) {
         super(context);
         this.activity = eraseLayerActivity;
         this.busy = false;
         this.imageMatrix = new Matrix();
         this.savedMatrix = new Matrix();
         this.touchMode = 0;
         this.startPoint = new PointF();
         this.midPoint = new PointF();
         this.startDistance = 1.0f;
         this.pointerCoords = null;
         this.thumbOffset = 140;
         this.strokeRadius = 25.0f;
         this.sourceBitmap = bitmap;
         this.thumbScale = 0.0f;
         this.touchX = 60.0f;
         this.touchY = 150.0f;
         this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         this.strokePaint.setStyle(Paint.Style.STROKE);
         this.strokePaint.setColor(context.getResources().getColor(R.color.black));
         this.strokePaint.setDither(true);
         this.strokePaint.setStrokeJoin(Paint.Join.ROUND);
         this.strokePaint.setStrokeWidth(this.strokeRadius * 2.0f);
         // CLEAR makes every pixel under the stroke fully transparent, whatever the paint colour.
         this.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
         this.circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
         this.circlePaint.setStyle(Paint.Style.FILL);
         this.circlePaint.setStrokeWidth(5.0f);
         this.circlePaint.setColor(context.getResources().getColor(R.color.c3));
         this.path = new Path();
         this.magicBusy = false;
         this.thumbBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.erase_thumb);
         this.thumbMatrix = new Matrix();
      }

      /**
       * Starts a new path at the offset point; lastX and lastY track the last accepted point for
       * smoothing.
       */
      private void startStroke(float x, float y) {
         this.path.reset();
         this.path.moveTo(x, y);
         this.lastX = x;
         this.lastY = y;
      }

      /**
       * Adds a point only after a move of at least 4 pixels on either axis, then curves through
       * the previous point to the midpoint. From last (10,10) to new (20,12) this adds a quadratic
       * with control point (10,10) ending at (15,11).
       */
      private void extendStroke(float newX, float newY) {
         float absDeltaX = Math.abs(newX - lastX);
         float absDeltaY = Math.abs(newY - lastY);
         if (absDeltaX >= 4.0f || absDeltaY >= 4.0f) {
            path.quadTo(lastX, lastY, (newX + lastX) / 2.0f, (newY + lastY) / 2.0f);
            lastX = newX;
            lastY = newY;
         }
      }

      /**
       * Closes the path at the last point, records one history entry and saves the page as that
       * entry's PNG. onDraw has already drawn the path into resultBitmap, so resetting it keeps
       * the edit.
       */
      private void finishStroke() {
         this.path.lineTo(lastX, lastY);
         Stroke stroke = new Stroke();
         // The key equals the entry's index, so the third edit gets key 2 and file IMG_2.png.
         stroke.setKey("" + undoStack.size());
         undoStack.add(stroke);
         saveStep(stroke.getKey());
         path.reset();


         undoButton.setEnabled(!undoStack.isEmpty());
         redoButton.setEnabled(!redoStack.isEmpty());
         undoButton.setColorFilter(getResources().getColor(!undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
         redoButton.setColorFilter(getResources().getColor(redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);

      }

      /**
       * Erase-mode paint: CLEAR transfer with no shader. The transparent colour has no effect
       * under CLEAR.
       */
      public void resetPaint() {
         setDirty(true);
         strokePaint.setColor(Color.TRANSPARENT);
         strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
         strokePaint.setShader(null);
      }

      /**
       * Pinch centre, the average of the first two pointers; (100,200) and (300,400) give
       * (200,300).
       */
      private void midPoint(PointF pointF, MotionEvent motionEvent) {
         pointF.set((motionEvent.getX(0) + motionEvent.getX(1)) / 2.0f, (motionEvent.getY(0) + motionEvent.getY(1)) / 2.0f);
      }

      /**
       * Angle in degrees of the line from pointer 1 to pointer 0. It comes from atan2, so it
       * ranges from -180 to 180. If reading a pointer throws, the last angle is returned.
       */
      private float rotation(MotionEvent motionEvent) {
         try {
            lastAngle = (float) Math.toDegrees(Math.atan2(motionEvent.getY(0) - motionEvent.getY(1), motionEvent.getX(0) - motionEvent.getX(1)));
            return (float) Math.toDegrees(Math.atan2(motionEvent.getY(0) - motionEvent.getY(1), motionEvent.getX(0) - motionEvent.getX(1)));
         } catch (Exception e) {
            return lastAngle;
         }
      }

      /**
       * With true, switches to the restore paint: a clamped shader of baseBitmap positioned by the
       * current image matrix, drawn with normal blending, so the path paints original pixels back.
       * White only supplies full opacity, because the shader supplies the colour.
       */
      public void setShaderMode(boolean set) {
         setDirty(true);
         if (set) {
            shader = new BitmapShader(baseBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            this.shader.setLocalMatrix(new Matrix(this.imageMatrix));
            strokePaint.setShader(shader);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setXfermode(null);
         }
      }

      /**
       * Rebuilds resultBitmap for the new top of the undo list. If entries remain, the PNG saved
       * for the top entry is loaded off the UI thread and becomes resultBitmap when it arrives,
       * with the canvas rebound to it; a missing file leaves the image as it is. If none remain,
       * the canvas is reset to identity and refilled from baseBitmap.
       */
      public void redrawFromStrokes() {
         if (getActivity().undoStack.size() > 0) {
            loadStep(undoStack.get(undoStack.size() - 1).getKey(), new BitmapCallback() {
               @Override
               public void onBitmapReady(final Bitmap operationBitmap) {
                  if (operationBitmap != null) {
                     EraseLayerActivity activity = getActivity();
                     activity.resultBitmap = operationBitmap;
                     canvas.setBitmap(activity.resultBitmap);

                     eraseView.invalidate();
                  }
               }
            });
         } else {
            // clear the operation bitmap
            this.canvas.setMatrix(new Matrix());
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            this.canvas.drawBitmap(baseBitmap, 0, 0, null);

            for (Stroke stroke : activity.undoStack) {
               // apply the matrix that the stroke originated from
               canvas.setMatrix(stroke.getMatrix());
               canvas.drawPath(stroke.getPath(), stroke.getPaint());
            }
         }
      }

      public void setDirty(boolean dirty) {
         this.invalidate();
      }

      /**
       * Moves the newest redo entry back onto the undo list and reloads its saved PNG, then
       * refreshes both buttons. With nothing to redo, only the buttons are refreshed.
       */
      public void redo() {
         if (!activity.redoStack.isEmpty()) {
            activity.undoStack.add(activity.redoStack.remove(activity.redoStack.size() - 1));
            redrawFromStrokes();
            this.invalidate();
         }
         undoButton.setEnabled(!undoStack.isEmpty());
         redoButton.setEnabled(!redoStack.isEmpty());
         undoButton.setColorFilter(getResources().getColor(!undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
         redoButton.setColorFilter(getResources().getColor(redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);
      }

      /**
       * Moves the top undo entry to the redo list and shows the entry now on top, or the base
       * image when the list becomes empty. The moved entry's file stays on disk, so redo can
       * reload it by the same key.
       */
      public void undo() {
         if (!activity.undoStack.isEmpty()) {
            activity.redoStack.add(activity.undoStack.remove(activity.undoStack.size() - 1));
            redrawFromStrokes();
            this.invalidate();
         }
         undoButton.setEnabled(!undoStack.isEmpty());
         redoButton.setEnabled(!redoStack.isEmpty());
         undoButton.setColorFilter(getResources().getColor(!undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
         redoButton.setColorFilter(getResources().getColor(redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);
      }

      /**
       * Snapshot of resultBitmap taken on touch-down in magic clear mode. Every FloodFillTask
       * during that drag matches colours against it, not against the partly cleared bitmap.
       */
      int[] pixels;

      /**
       * The edit point y is the finger position moved up by the active tool's offset, so the
       * finger does not cover the spot being edited. Action codes are MotionEvent's masked values:
       * 0 down, 1 up, 2 move, 5 second pointer down.
       */
      public boolean onTouchEvent(MotionEvent motionEvent) {
         touchX = motionEvent.getX();
         touchY = motionEvent.getY();
         float y;
         float x = touchX;
         if (magicClearButton.isActivated()) {
            y = touchY - magicOffset;
         } else if (autoClearButton.isActivated()) {
            y = touchY - autoRadius;
         } else {
            y = touchY - thumbOffset;
         }
         switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
               // Zoom down: remembers the matrix and the start point, so later moves apply a
               // translation relative to them.
               if (zoomButton.isActivated()) {
                  this.savedMatrix.set(this.imageMatrix);
                  this.startPoint.set(motionEvent.getX(), motionEvent.getY());
                  this.touchMode = 1;
               } else {
                  // a new edit discards the redo history
                  if (!activity.redoStack.isEmpty()) {
                     activity.redoStack.clear();
                  }
                  if (eraseButton.isActivated() || restoreButton.isActivated()) {
                     startStroke(x, y);
                  } else if (magicClearButton.isActivated()) {
                     int width = this.viewWidth;
                     int[] pixelBuffer = new int[(width * this.viewHeight)];
                     this.pixels = pixelBuffer;
                     // Reads the whole working image row by row, with viewWidth as the stride.
                     resultBitmap.getPixels(pixelBuffer, 0, width, 0, 0, width, this.viewHeight);
                  }
               }
               break;
            case MotionEvent.ACTION_UP:
               if (eraseButton.isActivated() || restoreButton.isActivated()) {
                  finishStroke();
               } else if (magicClearButton.isActivated()) {
                  // Lifting the finger ends a magic clear drag as one history entry, saving
                  // whatever resultBitmap holds at that moment.
                  Stroke createStroke = new Stroke();
                  createStroke.setKey("" + EraseLayerActivity.this.undoStack.size());
                  EraseLayerActivity.this.undoStack.add(createStroke);
                  saveStep(createStroke.getKey());

                  undoButton.setEnabled(!undoStack.isEmpty());
                  redoButton.setEnabled(!redoStack.isEmpty());
                  undoButton.setColorFilter(getResources().getColor(!undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
                  redoButton.setColorFilter(getResources().getColor(redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);
               } else if (autoClearButton.isActivated()) {
                  // Ignores a tap while the previous auto clear is still running.
                  if (busy) {
                     break;
                  }

                  float values[] = new float[9];
                  this.imageMatrix.getValues(values);

                  float translateX = values[Matrix.MTRANS_X];
                  float translateY = values[Matrix.MTRANS_Y];
                  float scaleX = values[Matrix.MSCALE_X];
                  float scaleY = values[Matrix.MSCALE_Y];

                  // Maps the target point into bitmap pixels: remove the pan, clamp to the scaled
                  // image, then divide by the scale. A touch at x 300 with translation 100 and
                  // scale 2 gives xPos 200 and bitmap column 100.
                  int xPos = (int) ((x - translateX));
                  int yPos = (int) ((y - translateY));

                  // ensure that x and y are within bounds, and perform the scale manually
                  int x2 = (int) Math.min(Math.max(xPos, 0f), viewWidth * scaleX);
                  int y2 = (int) Math.min(Math.max(yPos, 0f), viewHeight * scaleY);
                  xPos = (int) Math.min(x2 / scaleX, viewWidth - 1);
                  yPos = (int) Math.min(y2 / scaleY, viewHeight - 1);
                  // Clears the region matching the colour at that pixel. The task adds the history
                  // entry itself when it finishes.
                  new MagicClearTask().execute(xPos, yPos);
                  break;
               }
               break;
            case MotionEvent.ACTION_MOVE:
               if (zoomButton.isActivated()) {
                  // When one finger lifts during a pinch, the gesture restarts as a drag from the
                  // remaining finger so the image does not jump.
                  if (this.touchMode == 2 && motionEvent.getPointerCount() == 1) {
                     this.savedMatrix.set(this.imageMatrix);
                     this.startPoint.set(motionEvent.getX(), motionEvent.getY());
                     this.touchMode = 1;
                  }
                  if (this.touchMode == 2) {
                     float spacing = spacing(motionEvent);
                     // Scale is the current spacing over the spacing at pinch start, applied about
                     // the pinch midpoint; 100 at start and 150 now gives 1.5. Spacings of 10
                     // pixels or less are skipped.
                     if (spacing > 10.0f) {
                        this.imageMatrix.set(this.savedMatrix);
                        float f = spacing / this.startDistance;
                        this.imageMatrix.postScale(f, f, this.midPoint.x, this.midPoint.y);
                     }
                     if (this.pointerCoords == null) {
                        this.imageMatrix.set(this.savedMatrix);
                        this.imageMatrix.postTranslate(motionEvent.getX() - this.startPoint.x, motionEvent.getY() - this.startPoint.y);
                     }
                  } else {
                     // Drag: the translation is always measured from the saved matrix and start
                     // point rather than added per event.
                     this.imageMatrix.set(this.savedMatrix);
                     this.imageMatrix.postTranslate(motionEvent.getX() - this.startPoint.x, motionEvent.getY() - this.startPoint.y);
                  }
               } else {
                  if (eraseButton.isActivated() || restoreButton.isActivated()) {
                     extendStroke(x, y);
                  } else if (magicClearButton.isActivated()) {
                     // Skips move events while a fill is still running, so at most one
                     // FloodFillTask is in flight.
                     if (magicBusy) {
                        break;
                     }
                     float values[] = new float[9];
                     this.imageMatrix.getValues(values);

                     float translateX = values[Matrix.MTRANS_X];
                     float translateY = values[Matrix.MTRANS_Y];
                     float scaleX = values[Matrix.MSCALE_X];
                     float scaleY = values[Matrix.MSCALE_Y];

                     int xPos = (int) ((x - translateX));
                     int yPos = (int) ((y - translateY));

                     // ensure that x and y are within bounds, and perform the scale manually
                     int x2 = (int) Math.min(Math.max(xPos, 0f), viewWidth * scaleX);
                     int y2 = (int) Math.min(Math.max(yPos, 0f), viewHeight * scaleY);
                     xPos = (int) Math.min(x2 / scaleX, viewWidth - 1);
                     yPos = (int) Math.min(y2 / scaleY, viewHeight - 1);
                     // Each accepted move starts a new fill centred at the current point, so
                     // dragging sweeps cleared circles along the path.
                     new FloodFillTask().execute(xPos, yPos);
                  }
                  break;
               }
               break;
            case MotionEvent.ACTION_POINTER_DOWN:
               if (zoomButton.isActivated()) {
                  float spacing = spacing(motionEvent);
                  // Second finger down: records the start spacing for the scale ratio. Pinch mode
                  // starts only if the fingers are more than 10 pixels apart.
                  this.startDistance = spacing;
                  if (spacing > 10.0f) {
                     this.savedMatrix.set(this.imageMatrix);
                     midPoint(this.midPoint, motionEvent);
                     this.touchMode = 2;
                  }
                  this.pointerCoords = new float[]{motionEvent.getX(0), motionEvent.getX(1), motionEvent.getY(0), motionEvent.getY(1)};
                  rotation(motionEvent);
                  break;
               }
               break;
         }
         // Every event redraws so the preview follows the finger. Returning true keeps the rest of
         // the gesture coming to this view.
         invalidate();
         return true;
      }

      /**
       * Clears pixels inside a circle around the seed whose colour is close to the seed colour in
       * the touch-down snapshot. It works on a copy of resultBitmap made on the UI thread, and
       * that copy replaces resultBitmap when done.
       */
      private class FloodFillTask extends AsyncTask<Integer, Void, Bitmap> {
         int radius;
         int radiusSq;
         int redMinTolerance;
         int blueMinTolerance;
         int greenMinTolerance;
         int redMaxTolerance;
         int blueMaxTolerance;
         int greenMaxTolerance;
         Point seed;
         /**
          * Per-step fractions filled in by setColorRange. Tolerance 20 at step 3 gives 6; radius
          * 50 at step 3 gives 15, stored squared as 225.
          */
         public int[] toleranceSteps = new int[10];
         public int[] radiusSqSteps = new int[10];
         int redMin;
         int redMax;
         int greenMin;
         int greenMax;
         int blueMin;
         int blueMax;
         Bitmap fillBitmap;

         @Override
         protected Bitmap doInBackground(Integer[] points) {
            try {
               float values[] = new float[9];
               imageMatrix.getValues(values);

               float scaleX = values[Matrix.MSCALE_X];

               // Converts the screen radius to bitmap pixels using the horizontal scale, so 40 at
               // zoom 2 becomes 20. The colour tolerance is 20.
               floodFill(pixels, fillBitmap, new Point(points[0], points[1]), (int) (magicRadius / scaleX), 20);
               return fillBitmap;
            } catch (Exception e) {
            }
            // A failure still returns the unmodified copy, so onPostExecute always has a bitmap to
            // install.
            return fillBitmap;
         }

         /**
          * Sets each channel's accepted bounds to colour ± tolerance, clamped to 0..255, with red
          * and green kept at their packed bit positions so they compare directly with masked
          * pixels. The Tolerance fields record the room left after clamping. Red 10 with tolerance
          * 20 gives redMin 0 and redMinTolerance 10; red 250 gives redMaxTolerance 5.
          */
         void setColorRange(int color, int tolerance) {
            // red
            int channel = (color & 0x00ff0000) >> 16;
            redMin = channel - tolerance;
            if (redMin <= 0) {
               redMinTolerance = tolerance + redMin;
               redMin = 0;
            } else {
               redMinTolerance = tolerance;
               redMin = redMin << 16;
            }
            redMax = channel + tolerance;
            if (redMax > 255) {
               redMaxTolerance = tolerance - redMax + 255;
               redMax = 255;
               redMax = redMax << 16;
            } else {
               redMaxTolerance = tolerance;
               redMax = redMax << 16;
            }

            // green
            channel = (color & 0x0000ff00) >> 8;
            greenMin = channel - tolerance;
            if (greenMin < 0) {
               greenMinTolerance = tolerance + greenMin;
               greenMin = 0;
            } else {
               greenMinTolerance = tolerance;
               greenMin = greenMin << 8;
            }
            greenMax = channel + tolerance;
            if (greenMax > 255) {
               greenMaxTolerance = tolerance - greenMax + 255;
               greenMax = 255;
               greenMax = greenMax << 8;
            } else {
               greenMaxTolerance = tolerance;
               greenMax = greenMax << 8;
            }

            // blue
            channel = color & 0x000000ff;
            blueMin = channel - tolerance;
            if (blueMin < 0) {
               blueMinTolerance = tolerance + blueMin;
               blueMin = 0;
            } else {
               blueMinTolerance = tolerance;
            }
            blueMax = channel + tolerance;
            if (blueMax > 255) {
               blueMaxTolerance = tolerance - blueMax + 255;
               blueMax = 255;
            } else {
               blueMaxTolerance = tolerance;
            }

            for (int step = 1; step <= 10; step++) {
               toleranceSteps[step - 1] = (int) (((float) tolerance) / ((float) step));
               radiusSqSteps[step - 1] = (int) ((double) radius * 0.1d * (double) step);
               radiusSqSteps[step - 1] = radiusSqSteps[step - 1] * radiusSqSteps[step - 1];
            }
         }

         /**
          * Runs on the UI thread. It sets magicBusy before the work starts and copies
          * resultBitmap, so the background fill never writes to the bitmap being drawn.
          */
         protected void onPreExecute() {
            super.onPreExecute();
            magicBusy = true;
            Bitmap source = getActivity().resultBitmap;
            fillBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(fillBitmap).drawBitmap(source, 0.0f, 0.0f, null);
         }

         /**
          * Back on the UI thread: the filled copy becomes resultBitmap, the shared canvas is
          * rebound to it, and magicBusy clears so the next move can start another fill. No history
          * entry is added here; the touch-up handler adds one.
          */
         protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            EraseLayerActivity activity = getActivity();
            activity.resultBitmap = bitmap;
            canvas.setBitmap(activity.resultBitmap);
            eraseView.invalidate();
            magicBusy = false;


         }

         /**
          * Scanline fill from point. Matching reads sourcePixels and clearing writes a separate
          * outPixels array copied from bitmap, so cleared pixels do not change what matches. The
          * visited array queues each pixel once, and the results go back in one setPixels after
          * the queue empties. If anything throws, bitmap keeps its pixels.
          */
         void floodFill(int[] sourcePixels, Bitmap bitmap, Point point, int fillRadius, int tolerance) {
            if (filling) {
               return;
            }
            filling = true;
            try {
               // Bounds come from the snapshot colour at the seed, indexed with the view width as
               // the row stride.
               setColorRange(sourcePixels[(point.y * viewWidth) + point.x], tolerance);
               this.seed = new Point();
               this.radius = fillRadius;
               this.seed.x = point.x;
               this.seed.y = point.y;
               this.radiusSq = fillRadius * fillRadius;
               int width = bitmap.getWidth();
               int height = bitmap.getHeight();
               boolean[] visited = new boolean[(width * height)];
               int length = visited.length;
               for (int i = 0; i < length; i++) {
                  visited[i] = false;
               }
               visited[(point.y * width) + point.x] = true;
               int[] outPixels = new int[(width * height)];
               bitmap.getPixels(outPixels, 0, width, 0, 0, width, height);
               Queue<Point> queue = new LinkedList<>();
               Point current = point;
               while (true) {
                  // scan left to the start of the matching run, then fill it to the right
                  int x = current.x;
                  // Walks left while the neighbour matches, so x ends at the first matching column
                  // of this run.
                  for (; x > 0 && matchesColor(sourcePixels[(current.y * width) + x - 1], x - 1, current.y); x--) {
                  }

                  int rowOffset = width * current.y;
                  for (; x < width && matchesColor(sourcePixels[rowOffset + x], x, current.y); x++) {
                     // Zero is a fully transparent pixel.
                     outPixels[x + rowOffset] = 0;
                     // For each cleared pixel, the matching unvisited pixels directly above and
                     // below are queued. Marking them visited when they are queued keeps any pixel
                     // from entering the queue twice.
                     int neighborRow = (current.y - 1) * width;
                     if (current.y > 0 && matchesColor(sourcePixels[neighborRow + x], x, current.y - 1) && !visited[x + neighborRow]) {
                        visited[x + neighborRow] = true;
                        queue.add(new Point(x, current.y - 1));
                     }
                     neighborRow = (current.y + 1) * width;
                     if (current.y < height - 1 && matchesColor(sourcePixels[neighborRow + x], x, current.y + 1) && !visited[x + neighborRow]) {
                        visited[x + neighborRow] = true;
                        queue.add(new Point(x, current.y + 1));
                     }
                  }
                  current = queue.poll();
                  if (current == null) {
                     bitmap.setPixels(outPixels, 0, width, 0, 0, width, height);
                     break;
                  }
               }
            } catch (Exception e) {
            }
            filling = false;
         }

         /**
          * Rejects pixels outside the fill circle, then compares each masked channel with bounds
          * that tighten toward the edge. factor is the larger of |dx| and |dy| divided by the
          * radius: 0 at the seed, 1 at the edge. The lower bound rises and the upper bound falls
          * by factor times the room recorded in setColorRange, so the full tolerance applies only
          * near the seed.
          */
         boolean matchesColor(int color, int x, int y) {
            int dx = x - seed.x;
            int dy = y - seed.y;
            if ((dx * dx) + (dy * dy) > radiusSq) {
               return false;
            }
            int red = color & 0x00ff0000;
            int green = color & 0x0000ff00;
            int blue = color & 0x000000ff;
            int adx = Math.abs(dx);
            int ady = Math.abs(dy);
            float factor = ((float) (adx > ady ? adx : ady)) / ((float) radius);
            int minRed = (int) (redMinTolerance * factor) << 16;
            int minGreen = (int) (greenMinTolerance * factor) << 8;
            int minBlue = (int) (blueMinTolerance * factor);
            int maxRed = (int) (redMaxTolerance * factor) << 16;
            int maxGreen = (int) (greenMaxTolerance * factor) << 8;
            int maxBlue = (int) (factor * blueMaxTolerance);
            if (red >= redMin + minRed && red <= redMax - maxRed) {
               if (green >= greenMin + minGreen && green <= greenMax - maxGreen) {
                  return blue >= blueMin + minBlue && blue <= blueMax - maxBlue;
               }
            }
            return false;
         }
      }

      /**
       * Clears the connected area whose colour lies within 20 of the tapped pixel, with a blocking
       * progress dialog shown meanwhile. On completion it installs the result and records and
       * saves a history entry.
       */
      private class MagicClearTask extends AsyncTask<Integer, Void, Bitmap> {
         Bitmap workBitmap;
         ProgressDialog progressDialog;
         int redMin;
         int redMax;
         int greenMin;
         int greenMax;
         int blueMin;
         int blueMax;
         Point seed;
         int radiusSq;

         /**
          * Every matched pixel becomes fully transparent; the distance arguments do not change the
          * result.
          */
         int clearAlpha(int pixel, int distanceSq, int radiusSq) {
            return Color.TRANSPARENT;
         }

         /**
          * Returns the squared distance from the seed when all three masked channels are inside
          * the bounds, and -1 otherwise. Callers test only for a non-negative result.
          */
         int colorDistance(int pixel, int x, int y) {
            int dx = x - seed.x;
            int dy = y - seed.y;
            int dSq = (dx * dx) + (dy * dy);
            int red = pixel & 0x00ff0000;
            int green = pixel & 0x0000ff00;
            int blue = pixel & 0x000000ff;
            if (red >= redMin && red <= redMax) {
               if (green >= greenMin && green <= greenMax) {
                  if (blue >= blueMin && blue <= blueMax) {
                     return dSq;
                  }
               }
            }
            return -1;
         }

         @Override
         protected Bitmap doInBackground(Integer[] points) {
            // A transparent seed leaves nothing to clear, and the untouched copy is returned.
            int color = workBitmap.getPixel(points[0], points[1]);
            if (color != Color.TRANSPARENT) {
               try {
                  fillRegion(workBitmap, new Point(points[0], points[1]), color, 50, 20);
                  return workBitmap;
               } catch (Exception e) {

               }
            }
            return workBitmap;
         }

         /**
          * Same ± tolerance bounds as the flood fill version, clamped to 0..255, with red and
          * green kept at their packed bit positions. Blue sits in the low byte and needs no shift.
          * Red 100 with tolerance 20 accepts 80..120, shifted left 16.
          */
         void setColorRange(int color, int tolerance) {
            // red
            int channel = (color & 0x00ff0000) >> 16;
            redMin = channel - tolerance;
            if (redMin < 0) {
               redMin = 0;
            } else {
               redMin = redMin << 16;
            }
            redMax = channel + tolerance;
            if (redMax > 255) {
               redMax = 255;
               redMax = redMax << 16;
            } else {
               redMax = redMax << 16;
            }

            // green
            channel = (color & 0x0000ff00) >> 8;
            greenMin = channel - tolerance;
            if (greenMin < 0) {
               greenMin = 0;
            } else {
               greenMin = greenMin << 8;
            }
            greenMax = channel + tolerance;
            if (greenMax > 255) {
               greenMax = 255;
               greenMax = greenMax << 8;
            } else {
               greenMax = greenMax << 8;
            }

            // blue
            channel = color & 0x000000ff;
            blueMin = channel - tolerance;
            if (blueMin < 0) {
               blueMin = 0;
            }
            blueMax = channel + tolerance;
            if (blueMax > 255) {
               blueMax = 255;
            }
         }

         /**
          * Blocks further taps with busy and a non-cancelable dialog, then copies resultBitmap on
          * the UI thread for the background pass.
          */
         protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Please wait");
            progressDialog.show();
            Bitmap source = resultBitmap;
            workBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(workBitmap).drawBitmap(source, 0.0f, 0.0f, null);
         }

         /**
          * Installs the result and rebinds the canvas before saving, so the PNG written for the
          * new entry holds the cleared image.
          */
         protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            EraseLayerActivity activity = getActivity();
            activity.resultBitmap = bitmap;
            canvas.setBitmap(activity.resultBitmap);
            progressDialog.dismiss();
            busy = false;

            getActivity().eraseView.invalidate();
            Stroke createStroke = new Stroke();
            // Keyed by list size, the same scheme finishStroke uses.
            createStroke.setKey("" + undoStack.size());
            undoStack.add(createStroke);

            undoButton.setEnabled(!undoStack.isEmpty());
            redoButton.setEnabled(!redoStack.isEmpty());
            getActivity().undoButton.setColorFilter(getResources().getColor(!getActivity().undoStack.isEmpty() ? R.color.white : R.color.c4), PorterDuff.Mode.SRC_IN);
            getActivity().redoButton.setColorFilter(getResources().getColor(getActivity().redoStack.isEmpty() ? R.color.c4 : R.color.white), PorterDuff.Mode.SRC_IN);

            saveStep(createStroke.getKey());
         }

         /**
          * Scanline fill that reads and writes the same pixels array, copied from bitmap. The
          * cleared pixels go back in one setPixels once the queue is empty. On an exception the
          * stack trace is printed and bitmap keeps its pixels.
          */
         void fillRegion(Bitmap bitmap, Point point, int targetColor, int radius, int tolerance) {
            try {
               setColorRange(targetColor, tolerance);
               seed = new Point();
               seed.x = point.x;
               seed.y = point.y;
               radiusSq = radius * radius;
               int width = bitmap.getWidth();
               int height = bitmap.getHeight();
               boolean[] visited = new boolean[(width * height)];
               int length = visited.length;
               for (int i = 0; i < length; i++) {
                  visited[i] = false;
               }
               visited[(point.y * width) + point.x] = true;
               int[] pixels = new int[(width * height)];
               bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
               Queue<Point> queue = new LinkedList<>();
               Point current = point;
               while (true) {
                  // scan left to the start of the matching run, then clear it to the right
                  int x = current.x;
                  for (; x > 0 && colorDistance(pixels[(current.y * width) + x - 1], x - 1, current.y) >= 0; x--) {
                  }

                  int rowOffset = current.y * width;
                  int distance = colorDistance(pixels[rowOffset + x], x, current.y);
                  // distance holds the match result for column x and is recomputed after each step
                  // right. The loop ends at the first non-matching pixel or at the end of the row.
                  while (x < width && distance >= 0) {
                     int index = rowOffset + x;
                     pixels[index] = clearAlpha(pixels[index], distance, radiusSq);

                     int neighborRow = (current.y - 1) * width;
                     if (current.y > 0) {
                        if (colorDistance(pixels[neighborRow + x], x, current.y - 1) >= 0 && !visited[x + neighborRow]) {
                           visited[x + neighborRow] = true;
                           queue.add(new Point(x, current.y - 1));
                        }
                     }
                     neighborRow = (current.y + 1) * width;
                     if (current.y < height - 1) {
                        if (colorDistance(pixels[neighborRow + x], x, current.y + 1) >= 0 && !visited[x + neighborRow]) {
                           visited[x + neighborRow] = true;
                           queue.add(new Point(x, current.y + 1));
                        }
                     }

                     if (++x < width) {
                        distance = colorDistance(pixels[rowOffset + x], x, current.y);
                     }
                  }

                  current = queue.poll();
                  if (current == null) {
                     bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                     break;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      /**
       * On a new thread, writes a copy of resultBitmap, taken here on the UI thread, as a lossless
       * PNG named IMG_<key>.png in the step folder under the app's files dir. An existing file for
       * that key is deleted first, so a key reused after undo replaces the older image. Failures
       * are dropped silently.
       */
      public void saveStep(String key) {
         Bitmap stepBitmap = resultBitmap.copy(Bitmap.Config.ARGB_8888, false);
         new Thread(() -> {
            File stepFile = new File(getActivity().getFilesDir(), "step");
            if (!stepFile.exists())
               stepFile.mkdir();

            stepFile = new File(stepFile, "IMG_" + key + ".png");
            if (stepFile.exists()) {
               stepFile.delete();
            }
            FileOutputStream fileOutputStream;
            try {
               stepFile.createNewFile();
               fileOutputStream = new FileOutputStream(stepFile);
               stepBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

               fileOutputStream.flush();
               fileOutputStream.close();
            } catch (Exception e) {
            }
         }).start();

      }

      /**
       * On a new thread, decodes the PNG saved for key as a mutable bitmap, which Canvas.setBitmap
       * in the callbacks requires, and delivers it on the UI thread. A missing file, a failed open
       * or a failed decode delivers null.
       */
      public void loadStep(String key, BitmapCallback callback) {
         new Thread(() -> {
            String fileName = "IMG_" + key + ".png";
            File stepFile = new File(getActivity().getFilesDir(), "step" + "/" + fileName);
            if (stepFile.exists()) {
               Bitmap bitmap = null;
               BitmapFactory.Options options = new BitmapFactory.Options();
               options.inMutable = true;
               FileInputStream fileInputStream;
               try {
                  fileInputStream = new FileInputStream(stepFile);
                  bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
                  fileInputStream.close();
                  Bitmap finalBitmap = bitmap;
                  runOnUiThread(() -> {
                     callback.onBitmapReady(finalBitmap);
                  });
               } catch (IOException e) {
                  runOnUiThread(() -> callback.onBitmapReady(null));
                  e.printStackTrace();
               }
            } else {
               runOnUiThread(() -> callback.onBitmapReady(null));
            }
         }).start();
      }

      final EraseLayerActivity getActivity() {
         return EraseLayerActivity.this;
      }
   }

   /**
    * Receives a bitmap from loadStep on the UI thread; null means no saved step could be read.
    */
   public interface BitmapCallback {
      void onBitmapReady(Bitmap bitmap);
   }
}
