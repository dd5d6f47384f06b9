/*
 * show and hide both pass through fade, which pairs a visibility with a 250 ms AlphaAnimation
 * running from one alpha to the other.
 */
package com.obronex.cumulus.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;

/**
 * Fades a layout in or out in place. A hidden layout is INVISIBLE, so it keeps its space.
 */
public class LayoutAnimations {

    /**
     * Both directions last this long. No listener is attached, so nothing runs when a fade ends.
     */
    private static final long DURATION_MILLIS = 250;

    public static void show(View view) {
        fade(view, View.VISIBLE, 0f, 1f);
    }

    public static void hide(View view) {
        fade(view, View.INVISIBLE, 1f, 0f);
    }

    /**
     * The visibility is set at once: a view is still drawn while its animation runs.
     */
    private static void fade(View view, int visibility, float fromAlpha, float toAlpha) {
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        animation.setDuration(DURATION_MILLIS);
        view.setVisibility(visibility);
        // startAnimation replaces any animation still running on the view, so a new fade starts
        // from its own fromAlpha rather than from the current alpha.
        view.startAnimation(animation);
    }
}
