/*
 * Image button that draws an icon with part of it tinted in a chosen color. The constructor
 * decodes the icon and its mask and allocates tintedBitmap at the icon's size. setTintColor
 * redraws tintedBitmap as the icon cut down to the mask and sets a multiply filter with the color.
 * draw then paints the plain icon centered, with the tinted copy on top.
 */
package io.tpa.tpalib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageButton;

import res.Drawables;

public class ImageButtonSelectColor extends ImageButton {

    private Paint paintDraw;
    private Bitmap iconBitmap;
    private Bitmap maskBitmap;
    private Bitmap tintedBitmap;

    public ImageButtonSelectColor(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageButtonSelectColor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        iconBitmap = BitmapFactory.decodeResource(getResources(), Drawables.ic_themes);
        maskBitmap = BitmapFactory.decodeResource(getResources(), Drawables.ic_themes_mask);

        tintedBitmap = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        paintDraw = new Paint();
    }

    public void setTintColor(int color) {

        // Sets red, green and blue to 255 and alpha to R+G+B-A, clamped. An opaque white mask
        // pixel gives 765-255, clamped to 255, and an opaque black one gives -255, clamped to 0,
        // so the white parts of the mask keep the icon.
        final ColorMatrix whiteTransparentMatrix = new ColorMatrix(new float[]
                {
                        0, 0, 0, 0, 255,
                        0, 0, 0, 0, 255,
                        0, 0, 0, 0, 255,
                        1, 1, 1, -1, 0
                });

        final ColorMatrixColorFilter whiteTransparentFilter = new ColorMatrixColorFilter(whiteTransparentMatrix);

        final Paint cropCursorPaint = new Paint();
        cropCursorPaint.setColorFilter(whiteTransparentFilter);
        // DST_IN keeps the icon already on the canvas only where the filtered mask has alpha.
        cropCursorPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        final Canvas canvasTint = new Canvas(tintedBitmap);
        canvasTint.drawBitmap(iconBitmap, 0, 0, null);
        canvasTint.drawBitmap(maskBitmap, 0, 0, cropCursorPaint);

        paintDraw.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);

        // Shifting right by one halves the spare space to center the icon: a 96-pixel-wide button
        // and a 48-pixel icon give drawX 24.
        int drawX = (getWidth() - iconBitmap.getWidth()) >> 1;
        int drawY = (getHeight() - iconBitmap.getHeight()) >> 1;

        canvas.save();
        canvas.drawBitmap(iconBitmap, drawX, drawY, null);
        canvas.drawBitmap(tintedBitmap, drawX, drawY, paintDraw);
        canvas.restore();
    }
}
