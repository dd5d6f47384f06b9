// Stand-in for the crash-report library's settings; server points it at the report server (io.tpa.server.ReportServer).
package io.tpa.tpalib;

import io.tpa.tpalib.crash.CrashMode;

public class AppConfig {
    private static String server = "http://localhost:8765/";
    private static CrashMode crashMode = CrashMode.ALWAYS_ASK;

    /**
     * @return The report server's address, ending in "/"
     */
    public static String getServer() {
        return server;
    }

    public static void setServer(String url) {
        server = url;
    }

    public static CrashMode getCrashMode() {
        return crashMode;
    }

    public static void setCrashMode(CrashMode mode) {
        crashMode = mode;
    }

    /**
     * @return The log target Logger.configure takes
     */
    public static String getLoggingSetting() {
        return "BOTH";
    }

    public static boolean isDebugLogging() {
        return false;
    }

    public static boolean isLifecycleMonitoringEnabled() {
        return true;
    }

    public static boolean isRemoteLoggingAllowed() {
        return true;
    }
}
