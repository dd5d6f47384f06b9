// Stand-in for the crash-report library's string ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Strings {
    public static final int feedback = R.string.tpa_feedback;
    public static final int sending_feedback = R.string.tpa_sending_feedback;
}
