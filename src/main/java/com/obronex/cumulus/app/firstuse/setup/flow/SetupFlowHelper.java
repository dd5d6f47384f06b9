/*
 * exitToSetup applies the same slide as SetupFlow.finishSetup and does nothing more, for example
 * it does not finish the activity.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.app.Activity;

/**
 * Leaving a setup-style flow (quick config, a room that is gone): its closing slide.
 */
public class SetupFlowHelper {

    public static void exitToSetup(Activity activity) {
        ActivityTransitions.apply(activity);
    }
}
