/*
 * Loading step of the first-use flow. It shows a header text given as a string resource and a
 * bottom bar with the right button and help hidden. newInstance stores the resource id in the
 * arguments, and onCreateView reads it back. onAttach takes the hosting context as the
 * NavigationListener that the bottom bar uses.
 */
package com.obronex.cumulus.app.firstuse;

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

public class LoadingFragment extends Fragment {

    private NavigationListener listener;
    private final String tag;

    public LoadingFragment() {
        this.tag = "LoadingFragment";
    }

    public static LoadingFragment newInstance( final int textRes ) {
        Bundle args = new Bundle();
        args.putInt( "textResource", textRes );

        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState ) {
        // The fragment must be made through newInstance; otherwise getArguments returns null here.
        final int textRes = getArguments().getInt( "textResource" );

        View view = inflater.inflate( R.layout.fragment_loading, container, false );

        // header
        ( (TextView) view.findViewById( R.id.header_text ) ).setText( textRes );

        // setup bottom bar
        new BottomBar( view, listener ).setRightVisible( false ).setHelpVisibility( View.INVISIBLE );

        return view;
    }

    @Override
    public void onAttach( final Context context ) {
        super.onAttach( context );
        try {
            // onAttach runs before onCreateView, so listener is already set when the bottom bar is
            // built. A host that is not a NavigationListener fails with a message that names it.
            listener = (NavigationListener) context;
        }
        catch ( ClassCastException e ) {
            throw new ClassCastException( context + " must implement NavigationListener" );
        }
    }
}
