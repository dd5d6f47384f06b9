// Stand-in for the crash-report library's handler: records an uncaught exception as a trace file, then hands it on.
package io.tpa.tpalib.crash;

import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.UUID;

import io.tpa.tpalib.StackTraceStore;
import io.tpa.tpalib.util.DeviceInfo;

public class CrashExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler next;

    public CrashExceptionHandler(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        try {
            Installation.writeFile(new File(Constants.FILES_PATH, UUID.randomUUID() + StackTraceStore.SUFFIX),
                    "app: " + Constants.APP_ID + "\ninstallation: " + Installation.getInstallationId()
                            + "\ndevice: " + DeviceInfo.getDeviceInfo() + "\nthread: " + thread.getName()
                            + "\ntime: " + System.currentTimeMillis() + "\n\n" + trace);
        } catch (Exception failure) {
            Log.e(Constants.LOG_TAG, "Could not record the crash", failure);
        }
        if (next != null) {
            next.uncaughtException(thread, e);
        }
    }
}
