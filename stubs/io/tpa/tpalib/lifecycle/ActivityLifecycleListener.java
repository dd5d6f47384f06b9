// Stand-in for the crash-report library's activity listener: the events LifecycleRegistry passes on.
package io.tpa.tpalib.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public abstract class ActivityLifecycleListener {
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    public void onActivityResumed(Activity activity) { }

    public void onActivityPaused(Activity activity) { }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
}
