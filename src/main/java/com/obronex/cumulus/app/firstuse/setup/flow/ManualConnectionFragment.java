/*
 * Shows the fragment_manual_connection layout with a BottomBar whose right control is hidden, and
 * hands the bar's navigation to the hosting activity as a NavigationListener.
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

public class ManualConnectionFragment extends Fragment {

    private NavigationListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manual_connection, container, false);

        BottomBar bottomBar = new BottomBar(view, navigationListener);
        bottomBar.setRightVisible(false);

        return view;
    }

    /**
     * Runs before onCreateView, so navigationListener is set by the time the BottomBar is built. A
     * host that does not implement NavigationListener fails here, with a message naming the host.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        try {
            navigationListener = (NavigationListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }
}
