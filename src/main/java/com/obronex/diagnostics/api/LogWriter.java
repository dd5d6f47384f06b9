package com.obronex.diagnostics.api;

/**
 * Defines the interface for writing a series of strings as a single log line.
 */
public interface LogWriter {
    /**
     * Starts a log entry for the given tag and message.
     *
     * @param tag Android logger tag
     * @param message message to log
     * @return a StringBuilder pre-populated with the message, which can be appended.
     */
    StringBuilder startTaggedLogEntry(String tag, String message);
    /**
     * Creates a new string builder prepopulated with the log message.
     * @param message message to log
     * @return a StringBuilder pre-populated with the message, which can be appended.
     */
    StringBuilder startLogEntry(String message);
    /**
     * Accepts the given string and logs it.
     * @param s string to log
     */
    void writeLogLine(String s);
}
