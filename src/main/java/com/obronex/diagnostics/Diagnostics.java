/*
 * Static facade that forwards diagnostics queries and log writes to an AppEnvironment and a
 * LogWriter supplied through init. init also hands the peer registry to PeerRegistryHolder. init
 * must run before any other method, because every other method dereferences the stored fields.
 */
package com.obronex.diagnostics;

import android.content.Context;

import com.obronex.diagnostics.api.AppEnvironment;
import com.obronex.diagnostics.api.LogWriter;
import com.obronex.diagnostics.api.PeerRegistry;
import com.obronex.diagnostics.impl.PeerRegistryHolder;

/**
 * Static access point to the app environment and the log writer used by the diagnostics.
 */
public class Diagnostics {
    private static AppEnvironment environment;
    private static LogWriter logWriter;

    public static boolean isLoggingEnabled() {
        return environment.isLoggingEnabled();
    }

    public static boolean isVerbose() {
        return environment.isVerbose();
    }

    public static Context getContext() {
        return environment.getContext();
    }

    public static StringBuilder startTaggedLogEntry(String tag, String value) {
        return logWriter.startTaggedLogEntry(tag, value);
    }

    public static StringBuilder startLogEntry(String logMessage) {
        return logWriter.startLogEntry(logMessage);
    }

    public static boolean isTestMode() {
        return environment.isTestBuild();
    }

    public static void writeLogLine(String s) {
        logWriter.writeLogLine(s);
    }

    /**
     * A later call replaces all three objects, and every call after that uses the new ones.
     */
    public static void init(AppEnvironment environment, LogWriter logWriter, PeerRegistry peerRegistry) {
        Diagnostics.environment = environment;
        Diagnostics.logWriter = logWriter;
        PeerRegistryHolder.setRegistry(peerRegistry);
    }

    public static String getVersionName() {
        return environment.getVersionName();
    }
}
