// Stand-in for the crash-report library's crash modes: what is done with recorded crashes.
package io.tpa.tpalib.crash;

public enum CrashMode {
    ALWAYS_ASK, SILENT, DISABLED
}
