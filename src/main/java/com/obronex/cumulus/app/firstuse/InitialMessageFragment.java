/*
 * Inflates a header and a bottom bar, fills the header with the string from getMessage, which
 * subclasses override, and hands the bar the host as its NavigationListener. onAttach runs before
 * onCreateView, so listener is already set by the time the bar is built.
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

/**
 * The first page of the user's part of the setup: what the next steps ask for.
 */
public class InitialMessageFragment extends Fragment {

    private NavigationListener listener;

    public static InitialMessageFragment newInstance() {
        return new InitialMessageFragment();
    }

    protected int getMessage() {
        return R.string.setup_user_initial_message;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_initial_message, container, false);
        ((TextView) view.findViewById(R.id.header_text)).setText(getMessage());
        new BottomBar(view, listener);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationListener, or attaching throws
        // ClassCastException.
        listener = (NavigationListener) context;
    }
}
