// Stand-in for the crash-report library's feedback screen helpers.
package io.tpa.tpalib;

import android.app.Activity;

public class ActivityHelper {
    /**
     * Gives the feedback screen its sender
     */
    public static void attach(FeedbackActivity activity) {
        activity.setSender(new FeedbackSender(activity.getIntent().getStringExtra("screenshotPath")));
    }

    /**
     * The feedback screen is closed: a shake may open the next
     */
    public static void detach(FeedbackActivity activity) {
        ScreenshotManager.getInstance().busy = false;
    }

    public static int getStatusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
