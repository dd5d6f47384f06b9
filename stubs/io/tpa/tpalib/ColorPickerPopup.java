// Stand-in for the crash-report library's colour picker: a row of colour swatches under the button.
package io.tpa.tpalib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class ColorPickerPopup {
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.BLACK};

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final PopupWindow popup;

    public ColorPickerPopup(Activity activity, final OnColorSelectedListener listener) {
        LinearLayout row = new LinearLayout(activity);
        int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        popup = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, size, true);
        for (final int color : COLORS) {
            View swatch = new View(activity);
            swatch.setBackgroundColor(color);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onColorSelected(color);
                    popup.dismiss();
                }
            });
            row.addView(swatch, size, size);
        }
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
    }
}
