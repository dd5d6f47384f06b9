/*
 * Shows the configuration success text with only the continue label on the right bottom bar
 * button, since the left button is hidden; the host activity, as NavigationListener, handles the
 * press.
 */
package com.obronex.cumulus.app.individualroom.setupresult;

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

public class SetupCompleteFragment extends Fragment {

    private NavigationListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_phase_one_setup_complete, container, false);
        ((TextView) view.findViewById(R.id.succes_text)).setText(R.string.configuration_success);
        // The BottomBar setters return the bar, so they can be chained; listener was set in
        // onAttach, which runs before this method even though it is declared below it.
        new BottomBar(view, listener)
                .setLeftVisible(false)
                .setRightText(R.string.configuration_success_continue);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            // The message includes the host's toString, so the failing activity can be identified
            // from the exception.
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }


}
