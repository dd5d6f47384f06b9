// Stand-in for the crash-report library's feedback call in the form the app calls it (LogcatForwarder): a shake on this screen opens feedback.
package io.tpa.tpalib;

import android.app.Activity;

public class b_2 {
    public static void a(Activity activity) {
        ScreenshotManager.getInstance().watch(activity);
    }
}
