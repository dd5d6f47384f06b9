// Stand-in for the crash-report library's bridge from the application's activity callbacks to LifecycleRegistry.
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Collections;

public class AppEventListener implements Application.ActivityLifecycleCallbacks {
    /** The bridge of the latest setup; an earlier one still bound to the application stays quiet */
    private static AppEventListener current;

    public AppEventListener() {
        current = this;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycleListener listener : listeners()) {
            listener.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleListener listener : listeners()) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleListener listener : listeners()) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleListener listener : listeners()) {
            listener.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    private Iterable<ActivityLifecycleListener> listeners() {
        return current == this ? LifecycleRegistry.getInstance().listeners
                : Collections.<ActivityLifecycleListener>emptyList();
    }
}
