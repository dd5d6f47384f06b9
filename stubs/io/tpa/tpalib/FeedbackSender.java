// Stand-in for the crash-report library's feedback sender: posts the drawn screenshot to the report server's "feedback".
package io.tpa.tpalib;

import android.net.Uri;

import java.io.File;

import io.tpa.tpalib.util.ReportSender;

public class FeedbackSender {
    private final String screenshotPath;

    public FeedbackSender(String screenshotPath) {
        this.screenshotPath = screenshotPath;
    }

    /**
     * @param recipient Who the feedback is for; may be empty
     * @param png The drawn screenshot
     */
    public void send(String recipient, byte[] png) {
        ReportSender.post("feedback?to=" + Uri.encode(recipient), png, "image/png");
    }

    /**
     * Deletes the screenshot the screen was opened with
     */
    public void release() {
        if (screenshotPath != null) {
            new File(screenshotPath).delete();
        }
    }
}
