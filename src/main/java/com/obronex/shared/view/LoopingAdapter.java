/*
 * Presents a ListAdapter's n items as Integer.MAX_VALUE rows and maps row p back to item p % n;
 * for n = 5, row 1073741823 shows item 3.
 */
package com.obronex.shared.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Repeats an adapter's items without end, so a selector scrolls round them: position i shows
 * item i % n. Start near the middle (Integer.MAX_VALUE / 2) to scroll both ways.
 */
public class LoopingAdapter extends BaseAdapter {

    private final ListAdapter adapter;

    public LoopingAdapter(ListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getCount() {
        // Zero items give zero rows, so no row ever reaches the modulo by zero below.
        return adapter.getCount() == 0 ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position % adapter.getCount());
    }

    @Override
    public long getItemId(int position) {
        // This is the row, not the item, so repeated items keep distinct ids.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position % adapter.getCount(), convertView, parent);
    }
}
