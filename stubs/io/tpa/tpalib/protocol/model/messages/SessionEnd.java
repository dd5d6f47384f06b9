// Stand-in for the crash-report library's session end message.
package io.tpa.tpalib.protocol.model.messages;

public class SessionEnd {
}
