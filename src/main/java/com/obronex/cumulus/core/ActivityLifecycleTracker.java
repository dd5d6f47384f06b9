/*
 * Keeps ConnectManager and the MDG connection running while a Marker activity is started or a
 * requestConnection call has not been released, using lifecycle callbacks registered on
 * CumulusApplication. The connection starts when Marker plus manual demand rises to exactly one
 * and stops when both reach zero. When no activity of any kind remains started, disconnectAll also
 * flushes PeerRegistryHolder, aborts SessionTracker and drops all manual requests.
 */
package com.obronex.cumulus.core;

import android.app.Activity;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.LifecycleCallbacks;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.diagnostics.impl.PeerRegistryHolder;
import com.obronex.diagnostics.impl.SessionTracker;

public class ActivityLifecycleTracker {

    private int activeCount = 0;
    private int roomActiveCount = 0;
    private int manualRequestCount = 0;
    /**
     * Package-visible; the first connectMdg clears it and nothing sets it back.
     */
    boolean firstActivation = true;

    public ActivityLifecycleTracker() {
        Log.d("ActivityLifecycle", "ActivityLifecycleTracker init");
        CumulusApplication.getInstance().registerActivityLifecycleCallbacks(new LifecycleCallbacks() {

            {
                Log.d("ActivityLifecycle", "ActivityLifecycleTracker registerActivityLifecycleCallbacks");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("ActivityLifecycle", "Started " + activity.getLocalClassName() + ", activeCount " + (activeCount + 1));

                // Marker activities add room demand before activeCount is incremented; a second
                // started Marker leaves the sum at 2, so connectMdg is not repeated.
                if (activity instanceof Marker) {
                    roomActiveCount++;
                    connectIfNeeded();
                }

                activeCount++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ActivityLifecycle", "Stopped " + activity.getLocalClassName() + ", activeCount " + (activeCount - 1));

                // The all-activities check runs before the Marker bookkeeping, so stopping the
                // last Marker activity runs disconnectAll first and then disconnectIfUnused,
                // reaching disconnectMdg twice.
                activeCount--;
                if (activeCount == 0) {
                    Log.d("ActivityLifecycle", "No active activities, disconnecting MDG...");
                    disconnectAll();
                }

                if (activity instanceof Marker) {
                    roomActiveCount--;
                    disconnectIfUnused();
                }
            }
        });
    }

    private void disconnectIfUnused() {
        if (roomActiveCount == 0 && manualRequestCount == 0) {
            disconnectMdg();
        }
    }

    private void connectIfNeeded() {
        // Equality with 1 catches only the step from no demand to some: a manual request while one
        // Marker is started makes the sum 2 and connects nothing.
        if (roomActiveCount + manualRequestCount == 1) {
            connectMdg();
        }
    }

    public void requestConnection() {
        manualRequestCount++;
        connectIfNeeded();
    }

    public void releaseConnection() {
        // A release after disconnectMdg zeroed the count has nothing left to release.
        manualRequestCount = Math.max(0, manualRequestCount - 1);
        disconnectIfUnused();
    }

    private void disconnectMdg() {
        Log.d("ActivityLifecycle", "No activity needs MDG/ house connection active");
        ConnectManager.getInstance().stop();
        MdgProxy.disconnect();
        manualRequestCount = 0;
    }

    private void connectMdg() {
        // every activation except the first one starts the session tracker again
        if (!firstActivation)
            SessionTracker.start();
        firstActivation = false;
        Log.d("ActivityLifecycle", "An activity needs MDG/house connection active");
        ConnectManager.getInstance().start();
        MdgProxy.connect();
    }

    private void disconnectAll() {
        PeerRegistryHolder.flushAll();
        SessionTracker.abort();
        disconnectMdg();
    }
}
