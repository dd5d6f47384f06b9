/*
 * Shows a debug status page by inflating its layout and filling three text views: a fixed
 * build-time string, a fixed app version string and the active peer id from MdgProxy, read fresh
 * on each view creation.
 */
package com.obronex.cumulus.app.systemdebug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

/**
 * The peer id is read once per onCreateView, so the page shows the value from when the view was
 * built and does not refresh while it is on screen.
 */
public class StatusFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.systemdebug_status, container, false);
        TextView buildTimeTextView = (TextView) view.findViewById(R.id.build_time);
        buildTimeTextView.setText("2018-07-02T08:18Z");

        TextView appversionTextView = (TextView) view.findViewById(R.id.appversion);
        appversionTextView.setText("1.0.8 (12214)");


        TextView peeridTextView = (TextView) view.findViewById(R.id.peer_id);
        peeridTextView.setText(MdgProxy.getActiveId());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("Android4Bug", true);
    }
}
