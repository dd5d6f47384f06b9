// Stand-in for the crash-report library's colour ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Colors {
    public static final int colorAccent = R.color.tpa_color_accent;
}
