/*
 * Supplies setpoint rows for a scroll wheel as centred TextViews, with null padding items at both
 * ends. setRange rebuilds the items only when min or max changes. getPosition maps a setpoint back
 * to the wheel's top-row position. getView formats each value with one decimal and a degree sign,
 * in the colour set by setTextColor.
 */
package com.obronex.cumulus.view;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The setpoints from setRange's minimum to its maximum in 0.5 degree steps, for a
 * ScrollSelectorView: a blank (null) item at each end lets the first and last value reach the
 * wheel's middle row, so value i sits at position i + 1.
 */
public class SetpointAdapter extends BaseAdapter {

    private static final double STEP = 0.5;

    private final List<Double> items = new ArrayList<Double>();
    private final NumberFormat format = NumberFormat.getNumberInstance();
    private double min = Double.NaN;
    private double max = Double.NaN;
    private int textColorRes;

    /**
     * Starts with only the two padding items, so the wheel shows blanks until setRange is called.
     */
    public SetpointAdapter() {
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        items.add(null);
        items.add(null);
    }

    /**
     * Rebuilds the items when the range changed.
     */
    public void setRange(double min, double max) {
        // The comparison is exact. The first call always rebuilds, because NaN never equals
        // anything.
        if (min == this.min && max == this.max) {
            return;
        }
        this.min = min;
        this.max = max;
        items.clear();
        items.add(null);
        // For example, min 5 and max 7 give null, 5, 5.5, 6, 6.5, 7, null. If min is greater than
        // max, only the two nulls remain.
        for (int i = 0; min + i * STEP <= max; i++) {
            items.add(min + i * STEP);
        }
        items.add(null);
        notifyDataSetChanged();
    }

    /**
     * The wheel position (top row) that selects the value nearest the given setpoint; values
     * outside the range select its ends.
     */
    public int getPosition(double setpoint) {
        // getCount() - 3 is the top row whose middle row holds the last value. With 7 items that
        // row is 4, showing 6.5, 7 and the trailing null.
        int last = Math.max(0, getCount() - 3);
        // For example, with min 5 a setpoint of 6.2 gives round(2.4), which is 2, so the middle
        // row shows 6.0. A setpoint of 9 gives 8, which is clamped to 4. Before setRange, min is
        // NaN, the rounding gives 0, and the clamp keeps 0.
        int position = (int) Math.round((setpoint - min) / STEP);
        return Math.max(0, Math.min(last, position));
    }

    public int indexOf(double setpoint) {
        return getPosition(setpoint);
    }

    /**
     * The text colour, as a colour resource.
     */
    public void setTextColor(int colorRes) {
        textColorRes = colorRes;
    }

    public void setColor(int colorRes) {
        setTextColor(colorRes);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Resources res = parent.getResources();
        // Recycled views are assumed to be the TextViews this method creates.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(parent.getContext());
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimension(R.dimen.scroll_selector_text_size));
            view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    res.getDimensionPixelSize(R.dimen.scroll_selector_item_height)));
        }
        Double value = items.get(position);
        // Uses the default locale's number format, for example 21.5 as "21.5°" and 21 as "21.0°"
        // with that locale's decimal separator.
        view.setText(value == null ? "" : format.format(value) + "°");
        // 0 means no colour was set, so the view keeps its default colour, or the colour a
        // recycled view already had.
        if (textColorRes != 0) {
            view.setTextColor(res.getColor(textColorRes));
        }
        return view;
    }
}
