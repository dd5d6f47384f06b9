/*
 * Shows the shared reset layout with its default body text and labels the right bottom bar button
 * for the reset; the host activity then sends the request through onNext.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class ResetConfirmFragment extends Fragment {
    /**
     * Kept after creation, but this class only reads it where it is assigned.
     */
    private View view;

    private NavigationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails attaching at once for a host that does not implement NavigationListener, since
            // BottomBar needs it in onCreateView.
            listener = (NavigationListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_factory_reset, container, false);

        new BottomBar(view, listener).setRightText(R.string.factory_reset_button);
        return view;

    }

}
