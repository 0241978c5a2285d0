package com.galderia.mahadevmahakalwallpaper.crop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Shows a bitmap fit-centre under a crop frame that the user drags (inside) or resizes (near an
 * edge or corner). With a fixed aspect ratio the frame keeps width : height = ratioX : ratioY.
 */
public class CropLayer extends AppCompatImageView {

    private Bitmap bitmap;
    private float ratioX = 1f, ratioY = 1f;
    private boolean fixedRatio;

    /** Frame and the displayed image, in view coordinates. */
    private final RectF frame = new RectF();
    private final RectF image = new RectF();
    private final RectF startFrame = new RectF();
    private float downX, downY;
    private boolean moving, dragLeft, dragTop, dragRight, dragBottom;

    private final float handle;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();

    public CropLayer(Context context) {
        this(context, null);
    }

    public CropLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        handle = 24f * getResources().getDisplayMetrics().density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
        resetFrame();
    }

    public void setAspectRatio(float x, float y) {
        ratioX = x;
        ratioY = y;
        resetFrame();
    }

    public void setFixedAspectRatio(boolean fixed) {
        fixedRatio = fixed;
        resetFrame();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            resetFrame();
        }
    }

    /**
     * The largest frame of the ratio inside the displayed image, centred (the whole image when
     * the ratio is free).
     */
    private void resetFrame() {
        if (getDrawable() == null) return;
        image.set(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getImageMatrix().mapRect(image);
        frame.set(image);
        if (fixedRatio) {
            float ratio = ratioX / ratioY;
            float w = Math.min(image.width(), image.height() * ratio);
            float h = w / ratio;
            frame.set(image.centerX() - w / 2, image.centerY() - h / 2, image.centerX() + w / 2, image.centerY() + h / 2);
        }
        invalidate();
    }

    /**
     * The bitmap pixels under the frame: the frame is mapped back through the image matrix, then
     * from drawable to bitmap units.
     */
    public Bitmap getCroppedImage() {
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        RectF r = new RectF(frame);
        inverse.mapRect(r);
        float sx = (float) bitmap.getWidth() / getDrawable().getIntrinsicWidth();
        float sy = (float) bitmap.getHeight() / getDrawable().getIntrinsicHeight();
        int left = Math.max(0, Math.round(r.left * sx));
        int top = Math.max(0, Math.round(r.top * sy));
        int right = Math.min(bitmap.getWidth(), Math.round(r.right * sx));
        int bottom = Math.min(bitmap.getHeight(), Math.round(r.bottom * sy));
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, w, h, dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                startFrame.set(frame);
                boolean inY = y > frame.top - handle && y < frame.bottom + handle;
                boolean inX = x > frame.left - handle && x < frame.right + handle;
                dragLeft = inY && Math.abs(x - frame.left) < handle;
                dragRight = inY && !dragLeft && Math.abs(x - frame.right) < handle;
                dragTop = inX && Math.abs(y - frame.top) < handle;
                dragBottom = inX && !dragTop && Math.abs(y - frame.bottom) < handle;
                moving = !(dragLeft || dragRight || dragTop || dragBottom) && frame.contains(x, y);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (moving) {
                    move(x - downX, y - downY);
                } else if (fixedRatio) {
                    resizeFixed(x - downX, y - downY);
                } else {
                    resizeFree(x - downX, y - downY);
                }
                invalidate();
                return true;
        }
        return true;
    }

    private void move(float dx, float dy) {
        dx = Math.max(image.left - startFrame.left, Math.min(image.right - startFrame.right, dx));
        dy = Math.max(image.top - startFrame.top, Math.min(image.bottom - startFrame.bottom, dy));
        frame.set(startFrame);
        frame.offset(dx, dy);
    }

    private void resizeFree(float dx, float dy) {
        float min = 2 * handle;
        frame.set(startFrame);
        if (dragLeft) frame.left = Math.max(image.left, Math.min(frame.right - min, frame.left + dx));
        if (dragRight) frame.right = Math.min(image.right, Math.max(frame.left + min, frame.right + dx));
        if (dragTop) frame.top = Math.max(image.top, Math.min(frame.bottom - min, frame.top + dy));
        if (dragBottom) frame.bottom = Math.min(image.bottom, Math.max(frame.top + min, frame.bottom + dy));
    }

    /**
     * The dragged edges set the size (the larger of the two at a corner), the opposite edges stay
     * put, and an axis with no dragged edge stays centred; the size is kept inside the image.
     */
    private void resizeFixed(float dx, float dy) {
        float ratio = ratioX / ratioY;
        float cx = startFrame.centerX(), cy = startFrame.centerY();
        float fromX = startFrame.width() + (dragLeft ? -dx : dragRight ? dx : 0);
        float fromY = (startFrame.height() + (dragTop ? -dy : dragBottom ? dy : 0)) * ratio;
        float w = (dragLeft || dragRight) && (dragTop || dragBottom) ? Math.max(fromX, fromY)
                : (dragLeft || dragRight) ? fromX : fromY;
        float maxW = dragLeft ? startFrame.right - image.left
                : dragRight ? image.right - startFrame.left : 2 * Math.min(cx - image.left, image.right - cx);
        float maxH = dragTop ? startFrame.bottom - image.top
                : dragBottom ? image.bottom - startFrame.top : 2 * Math.min(cy - image.top, image.bottom - cy);
        w = Math.min(Math.max(w, 2 * handle), Math.min(maxW, maxH * ratio));
        float h = w / ratio;
        float left = dragLeft ? startFrame.right - w : dragRight ? startFrame.left : cx - w / 2;
        float top = dragTop ? startFrame.bottom - h : dragBottom ? startFrame.top : cy - h / 2;
        frame.set(left, top, left + w, top + h);
    }
}
