/*
 * Times one app session using static state. start records an uptime starting point, markConnected
 * and markPrepared record offsets from it, and finish computes the display offset and logs a
 * summary tagged with the event. The static synchronized methods all share one lock, and -1 marks
 * a time not yet recorded. abort logs only when a session was started but never prepared, and then
 * resets. Log lines go to logcat, LogBuffer and UdpLogSender.
 */
package com.obronex.diagnostics.impl;

import android.os.SystemClock;
import android.util.Log;

import com.obronex.diagnostics.Diagnostics;
import com.obronex.diagnostics.log.LogBuffer;

import java.io.UnsupportedEncodingException;

public class SessionTracker {

    private static final String TAG = "a";

    private static boolean finished;
    private static long startTime = -1; // -1 denotes "no session"
    private static long connectMillis = -1;
    private static long prepareMillis = -1;
    private static long displayMillis = -1;
    private static int errorCount;
    private static String state = "RESUME";
    private static long lastEventTime = -1;

    public static synchronized void start() {
        reset();
        state = "RESUME";
        startTime = SystemClock.uptimeMillis();
    }

    /**
     * Logs an abort if the session was started but not prepared. State also reset.
     */
    public static synchronized void abort() {
        logAbort();
    }

    public static synchronized void markConnected() {
        connectMillis = SystemClock.uptimeMillis() - startTime;
    }

    public static synchronized void markPrepared() {
        prepareMillis = SystemClock.uptimeMillis() - startTime;
    }

    /**
     * Log data. State resets
     */
    public static synchronized void finish(String event) {
        // Only the first finish after start or reset logs anything. If logSummary skips logging
        // for a missing mark, finished stays true and later finish calls do nothing until start or
        // abort.
        if (!finished) {
            finished = true;
            if (startTime == -1) {
                // Without a start time, display is recorded as 0, but logSummary still logs
                // nothing because startTime is -1.
                displayMillis = 0;
            } else {
                displayMillis = SystemClock.uptimeMillis() - startTime;
            }
            logSummary(event);
        }
    }

    private static void logAbort() {
        if (startTime != -1 && prepareMillis == -1) {
            writeLog(Diagnostics.startLogEntry("ABORT").append(" T=").append(SystemClock.uptimeMillis() - startTime).toString());
        }
        reset();
    }

    private static void logSummary(String type) {
        if (startTime != -1) {
            if (connectMillis != -1) {
                if (prepareMillis != -1) {
                    if (displayMillis != -1) {
                        // Example: start at uptime 1000, connected at 1200, prepared at 1500 and
                        // finished at 1800 gives C=200 P=500 D=800.
                        writeLog(Diagnostics.startTaggedLogEntry(type, state).append(" C=").append(connectMillis).append(" P=").append(prepareMillis).append(" D=").append(displayMillis).append(" ERR=").append(errorCount).toString());
                        reset();
                    }
                }
            }
        }
    }

    private static void reset() {
        startTime = -1;
        finished = false;
        connectMillis = -1;
        prepareMillis = -1;
        displayMillis = -1;
        errorCount = 0;
    }

    private static void writeLog(String log) {
        // The first character of the entry is dropped for logcat and LogBuffer, while the UDP copy
        // keeps the full text and adds a newline.
        Log.d(TAG, log.substring(1));
        LogBuffer.record(log.substring(1));
        String logPlusNewline = log + "\n";
        try {
            byte[] bytes = logPlusNewline.getBytes("UTF-8");
            UdpLogSender.send(bytes, 0, bytes.length);
        } catch (UnsupportedEncodingException e) {
        }
    }
}
