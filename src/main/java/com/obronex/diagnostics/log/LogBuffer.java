/*
 * Static log sink that keeps the last 100 entries in memory and hands each new entry to registered
 * listeners. log also writes to logcat and sends the message over UDP, prefixed with the version
 * name, when logging is enabled.
 */
package com.obronex.diagnostics.log;

import android.util.Log;

import com.obronex.diagnostics.Diagnostics;
import com.obronex.diagnostics.impl.UdpLogSender;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Buffer for storing log messages.
 */
public class LogBuffer {
    public static final String TAG = "com.obronex.a.c.a";
    /**
     * Static list of log listeners that are used to listen to the log
     */
    private static List<LogBuffer.LogListener> listeners = new ArrayList<>();
    private static List<Object> pendingObjects = new ArrayList<>();
    private static List<Object> archivedObjects = new ArrayList<>();
    private static List<LogEntry> recentEntries = new ArrayList<>();

    public static void log(String message) {
        // record runs first, whatever the logging flag says, so listeners and the in-memory list
        // see every message.
        record(message);
        if (Diagnostics.isLoggingEnabled()) {
            Log.d(TAG, message);
            try {
                String logMessage = Diagnostics.getVersionName() + " " + message + "\n";
                byte[] bytes = logMessage.getBytes("UTF-8");
                UdpLogSender.send(bytes, 0, bytes.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    public static void record(String message) {
        LogEntry logEntry = new LogEntry(message);
        // The listeners list is the lock for both the entry list and the listener callbacks, so
        // callbacks run one at a time while holding it.
        synchronized (listeners) {
            recentEntries.add(logEntry);
            // Removing index 0 drops the oldest entry; after 101 records the list holds records 2
            // to 101.
            if (recentEntries.size() > 100) {
                recentEntries.remove(0);
            }
            for (LogListener listener : listeners) {
                try {
                    listener.onEntry(logEntry);
                } catch (Throwable e) {
                    Log.e(TAG, "error during callback on listener " + listener, e);
                }
            }
        }
    }

    /**
     * Interface used for listening to the log
     */
    public interface LogListener {
        void onEntry(LogEntry msg);
    }

    public static class LogEntry {
        public Date timestamp;
        public String message;

        public LogEntry(String message) {
            this.timestamp = new Date();
            this.message = message;
        }
    }
}
