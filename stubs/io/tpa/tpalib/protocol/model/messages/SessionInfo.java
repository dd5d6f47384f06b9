// Stand-in for the crash-report library's session start message.
package io.tpa.tpalib.protocol.model.messages;

public class SessionInfo {
    public String sessionId;
    public String appId;
    public String device;
}
