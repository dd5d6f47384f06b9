/*
 * Shows a read-only summary of the setup settings passed in the arguments: the hex code from
 * FirstUseState.toHexCode and a text label for each setting. Tapping a row reports the matching
 * SettingType to the parent fragment through SettingsListener. The parent also serves as the
 * bottom bar's navigation listener, so this fragment must sit inside a fragment that implements
 * both interfaces. The arguments must carry "settings" and may carry "breakout" and "hideTimer".
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;
import com.obronex.cumulus.app.firstuse.setup.BottomBar;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.devi.smartapp.R;

public class TechnicianSettingsFragment extends Fragment implements View.OnClickListener {
    private NavigationListener navigationListener;

    private SettingsListener settingsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the parent fragment is consulted, never the activity.
        Fragment parent = getParentFragment();
        attachListeners(parent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setup_technician, container, false);
        // The view is created after onCreate, so the navigation listener is already set here. The
        // right button is labelled as confirm.
        new BottomBar(view, navigationListener).setRightText(R.string.setup_phase_navigation_confirm);

        SetupSettings settings = SetupSettings.fromIntArray(getArguments().getIntArray("settings"));
        // Breakout is passed to toHexCode along with the settings; a missing key reads as false.
        boolean breakout = getArguments().getBoolean("breakout");
        String hexa = FirstUseState.toHexCode(settings, breakout);
        // A null code is replaced by the undefined-code text.
        if(hexa == null) {
            hexa = getString(R.string.setup_hexa_code_undefined);
        }

        ((TextView) view.findViewById(R.id.hexa_code)).setText(hexa);
        ((TextView) view.findViewById(R.id.sensor_type)).setText(FirstUseState.sensorTypeStringId(settings.sensorType));
        ((TextView) view.findViewById(R.id.control_mode)).setText(FirstUseState.controlModeStringId(settings.controlMode));
        ((TextView) view.findViewById(R.id.flooring)).setText(FirstUseState.floorTypeStringId(settings.floorType));
        ((TextView) view.findViewById(R.id.room)).setText(FirstUseState.roomTypeStringId(settings.roomType));
        ((TextView) view.findViewById(R.id.timer)).setText(FirstUseState.timerTypeStringId(settings.timer));
        ((TextView) view.findViewById(R.id.output)).setText(FirstUseState.formatOutput(getContext(), settings.output));

        view.findViewById(R.id.control_container).setOnClickListener(this);
        view.findViewById(R.id.sensor_container).setOnClickListener(this);
        view.findViewById(R.id.floor_container).setOnClickListener(this);
        view.findViewById(R.id.room_container).setOnClickListener(this);
        view.findViewById(R.id.output_container).setOnClickListener(this);
        view.findViewById(R.id.timer_container).setOnClickListener(this);

        // Hides both the timer row and its divider. The row keeps its click listener, but it can
        // no longer be tapped.
        if (getArguments().getBoolean("hideTimer", false)) {
            view.findViewById(R.id.timer_container).setVisibility(View.GONE);
            view.findViewById(R.id.timer_divider).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Both casts sit inside the try, so a parent missing either interface fails in onCreate with a
     * descriptive ClassCastException.
     */
    private void attachListeners(Fragment parent) {
        try {
            navigationListener = (NavigationListener) parent;
            settingsListener = (SettingsListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement TechnicianListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Each row container maps to one SettingType; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.sensor_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.SENSOR);
                break;
            case R.id.control_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.CONTROL_MODE);
                break;
            case R.id.output_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.OUTPUT);
                break;
            case R.id.floor_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.FLOOR);
                break;
            case R.id.room_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.ROOM);
                break;
            case R.id.timer_container:
                settingsListener.onSettingSelected(SettingsListener.SettingType.TIMER);
                break;
        }
    }
}
