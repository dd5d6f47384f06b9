/*
 * Shows the configuration retry layout with the right bottom bar button labelled retry; what a
 * retry does is left to the host activity through NavigationListener.
 */
package com.obronex.cumulus.app.individualroom.setupresult;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class SetupRetryFragment extends Fragment {

    private NavigationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuration_retry, container, false);
        // Only the right button label is changed; the left button keeps the layout's default
        // state.
        new BottomBar(view, listener)
                .setRightText(R.string.retry);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Runs before onCreateView, so listener is set when the BottomBar is built; a host
            // that is not a NavigationListener fails here.
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }


}
