/*
 * Shows a choice of connection-error causes and reports the tapped one to the host activity as a
 * CloudErrorListener.NavigationAction; the fragment does no navigation itself. The listener is
 * bound in onAttach, which runs before onCreateView, so it is set by the time any click can
 * arrive. Each of the four registered views maps to exactly one action in onClick.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.CloudErrorListener;
import com.obronex.devi.smartapp.R;

public class CloudConnectionErrorFragment extends Fragment implements View.OnClickListener {

    private CloudErrorListener navigationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cloud_connection_error, container, false);

        // Every view registered here needs a matching case in onClick, or its taps do nothing.
        view.findViewById(R.id.error_c1).setOnClickListener(this);
        view.findViewById(R.id.error_c2).setOnClickListener(this);
        view.findViewById(R.id.error_c3).setOnClickListener(this);

        view.findViewById(R.id.error_other).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement CloudErrorListener; any other host fails at attach
        // time.
        try {
            navigationListener = (CloudErrorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through the switch without a callback.
        switch(view.getId()) {
            case R.id.error_c1:
                navigationListener.onResult(CloudErrorListener.NavigationAction.C1);
                break;
            case R.id.error_c2:
                navigationListener.onResult(CloudErrorListener.NavigationAction.C2);
                break;
            case R.id.error_c3:
                navigationListener.onResult(CloudErrorListener.NavigationAction.C3);
                break;

            case R.id.error_other:
                navigationListener.onResult(CloudErrorListener.NavigationAction.OTHER_ERROR);
                break;
        }
    }
}
