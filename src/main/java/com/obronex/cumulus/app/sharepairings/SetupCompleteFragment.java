/*
 * Success screen that shows one text resource passed through newInstance and a bottom bar whose
 * navigation goes directly to the host activity. The host must implement NavigationListener, or
 * attaching fails.
 */
package com.obronex.cumulus.app.sharepairings;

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

    private NavigationListener navigationListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            navigationListener = (NavigationListener) context;

        } catch (ClassCastException e) {
            throw new ClassCastException("must implement NavigationListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reads the id stored by newInstance; the fragment needs to have been built there for
        // getArguments() to be non-null.
        int textResource = getArguments().getInt("textResource");

        View view = inflater.inflate(R.layout.fragment_phase_one_setup_complete, container, false);

        TextView text = (TextView) view.findViewById(R.id.succes_text);

        text.setText(textResource);

        BottomBar bb = new BottomBar(view, navigationListener);

        // The left button is hidden, so from this screen the user can only go forward.
        bb.setLeftVisible(false);
        return view;
    }

    public static SetupCompleteFragment newInstance(int textResource) {

        Bundle args = new Bundle();
        args.putInt("textResource", textResource);

        SetupCompleteFragment fragment = new SetupCompleteFragment();
        fragment.setArguments(args);

        return fragment;
    }

}
