// Stand-in for the crash-report library's logging listener: a log session runs from the first resume until the task's root activity finishes.
package io.tpa.tpalib.lifecycle;

import android.app.Activity;

import io.tpa.tpalib.crash.Logger;

public class LoggingLifecycleListener extends ActivityLifecycleListener {
    private boolean running;

    @Override
    public void onActivityResumed(Activity activity) {
        if (!running) {
            running = true;
            Logger.startSession();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (running && activity.isFinishing() && activity.isTaskRoot()) {
            running = false;
            Logger.endSession();
        }
    }
}
