// Stand-in for the crash-report library's listener registry: AppEventListener passes the activity events to these.
package io.tpa.tpalib.lifecycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleRegistry {
    private static final LifecycleRegistry instance = new LifecycleRegistry();

    final List<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<>();

    public static LifecycleRegistry getInstance() {
        return instance;
    }

    /**
     * Holds one listener of each class: a later one, from a repeated setup, replaces the earlier
     */
    public void register(ActivityLifecycleListener listener) {
        for (ActivityLifecycleListener registered : listeners) {
            if (registered.getClass() == listener.getClass()) {
                listeners.remove(registered);
            }
        }
        listeners.add(listener);
    }
}
