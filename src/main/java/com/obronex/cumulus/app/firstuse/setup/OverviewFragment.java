/*
 * Shows a summary of the house name, room name and Wi-Fi SSID passed in through arguments, plus a
 * note that is visible only when the house is new. Tapping one of the three rows asks the parent
 * fragment, in its SetupStepListener role, to open that field's edit step. The bottom bar's next
 * and back buttons go to the parent in its NavigationListener role. The parent must implement both
 * interfaces; they are bound in onCreate, before the view and its bottom bar are built.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

public class OverviewFragment extends Fragment implements View.OnClickListener {
    private NavigationListener listener;
    private SetupStepListener stepListener;

    public OverviewFragment() {
        // Required empty public constructor
    }

    /**
     * houseAdded controls only whether the house-creation note is visible.
     */
    public static OverviewFragment newInstance(String houseName, String roomName, String ssid, boolean houseAdded) {
        OverviewFragment fragment = new OverviewFragment();
        Bundle args = new Bundle();
        args.putString("houseName", houseName);
        args.putString("roomName", roomName);
        args.putString("wifiSsid", ssid);
        args.putBoolean("houseAdded", houseAdded);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment parent = getParentFragment();
        // Listeners must be set here, before onCreateView, because the BottomBar is handed the
        // listener when the view is built.
        attachListeners(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_setup_user_overview, container, false);
        BottomBar bottomBar = new BottomBar(layout, listener);
        // The right button's label becomes the confirm text, but its click still reaches the
        // parent's onNext.
        bottomBar.setRightText(R.string.setup_phase_navigation_confirm);
        final Bundle extras = getArguments();
        final String houseName = extras.getString("houseName");
        final String roomName = extras.getString("roomName");
        final String ssid = extras.getString("wifiSsid");
        ((TextView) layout.findViewById(R.id.house)).setText(houseName);
        ((TextView) layout.findViewById(R.id.room_name)).setText(roomName);
        ((TextView) layout.findViewById(R.id.ssid)).setText(ssid);
        layout.findViewById(R.id.house_container).setOnClickListener(this);
        layout.findViewById(R.id.room_container).setOnClickListener(this);
        layout.findViewById(R.id.ssid_container).setOnClickListener(this);
        final boolean houseAdded = extras.getBoolean("houseAdded");
        View houseAddedView = layout.findViewById(R.id.house_creation_text);
        // GONE rather than INVISIBLE, so the note takes no space when the house already exists.
        if (houseAdded) {
            houseAddedView.setVisibility(View.VISIBLE);
        } else {
            houseAddedView.setVisibility(View.GONE);
        }
        return layout;
    }

    /**
     * A parent that implements only NavigationListener fails at the second cast, which is rethrown
     * with the parent's description.
     */
    private void attachListeners(Fragment parent) {
        try {
            listener = (NavigationListener) parent;
            stepListener = (SetupStepListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ssid_container:
                stepListener.onSetupTarget(SetupStepListener.SetupTarget.WIFI);
                break;
            case R.id.house_container:
                stepListener.onSetupTarget(SetupStepListener.SetupTarget.HOUSE_NAME);
                break;
            case R.id.room_container:
                stepListener.onSetupTarget(SetupStepListener.SetupTarget.ROOM_NAME);
                break;
        }
    }
}
