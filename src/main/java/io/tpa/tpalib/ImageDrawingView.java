/*
 * Image view for freehand drawing over a bitmap. setImageBitmap keeps the given mutable bitmap as
 * the drawing target and an unchanging copy as the background. Touch events build currentPath from
 * smoothed curves, and touchUp paints it into the target bitmap and, if the finger moved, keeps it
 * in strokes with its color. onDraw repaints the background, every kept stroke, the path in
 * progress and a cursor circle, while undo and clear edit the kept strokes.
 */
package io.tpa.tpalib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import res.Dimens;

class ImageDrawingView extends ImageView {

    public ImageDrawingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private Bitmap originalBitmap;
    private Bitmap bitmap;

    private Paint strokePaint;
    private float lastX, lastY;

    private Paint cursorPaint;

    private Paint bitmapPaint;

    private Canvas canvas;
    private Path currentPath;
    private Path circlePath;
    private boolean hasMoved = false;

    /**
     * Holds strokes in drawing order, so undo removes from the end.
     */
    private List<Stroke> strokes = new ArrayList<>();

    /**
     * A stroke drawn on the screen
     */
    private class Stroke {
        Stroke(final Path path, final int color){
            this.path = path;
            this.color = color;
        }
        Path path;
        public int color;
    }

    private void init(final Context context) {
        currentPath = new Path();

        float targetRadius = context.getResources().getDimension(Dimens.circle_size);
        float strokeWidth = context.getResources().getDimension(Dimens.stroke_width);

        cursorPaint = new Paint();
        circlePath = new Path();

        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(0xFF0000FF);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeWidth(targetRadius);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(0xFF00FF00);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    private void touchMove(final float x, final float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves smaller than 4 pixels on both axes are dropped, so the path and the last point
        // stay put until the finger has gone far enough.
        if (dx >= 4 || dy >= 4) {
            hasMoved = true;
            // Curves through the old point to the midpoint of the old and new points, which
            // smooths the line: going from (10,10) to (20,10), the curve ends at (15,10).
            currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
            circlePath.reset();
            // The cursor circle, radius 30, follows the last accepted point and is cleared on
            // touch up.
            circlePath.addCircle(lastX, lastY, 30, Path.Direction.CW);
        }
    }

    private void touchDown(final float x, final float y) {
        hasMoved = false;
        currentPath.reset();
        currentPath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchUp() {
        // Finishes the path at the last accepted point before it is painted into the target
        // bitmap.
        currentPath.lineTo(lastX, lastY);
        circlePath.reset();

        if (canvas != null) {
            canvas.drawPath(currentPath, strokePaint);
        }

        if (hasMoved) {
            strokes.add(new Stroke(currentPath, getStrokeColor()));
            // A kept stroke holds on to its Path object, so a fresh one is needed before touchDown
            // resets currentPath. A tap without movement reuses the old path and is not kept in
            // strokes.
            currentPath = new Path();
        }
    }

    /**
     * Removes all strokes from the drawing
     */
    public void clear() {
        strokes.clear();
        invalidate();
    }

    /**
     * @return Currently selected stroke color
     */
    public int getStrokeColor() {
        return strokePaint.getColor();
    }

    /**
     * @return Returns the Bitmap with the original image and all strokes added
     */
    public Bitmap getBitmap() {
        // Draws the whole view into the canvas backed by bitmap, so the returned bitmap holds the
        // background and the strokes. setImageBitmap must have run first.
        draw(canvas);
        return bitmap;
    }

    /**
     * Sets the stroke color to be used in any new strokes
     * @param color The color
     */
    public void setStrokeColor(final int color) {
        strokePaint.setColor(color);
    }

    /**
     * Removes the last stroke from the list of strokes
     */
    public void undo(){
        if (strokes.size() > 0){
            strokes.remove(strokes.size()-1);
            invalidate();
        }
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (originalBitmap != null) {
            canvas.drawBitmap(originalBitmap, 0, 0, bitmapPaint);
        }

        // strokePaint is shared, so each kept stroke borrows it with its own color, and the
        // selected color is restored for the path in progress.
        final int color = strokePaint.getColor();
        for (final Stroke element : strokes) {
            strokePaint.setColor(element.color);
            canvas.drawPath(element.path, strokePaint);
        }
        strokePaint.setColor(color);

        canvas.drawPath(currentPath, strokePaint);
        canvas.drawPath(circlePath, cursorPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                invalidate();
                break;
        }
        // Returning true for every event keeps the MOVE and UP events of the gesture coming to
        // this view.
        return true;
    }

    /**
     * Sets the image bitmap to be used as the screen shot source
     * @param bmp The bitmap to use
     */
    @Override
    public void setImageBitmap(final Bitmap bmp) {
        if (bmp == null) {
            return;
        }
        // The canvas draws straight into bmp, which therefore must be mutable; FeedbackActivity
        // passes a mutable copy.
        if (!bmp.isMutable()) {
            throw new RuntimeException("Bitmap must be mutable");
        }
        super.setImageBitmap(bmp);

        canvas = new Canvas(bmp);
        bitmap = bmp;
        originalBitmap = bmp.copy(Bitmap.Config.ARGB_8888, false);
    }
}
