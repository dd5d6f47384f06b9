// Stand-in for the crash-report library's animation ids, from the app's resources.
package res;

import com.obronex.devi.smartapp.R;

public class Anims {
    public static final int fab_out = R.anim.tpa_fab_out;
}
