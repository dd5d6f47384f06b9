/*
 * Displays a scaled-down copy of a bitmap, stretched over the view with FIT_XY, at half opacity.
 * setBitmapToBlur shows it, and hideBlur hides the view and drops the image.
 */
package com.obronex.shared.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows a blurred, faded copy of a picture behind an overlay. The copy is scaled down, so that
 * stretching it back over the view blurs it.
 */
public class BlurImageView extends ImageView {

    private static final int SCALE_DOWN = 8;

    public BlurImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    /**
     * Keeps its own copy, so the caller may recycle the bitmap straight after.
     */
    public void setBitmapToBlur(Bitmap bitmap) {
        // Integer division by 8 with a floor of 1: a 1080x1920 source becomes 135x240, and a 5x5
        // source becomes 1x1.
        Bitmap small = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, bitmap.getWidth() / SCALE_DOWN),
                Math.max(1, bitmap.getHeight() / SCALE_DOWN), true);
        setImageBitmap(small);
        // An alpha of 128 out of 255 is about half opacity.
        setImageAlpha(128);
        setVisibility(VISIBLE);
    }

    public void hideBlur() {
        setVisibility(INVISIBLE);
        // Clearing the drawable releases the view's reference to the scaled copy.
        setImageDrawable(null);
    }
}
