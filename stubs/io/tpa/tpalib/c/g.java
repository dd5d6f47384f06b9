// Stand-in for the crash-report library's log call in the form the app calls it (LogcatForwarder): a debug line through Logger.
package io.tpa.tpalib.c;

import io.tpa.tpalib.crash.Logger;

public class g {
    public static void a(String tag, String message) {
        Logger.debug(tag, message);
    }
}
