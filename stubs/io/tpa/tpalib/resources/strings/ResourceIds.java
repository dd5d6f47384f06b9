// Stand-in for the crash-report library's string ids: the crash dialog's, from the app's resources.
package io.tpa.tpalib.resources.strings;

import com.obronex.devi.smartapp.R;

public class ResourceIds {
    public static final int crash_dialog_title = R.string.tpa_crash_dialog_title;
    public static final int crash_dialog_message = R.string.tpa_crash_dialog_message;
    public static final int crash_dialog_positive_button = R.string.tpa_crash_dialog_positive_button;
    public static final int crash_dialog_negative_button = R.string.tpa_crash_dialog_negative_button;
}
