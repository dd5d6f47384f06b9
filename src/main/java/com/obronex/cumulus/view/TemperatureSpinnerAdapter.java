/*
 * Supplies a fixed three-row spinner whose middle row shows a label and whose first and last rows
 * are blank; the default label is --. The inflater comes from the application context, so the
 * adapter needs no activity.
 */
package com.obronex.cumulus.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.devi.smartapp.R;

public class TemperatureSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final String label;

    public TemperatureSpinnerAdapter() {
        this("--");
    }

    public TemperatureSpinnerAdapter(String label) {
        this.label = label;
        inflater = (LayoutInflater) CumulusApplication.getAppContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object getItem(int i) {
        return getLabel(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public String getLabel(int i) {
        // Only index 1 carries the label; every other index, including ones past the count, gives
        // blank text.
        if (i == 1) {
            return this.label;
        }
        return "";
    }

    @Override
    public View getView(int i, View contentView, ViewGroup viewGroup) {
        // A recycled view whose ID is not the wrapper ID came from another layout, so it is
        // replaced by a fresh inflate.
        if (contentView == null || (contentView.getId() != R.id.temperature_spinner_wrapper)) {
            contentView = inflater.inflate(R.layout.temperature_spinner_item, viewGroup, false);
        }
        TextView textView = (TextView) contentView.findViewById(android.R.id.text1);

        textView.setText(getLabel(i));
        return contentView;
    }

}
