// Stand-in for the crash-report library's log call in the form the app calls it (UdpLogSender): an info line through Logger.
package io.tpa.tpalib.crash;

public class g {
    public static void b(String tag, String message) {
        Logger.info(tag, message);
    }
}
