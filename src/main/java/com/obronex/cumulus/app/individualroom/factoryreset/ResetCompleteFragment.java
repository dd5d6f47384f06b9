/*
 * Shows the completion message in the shared reset layout and hides the left bottom bar button;
 * the host activity handles the right button through onNext.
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

public class ResetCompleteFragment extends Fragment {

    private NavigationListener listener;

    @Override
    public void onAttach(Context context) {
        // The cast makes attaching to a host that is not a NavigationListener fail at once, rather
        // than when a button is first pressed.
        super.onAttach(context);
        try {
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_factory_reset, container, false);
        ((TextView)view.findViewById(R.id.body)).setText(R.string.factory_reset_complete);
        // listener is already set because onAttach runs before onCreateView.
        new BottomBar(view, listener).setLeftVisible(false);
        return view;
    }

}
