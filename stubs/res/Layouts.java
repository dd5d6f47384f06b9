// Stand-in for the crash-report library's layout ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Layouts {
    public static final int feedback_layout = R.layout.tpa_feedback_layout;
}
