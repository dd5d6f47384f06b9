/*
 * Offers three ways into technician setup: a new device, replacing an existing one, or receiving
 * pairings. The first two go to the host activity as a SetupListener.ModeChoice through
 * onModeChoice, which leaves the next step to the host. The third starts ReceivePairingsActivity
 * from here and does not tell the listener. onAttach requires the host to be both a
 * NavigationListener and a SetupListener.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.SetupListener;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.devi.smartapp.R;

public class NewOrReplaceFragment extends Fragment implements View.OnClickListener {
    private TextView replaceButton;
    private TextView newButton;
    private TextView receiveButton;
    private SetupListener setupListener;
    private NavigationListener navigationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_or_replace, container, false);
        newButton = (TextView) view.findViewById(R.id.new_thermostat);
        newButton.setOnClickListener(this);
        replaceButton = (TextView) view.findViewById(R.id.replace);
        replaceButton.setOnClickListener(this);
        receiveButton = (TextView) view.findViewById(R.id.receive);
        receiveButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationListener = (NavigationListener) context;
            // Both casts sit in one try, so a host missing either interface is rejected with the
            // same rewritten ClassCastException.
            setupListener = (SetupListener) context;
        } catch(ClassCastException e) {
            throw new ClassCastException(context + " must implement NavigationListener and TechnicianSetupListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        // Ids are compared rather than view references, so the three buttons need distinct ids in
        // the layout, and a click from any other view does nothing.
        if (view.getId() == newButton.getId()) {
            setupListener.onModeChoice(SetupListener.ModeChoice.NEW);
        } else if (view.getId() == replaceButton.getId()) {
            setupListener.onModeChoice(SetupListener.ModeChoice.EXISTING);
        } else if (view.getId() == receiveButton.getId()) {
            // Started from this fragment with no result requested, so this screen stays in place
            // underneath the new activity.
            startActivity(new Intent(getActivity(), ReceivePairingsActivity.class));
        }
    }

}
