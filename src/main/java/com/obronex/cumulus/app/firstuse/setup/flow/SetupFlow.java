/*
 * finishSetup applies the shared closing slide and nothing else; it neither finishes nor starts
 * any activity.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;

/**
 * The end of a flow that set up a house: its closing slide.
 */
public class SetupFlow {

    public static void finishSetup(Activity activity) {
        ActivityTransitions.apply(activity);
    }
}
