// Stand-in for the crash-report library's log line message.
package io.tpa.tpalib.protocol.model.messages;

public class LogRecord {
    public String level;
    public String tag;
    public String message;
}
