/*
 * Shows a static technician warning screen whose bottom bar navigates through the host activity,
 * which must implement NavigationListener.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class TechnicianWarningFragment extends Fragment {
    private NavigationListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_technician_warning, container, false);
        new BottomBar(view, navigationListener);
        return view;
    }

    /**
     * onAttach runs before onCreateView, so the listener is set by the time the bottom bar is
     * built. A host without the interface fails here with a ClassCastException.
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

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
