package com.galderia.mahadevmahakalwallpaper.freehand;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Records the outline the finger traces over the main layout as a closed path in CropState.paths,
 * with its bounds in CropState.left/top/right/bottom; a new touch starts a new outline. While the
 * finger is down, the zoom view shows the area around it magnified twice.
 */
public class FreeHandView extends View {

    /**
     * Paint of the traced line; the crop step sets its colour to 0 so the line is not captured.
     */
    public static Paint brushPaint = new Paint();

    private static final int ZOOM_SIZE = 200;

    private Path path = new Path();
    private ImageView imageView, zoom;
    private RelativeLayout main;

    /**
     * width and height are the layout size of the view, e.g. -1, -1 to fill the parent.
     */
    public FreeHandView(Context context, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // A fresh view brings the brush back after a crop made it transparent.
        brushPaint.setAntiAlias(true);
        brushPaint.setColor(Color.WHITE);
        brushPaint.setStyle(Paint.Style.STROKE);
        brushPaint.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    public void setImageView(ImageView imageView) {
        this.imageView = imageView;
    }

    public void setZoom(ImageView zoom) {
        this.zoom = zoom;
    }

    public void setMain(RelativeLayout main) {
        this.main = main;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, brushPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(x, y);
                CropState.paths.clear();
                CropState.paths.add(new Pair<>(path, brushPaint));
                CropState.left = CropState.right = (int) x;
                CropState.top = CropState.bottom = (int) y;
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                CropState.left = Math.min(CropState.left, (int) x);
                CropState.top = Math.min(CropState.top, (int) y);
                CropState.right = Math.max(CropState.right, (int) Math.ceil(x));
                CropState.bottom = Math.max(CropState.bottom, (int) Math.ceil(y));
                break;
            case MotionEvent.ACTION_UP:
                path.close();
                zoom.setVisibility(INVISIBLE);
                invalidate();
                return true;
        }
        invalidate();
        showZoom(x, y);
        return true;
    }

    /**
     * Draws the ZOOM_SIZE / 2 square around (x, y), scaled twice, into the zoom view: the image
     * view and then the main layout over it, each placed where it sits on screen.
     */
    private void showZoom(float x, float y) {
        Bitmap bitmap = Bitmap.createBitmap(ZOOM_SIZE, ZOOM_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.scale(2f, 2f);
        canvas.translate(ZOOM_SIZE / 4f - x, ZOOM_SIZE / 4f - y);
        int[] self = new int[2], other = new int[2];
        getLocationInWindow(self);
        for (View view : new View[]{imageView, main}) {
            if (view.getVisibility() != VISIBLE) continue;
            view.getLocationInWindow(other);
            canvas.save();
            canvas.translate(other[0] - self[0], other[1] - self[1]);
            view.draw(canvas);
            canvas.restore();
        }
        zoom.setImageBitmap(bitmap);
        zoom.setVisibility(VISIBLE);
    }
}
