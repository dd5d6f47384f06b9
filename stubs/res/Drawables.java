// Stand-in for the crash-report library's drawable ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Drawables {
    public static final int ic_themes = R.drawable.tpa_ic_themes;
    public static final int ic_themes_mask = R.drawable.tpa_ic_themes_mask;
}
