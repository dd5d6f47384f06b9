package com.obronex.diagnostics.api;

import android.content.Context;

/**
 * Defines the environment of the app instance.
 */
public interface AppEnvironment {
    boolean isLoggingEnabled();

    /**
     * Exposed through Diagnostics.isVerbose, which gates the payload echo in UdpLogSender.
     */
    boolean isVerbose();

    Context getContext();

    boolean isTestBuild();

    String getVersionName();
}
