/*
 * Shows a restart button and a continue button and reports the tapped one to the host activity as
 * a SetupListener.RestartChoice through onResult. The host must implement SetupListener, and
 * onAttach checks this before any click can arrive.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.devi.smartapp.R;

public class ContinueOrRestartFragment extends Fragment implements View.OnClickListener {
    private View restartButton;
    private SetupListener setupListener;
    private View continueButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_continue_or_restart, container, false);
        restartButton = view.findViewById(R.id.restart_button);
        restartButton.setOnClickListener(this);
        continueButton = view.findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast doubles as the contract check, so a host that is not a SetupListener fails
            // at attach time with a descriptive ClassCastException instead of on the first click.
            setupListener = (SetupListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Clicks are matched by view id against the two buttons saved in onCreateView, and a click
        // from any other view reports nothing.
        if (view.getId() == restartButton.getId()) {
            setupListener.onResult(SetupListener.RestartChoice.RESTART);
        } else if (view.getId() == continueButton.getId()) {
            setupListener.onResult(SetupListener.RestartChoice.CONTINUE);
        }
    }
}
