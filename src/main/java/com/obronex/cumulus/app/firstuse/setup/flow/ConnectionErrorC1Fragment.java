/*
 * Shows a fixed connection-error screen whose bottom bar is wired directly to the host activity's
 * NavigationListener, so its buttons drive the host's navigation with no handling in this
 * fragment.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class ConnectionErrorC1Fragment extends Fragment {
    private NavigationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connection_error_c1, container, false);

        // onAttach runs before onCreateView, so listener is already bound when BottomBar receives
        // it.
        new BottomBar(view, listener);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity without NavigationListener fails when the fragment attaches, not on a
        // later tap.
        try {
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }
}
