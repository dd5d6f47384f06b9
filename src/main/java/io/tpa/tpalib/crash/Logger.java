package io.tpa.tpalib.crash;

import android.annotation.SuppressLint;
import android.util.Log;

import io.tpa.tpalib.AppConfig;
import io.tpa.tpalib.protocol.model.messages.Envelope;
import io.tpa.tpalib.protocol.model.messages.LogRecord;
import io.tpa.tpalib.protocol.model.messages.SessionEnd;
import io.tpa.tpalib.protocol.model.messages.SessionInfo;
import io.tpa.tpalib.util.DeviceInfo;
import io.tpa.tpalib.util.ReportSender;
import io.tpa.tpalib.lifecycle.LifecycleRegistry;
import io.tpa.tpalib.lifecycle.LoggingLifecycleListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * <p>A Wrapper around android logging that can also send logs remotely.
 * This is done by wrapping the standard android logging methods, passing through
 * to native logging and queueing the same log value to be sent remotely.</p>
 *
 * <p>Call {@link #configure(String)} with the desired log target.
 * Default is {@link LogTarget#LOGCAT} until configured.
 *</p>
 */
@SuppressLint("UseValueOf")
public class Logger {
    /**
     * Holds remote entries logged while no session id exists. flushPendingLogs sends and empties
     * it when a session starts.
     */
    private static List<LogEntry> pendingLogs = new ArrayList<LogEntry>();

    /**
     * The UUID assigned to the current 'session'.  This is used to associate
     * actions within a single lifecycle of an installed application
     */
    private static String sessionId;

    /**
     * The LogTarget.  Default value is LOGCAT
     */
    private static LogTarget logTarget = LogTarget.LOGCAT;


    /**
     * Setup the configuration of log settings
     * @param logging The log target: NONE, LOGCAT, REMOTE, FILE or BOTH; empty means BOTH
     */
    public static void configure(String logging) {
        if (AppConfig.isDebugLogging()) {
            Log.d("TpaLog", "Using logging settings: " + logging);
        }

        // Null or blank selects BOTH, while the default before any configure call is LOGCAT.
        if (logging == null || "".equals(logging.trim())) {
            logTarget = LogTarget.BOTH;
        } else {
            // Matching ignores case and surrounding spaces. For example, " remote " selects
            // REMOTE.
            String logtype = logging.trim().toUpperCase();

            if (logtype.equals("NONE")) {
                logTarget = LogTarget.NONE;
            } else if (logtype.equals("BOTH")) {
                logTarget = LogTarget.BOTH;
            } else if (logtype.equals("LOGCAT")) {
                logTarget = LogTarget.LOGCAT;
            } else if (logtype.equals("FILE")) {
                // FILE is accepted but maps to REMOTE, so LogTarget.FILE is never assigned here.
                logTarget = LogTarget.REMOTE;
            } else if (logtype.equals("REMOTE")) {
                logTarget = LogTarget.REMOTE;
            } else {
                // Unrecognized values fall back to BOTH
                logTarget = LogTarget.BOTH;
                if (AppConfig.isDebugLogging()) {
                    Log.d("TpaLog", "Unrecognized logging parameter " + logging);
                }
            }
        }

        // Register the logging lifecycle listener
        LifecycleRegistry.getInstance().register(new LoggingLifecycleListener());
    }

    /**
     * Starts a logging session and sends initial device information.
     */
    public static synchronized void startSession() {
        // Keeps an id already created by getSessionId, so logs sent before and after the start
        // share it.
        if (sessionId == null) {
            if (AppConfig.isDebugLogging()) {
                Log.d("TpaLog", "Creating new Session UUID");
            }
            sessionId = UUID.randomUUID().toString();
        }

        // Configure initial session start
        SessionInfo sessionInfo = new SessionInfo();
        // The session message carries the sessionId above, the one its log messages carry.
        sessionInfo.sessionId = sessionId;
        sessionInfo.appId = Constants.APP_ID;
        sessionInfo.device = DeviceInfo.getDeviceInfo();

        // Create and send envelope
        Envelope envelope = ReportSender.createEnvelope();
        envelope.session = sessionInfo;
        // The session envelope goes out before the queued logs, so they follow it.
        ReportSender.send(envelope, true);
        flushPendingLogs();

        // Cancel a timer from an earlier start, so repeated starts leave a single flush timer.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }

        // Restart the flush timer
        sessionTimer = new Timer();

        // Flush queued reports every two minutes
        sessionTimer.scheduleAtFixedRate(new TimerTask() {
            // Runs on the Timer's own thread. The first flush comes 120000 ms (two minutes) after
            // the start, then one every 120000 ms.
            public void run() {
                ReportSender.flush();
            }
        }, 120000, 120000);
    }

    private static Timer sessionTimer;

    /**
     * Terminates the logging session and sends a final message
     */
    public static synchronized void endSession() {
        SessionEnd sessionEnd = new SessionEnd();

        Envelope envelope = ReportSender.createEnvelope();
        envelope.sessionEnd = sessionEnd;
        ReportSender.send(envelope, true);

        // The end message is sent before cancelling, and no periodic flush runs after this.
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }

        // Clear out session id
        sessionId = null;
    }

    /**
     *
     * @return The UUID associated with the current application run
     */
    public static synchronized String getSessionId() {
        // Creates the id lazily, so a caller can get one before startSession; startSession then
        // keeps it.
        if (sessionId == null) {
            if (AppConfig.isDebugLogging()) {
                Log.d("TpaLog", "Creating new Session UUID");
            }
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    /**
     * Signals a {@link Log#d(String, String)} message
     * @param tag Tag of log message
     * @param message Message to log
     * @param args Optional list of arguments to format the message
     */
    public static void debug(String tag, String message, Object... args) {
        log(LogLevel.DEBUG, tag, message, args);
    }

    /**
     * Signals a {@link Log#i(String, String)} message
     * @param tag Tag of log message
     * @param message Message to log
     * @param args Optional list of arguments to format the message
     */
    public static void info(String tag, String message, Object... args) {
        log(LogLevel.INFO, tag, message, args);
    }

    private static synchronized void log(LogLevel logLevel, String tag, String message, Object... args) {
        if (isLoggingEnabled()) {

            // Format the message if arguments are given
            if (args != null && args.length > 0) {
                // Formats only when arguments are given, so a message containing "%" with no
                // arguments passes through unchanged.
                message = String.format(message, args);
            }

            // Send to Logcat if enabled
            if (isLogcatEnabled()) {
                switch (logLevel) {
                case DEBUG:
                    Log.d(tag, message);
                    break;
                case INFO:
                    Log.i(tag, message);
                    break;
                case WARNING:
                    Log.w(tag, message);
                    break;
                case ERROR:
                    Log.e(tag, message);
                    break;
                default:
                    Log.d(tag, logLevel.name() + " : " + message);
                }
            }

            // Build the remote log
            if (isRemoteEnabled()) {
                // While no session id exists, entries wait in pendingLogs. After endSession clears
                // the id, entries queue again until the next startSession or getSessionId.
                if (sessionId == null) {
                    pendingLogs.add(new LogEntry(tag, message, logLevel));
                } else {
                    LogRecord logRecord = new LogRecord();
                    logRecord.level = logLevel.name();
                    logRecord.tag = tag;
                    logRecord.message = message;

                    Envelope envelope = ReportSender.createEnvelope();
                    envelope.logRecord = logRecord;
                    ReportSender.send(envelope, false);
                }
            }
        }
    }

    private static void flushPendingLogs() {
        if (AppConfig.isDebugLogging()) {
            Log.d("TpaLog", "Emptying log buffer");
        }

        for (LogEntry entry : pendingLogs) {
            LogRecord logRecord = new LogRecord();
            logRecord.message = entry.message;
            logRecord.tag = entry.tag;
            logRecord.level = entry.level.name();

            Envelope envelope = ReportSender.createEnvelope();
            envelope.logRecord = logRecord;
            ReportSender.send(envelope, false);
        }

        // Cleared only after the loop, so every queued entry is sent exactly once.
        pendingLogs.clear();
    }

    /**
     * @return True if logging is enabled
     */
    public static boolean isLoggingEnabled() {
        return logTarget != LogTarget.NONE;
    }

    private static boolean isLogcatEnabled() {
        return (logTarget == LogTarget.BOTH || logTarget == LogTarget.LOGCAT);
    }

    private static boolean isRemoteEnabled() {
        // Sending remotely needs both a remote-capable target and AppConfig permission. LOGCAT and
        // NONE never send.
        return (logTarget == LogTarget.BOTH || logTarget == LogTarget.FILE || logTarget == LogTarget.REMOTE) && AppConfig.isRemoteLoggingAllowed();
    }

    private static class LogEntry {
        public String tag;
        public String message;
        public LogLevel level;

        public LogEntry(String tag, String message, LogLevel level) {
            this.tag = tag;
            this.message = message;
            this.level = level;
        }
    }

    private enum LogLevel {
        DEBUG, INFO, WARNING, ERROR
    }

    public enum LogTarget {
        NONE, LOGCAT, @Deprecated FILE, REMOTE, BOTH
    }
}
