/*
 * Tints a drawable with an app colour resource by calling DrawableCompat.setTintList on a mutated
 * copy. All four public methods end in that same call.
 */
package com.obronex.cumulus.view;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;

import com.obronex.cumulus.app.CumulusApplication;

/**
 * Tints a drawable with one of the app's colour resources, a single colour or a state list.
 * The drawable is mutated first, so other drawables from the same resource keep their colour.
 */
public class DrawableTint {

    public static void tint(Drawable drawable, int colorRes) {
        // getColorStateList accepts both a plain colour and a colour state list resource, which is
        // why the list variants can reuse this method.
        DrawableCompat.setTintList(drawable.mutate(),
                CumulusApplication.getAppContext().getResources().getColorStateList(colorRes));
    }

    public static void tintList(Drawable drawable, int colorListRes) {
        tint(drawable, colorListRes);
    }

    public static void applyTint(Drawable drawable, int colorRes) {
        tint(drawable, colorRes);
    }

    public static void applyTintList(Drawable drawable, int colorListRes) {
        tint(drawable, colorListRes);
    }
}
