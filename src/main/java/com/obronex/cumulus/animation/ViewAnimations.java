/*
 * Static helpers that fade views in or out using animation resources, and that crop a bitmap from
 * an activity's window. Fade-in sets the view VISIBLE before starting the animation. Fade-out
 * starts the animation first and sets the view INVISIBLE only when a listener sees it end.
 * Screenshot capture renders the decor view into its drawing cache, crops a rectangle shifted down
 * by the status bar height, and then releases the cache.
 */
package com.obronex.cumulus.animation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.obronex.devi.smartapp.R;

public class ViewAnimations {
    public static void fadeInIfHidden(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            // Skipping views that are already visible avoids restarting the fade on a view that is
            // already shown.
            fadeInWith(v, R.anim.fadein_250_delay_0);
        }
    }

    public static Animation fadeIn(View v) {
        return fadeInWith(v, R.anim.fadein_250_delay_0);
    }

    /**
     * Loads the animation resource in the view's context and returns it so callers can attach
     * listeners. The view becomes VISIBLE at once, and the animation controls how it appears.
     */
    public static Animation fadeInWith(View v, int animation) {
        Animation anim = AnimationUtils.loadAnimation(v.getContext(), animation);

        // Set new state
        v.setVisibility(View.VISIBLE);
        v.startAnimation(anim);
        return anim;
    }

    public static Animation fadeOut(final View v) {
        return fadeOutWith(v, R.anim.fadeout_250_delay_0);
    }

    public static void fadeOutIfVisible(View v) {
        if (v.getVisibility() == View.VISIBLE) {
            fadeOutWith(v, R.anim.fadeout_250_delay_0);
        }
    }

    public static Animation fadeOutWith(final View v, int animation) {
        Animation anim;
        // A view that is not visible plays the delay resource instead of the fade, so callers
        // still get an animation whose end sets the view INVISIBLE.
        if (v.getVisibility() == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(v.getContext(), animation);
        } else {
            anim = AnimationUtils.loadAnimation(v.getContext(), R.anim.delay_250);
        }
        v.startAnimation(anim);
        // INVISIBLE rather than GONE keeps the view's layout space, so surrounding views do not
        // shift when the fade ends.
        anim.setAnimationListener(new AnimationEndAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(View.INVISIBLE);
            }
        });
        return anim;
    }

    /**
     * Captures the window content; a null bounds view captures the whole screen below the status bar.
     */
    public static Bitmap captureScreenshot(Activity srcActivity, View bounds) {
        View contentView = srcActivity.getWindow().getDecorView();
        contentView.setDrawingCacheEnabled(true);
        contentView.buildDrawingCache();
        Bitmap decorViewBitmap = contentView.getDrawingCache();

        // Get the status bar height
        Rect outRect = new Rect();
        srcActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
        // The top of the visible display frame is the height the status bar takes; the crop below
        // shifts its y by this amount.
        int statusHeight = outRect.top;

        int x = 0;
        int y = 0;
        int w;
        int h;
        if (bounds == null) {
            DisplayMetrics metrics = srcActivity.getResources().getDisplayMetrics();
            w = metrics.widthPixels;
            h = metrics.heightPixels - statusHeight;
        } else {
            // The bounds view's position within its parent becomes the crop origin, and
            // statusHeight is added to y below.
            x = bounds.getLeft();
            y = bounds.getTop();
            w = bounds.getWidth();
            h = bounds.getHeight();
        }
        // createBitmap throws IllegalArgumentException if the rectangle extends past the cached
        // bitmap. Example with null bounds: a metrics height of 1920 and a status bar of 72 give a
        // crop starting at y=72 with h=1848, ending exactly at row 1920.
        Bitmap result = Bitmap.createBitmap(decorViewBitmap, x, y + statusHeight, w, h);

        // Release the drawing cache of the view
        contentView.destroyDrawingCache();

        return result;
    }
}
