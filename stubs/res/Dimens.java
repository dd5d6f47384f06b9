// Stand-in for the crash-report library's dimension ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Dimens {
    public static final int bottom_panel_height = R.dimen.tpa_bottom_panel_height;
    public static final int circle_size = R.dimen.tpa_circle_size;
    public static final int stroke_width = R.dimen.tpa_stroke_width;
    public static final int tpa_toolbar_height = R.dimen.tpa_toolbar_height;
}
