// Stand-in for the crash-report library's log message: one of session, logRecord or sessionEnd, with its session and time.
package io.tpa.tpalib.protocol.model.messages;

public class Envelope {
    public String sessionId;
    public long time;
    public SessionInfo session;
    public LogRecord logRecord;
    public SessionEnd sessionEnd;
}
