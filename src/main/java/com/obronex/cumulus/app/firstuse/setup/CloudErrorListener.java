/*
 * onResult gets a single action: retry, go on to the app, or an error, whether C1, C2, C3 or
 * another.
 */
package com.obronex.cumulus.app.firstuse.setup;

/**
 * A host that the cloud error pages send on to a retry, the app or one error's guide.
 */
public interface CloudErrorListener {

    enum NavigationAction {
        RETRY_CLOUD_CONNECT, PROCEED_TO_APP, C1, C2, C3, OTHER_ERROR
    }

    void onResult(NavigationAction action);
}
