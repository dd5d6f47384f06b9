/*
 * Inflates the start layout and binds its three buttons. Two of them start a separate activity,
 * either setup or receiving, on top of the host, which stays on the back stack. The demo button
 * instead activates the demo, selects its house and reports completion to the host. The host
 * activity must implement FirstUseCompleteListener, because the demo handler casts to it.
 */
package com.obronex.cumulus.app.firstuse;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

/**
 * The first-use start: set up a thermostat, receive a house shared from another phone, or try the
 * demo.
 */
public class FirstUseStartFragment extends Fragment {

    public static FirstUseStartFragment newInstance() {
        return new FirstUseStartFragment();
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_firstuse_start, container, false );

        view.findViewById( R.id.new_thermostat ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( getActivity(), SetupActivity.class ) );
            }
        } );
        view.findViewById( R.id.receive_house ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                startActivity( new Intent( getActivity(), ReceivePairingsActivity.class ) );
            }
        } );
        view.findViewById( R.id.demo ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Order matters here: the demo is activated first, then its house is selected, and
                // only then is the host told. Completion therefore follows with that selection
                // already in place.
                MdgProxy.activateDemo();
                // the demo's one house
                HouseManager.getInstance().selectHouse( -1 );
                ( (FirstUseCompleteListener) getActivity() ).onFirstUseComplete();
            }
        } );
        return view;
    }
}
