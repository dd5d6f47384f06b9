/*
 * apply replaces the pending transition, so it takes effect only when called right after
 * startActivity or finish.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;

import com.obronex.devi.smartapp.R;

/**
 * The slide with which a setup screen gives way to the next activity or closes.
 */
public class ActivityTransitions {

    public static void apply(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
