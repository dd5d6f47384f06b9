/*
 * Shows the timeout message in the shared reset layout, with the right bottom bar button labelled
 * for the reset again, so the host can send a new request from here.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class ResetTimeoutFragment extends Fragment {

    private NavigationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // onAttach runs before onCreateView, so the BottomBar below always gets a listener,
            // and a host of the wrong type fails here.
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factory_reset, container, false);
        ((TextView)view.findViewById(R.id.body)).setText(R.string.factory_reset_timeout);
        new BottomBar(view, listener).setRightText(R.string.factory_reset_button);
        return view;
    }


}
