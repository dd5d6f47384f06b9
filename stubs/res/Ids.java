// Stand-in for the crash-report library's view ids, from the app's resources (layout tpa_feedback_layout).
package res;

import com.obronex.devi.smartapp.R;

public class Ids {
    public static final int bottom_panel = R.id.bottom_panel;
    public static final int clear = R.id.clear;
    public static final int drawingImageView = R.id.drawingImageView;
    public static final int save = R.id.save;
    public static final int selectColor = R.id.selectColor;
    public static final int share = R.id.share;
    public static final int toolbar_back = R.id.toolbar_back;
    public static final int top_panel = R.id.top_panel;
    public static final int undo = R.id.undo;
}
