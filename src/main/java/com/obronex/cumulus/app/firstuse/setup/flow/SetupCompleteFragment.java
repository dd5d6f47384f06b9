/*
 * Shows a completion message whose string resource comes from the TextKey argument. A help-slot
 * button, labelled for another thermostat, finishes through TechnicianListener. The fragment does
 * not handle navigation itself: it gives the host activity to BottomBar as the listener, so next
 * goes straight to the activity, and the left button is hidden.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener;
import com.obronex.devi.smartapp.R;

/**
 * Simple screen for telling user, that some action is complete
 */
public class SetupCompleteFragment extends Fragment {

    /**
     * listener
     */
    private NavigationListener listener;

    private TechnicianListener callback;

    /**
     * A bundle passed in by the caller is reused, so its other entries stay in the arguments that
     * are later given to restoreState. TextKey is added to that bundle.
     */
    public static SetupCompleteFragment newInstance(Bundle args, int textKey) {

        if(args == null) {
            args = new Bundle();
        }

        args.putInt("TextKey", textKey);

        SetupCompleteFragment fragment = new SetupCompleteFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // inflate and connect
        View result = inflater.inflate(R.layout.fragment_phase_one_setup_complete, container, false);
        TextView text = (TextView)result.findViewById(R.id.succes_text);
        text.setText(getTextKey());

        // init navigation
        BottomBar navBar = new BottomBar(result, listener)
                .setLeftVisible(false)
                .setHelpText(R.string.setup_technician_another_thermostat)
                .setHelpAction(new Runnable() {
                    @Override
                    public void run() {
                        // The help slot holds the another-thermostat label, and pressing it calls
                        // onFinish on the host.
                        callback.onFinish();
                    }
                });

        navBar.restoreState(getArguments());

        return result;
    }

    private int getTextKey() {
        // getInt returns 0 when TextKey is absent.
        return getArguments().getInt("TextKey");
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // onAttach runs before onCreateView, so both fields are set by the time the bar and the
        // runnable use them.
        try {
            listener = (NavigationListener) activity;
            callback = (TechnicianListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }
}
