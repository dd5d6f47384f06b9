// Stand-in for the crash-report library's constants; StackTraceStore.init sets the app's.
package io.tpa.tpalib.crash;

public class Constants {
    public static final String LOG_TAG = "TpaCrash";
    /** The app's package name */
    public static String APP_ID;
    /** The app's files folder, where traces and the installation id are kept */
    public static String FILES_PATH;
}
