/*
 * Shows and edits the advanced settings of one thermostat room: floor temperature limits, the
 * vacation, frost-protection (pause) and temperature-warning setpoints, display brightness, on/off
 * and frost-protection switches, plus links to quick configuration and factory reset. Views are
 * found and wired once in onCreateView; onResume takes the room from the hosting
 * IndividualRoomActivity, builds each setpoint selector and fills every control from the room's
 * state. While resumed, RoomsListener refreshes the controls on each rooms update and finishes the
 * activity if the room is gone. The ready flag keeps programmatic switch changes from being sent
 * back to the thermostat as commands.
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.cumulus.view.SetpointAdapter;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.ScrollSelectorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration for an individual room.
 */

public class IndividualRoomAdvancedFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Floor limit selectors; the minimum one is disabled and greyed whenever the floor limit
     * switch is off.
     */
    private ScrollSelectorView minFloorSelector;
    private ScrollSelectorView maxFloorSelector;

    private ScrollSelectorView vacationSelector;
    private ScrollSelectorView frostProtectionSelector;
    private ScrollSelectorView temperatureWarningSelector;

    /**
     * Uses a plain string adapter over brightnessChoices rather than a SetpointAdapter.
     */
    private ScrollSelectorView brightnessSelector;

    private Switch minFloorSwitch;
    private TextView minFloorText;

    private Switch thermostatSwitch;

    private Switch frostProtectionSwitch;

    private TextView editConfigButton, factoryResetButton;

    private View frostProtectionRow, frostProtectionDivider;

    /**
     * Current thermostat, replaced in onResume and on every rooms update; every command and every
     * value shown is taken from it.
     */
    private Thermostat room;

    /**
     * Added to StatusModel in onResume and removed in onPause, so updates only arrive while the
     * fragment is resumed.
     */
    private final RoomsListener roomsListener = new RoomsListener();

    /**
     * Shared by all three switches through styleSwitch, so it tells them apart by view id.
     */
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // False until onResume finishes and again after onPause, and cleared briefly during
            // refreshes, so setChecked calls made to mirror the room's state return here instead
            // of sending a command.
            if (!ready) {
                return;
            }

            Log.d("IndividualRoomAdvanced", "onCheckedChanged " + buttonView.getId() + ": isChecked=" + isChecked);

            switch (buttonView.getId()) {
                case R.id.switch_frost_protection:
                    room.createRoomController().setFrostProtectionMode(isChecked);
                    break;
                case R.id.switch_min_floor_temp:
                    updateMinFloorState(isChecked);
                    break;

                case R.id.switch_thermostat_on:
                    // The switch shows "on", so checking it means clearing the off state and
                    // unchecking it sets the room off.
                    room.createRoomController().setOffState(!isChecked);
                    break;
            }

        }
    };

    /**
     * Used both for user toggles and for refreshing from the room; it only sends a command when
     * the wanted state differs from the room's, so a refresh with the room's own value changes the
     * look alone.
     */
    private void updateMinFloorState(boolean isChecked) {

        if (room.isFloorLimitEnabled() != isChecked) {
            room.createRoomController().setFloorComfortEnabled(isChecked);
        }

        minFloorSelector.setEnabled(isChecked);

        SetpointAdapter setpointAdapter = (SetpointAdapter) minFloorSelector.getAdapter();

        // The same colour goes to both the selector items and the label, so the minimum floor row
        // reads as greyed out when disabled.
        int color = isChecked ? R.color.text_black : R.color.previous_passive_lt_grey;

        // The adapter is only present once setupSelector has run for this selector.
        if( setpointAdapter != null) {
            setpointAdapter.setTextColor(color);
            setpointAdapter.notifyDataSetChanged();
        }
        minFloorText.setTextColor(getResources().getColor(color));
    }

    private View floorSettingsContainer;

    /**
     * Handles only Rooms updates and re-reads the room from the activity each time, because the
     * device object may be replaced.
     */
    private class RoomsListener implements StatusModel.StatusListener {

        @Override
        public void onStatusChanged(StatusModel.StatusListener.UpdateType type) {
            if (type == StatusModel.StatusListener.UpdateType.Rooms) {
                IndividualRoomActivity activity = (IndividualRoomActivity) getActivity();
                Device newDevice = activity.getRoom();

                // Covers a room that was removed or turned into a non-thermostat device while the
                // screen was open.
                if (newDevice == null || !(newDevice instanceof Thermostat)
                        || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(newDevice)) {
                    //Don't crash if device is removed.
                    getActivity().finish();
                    return;
                }

                room = (Thermostat) newDevice;
                selectBrightness();

                //update
                minFloorSwitch.setChecked(room.isFloorLimitEnabled());
                // The min floor switch above is set while ready may be true, which routes through
                // updateMinFloorState but sends nothing because the value matches the room; the
                // next two switches are fenced so they never send a command.
                ready = false;
                thermostatSwitch.setChecked(newDevice.getThermostatMode() != ThermostatMode.Off);
                frostProtectionSwitch.setChecked(newDevice.getThermostatMode() == ThermostatMode.Pause);
                ready = true;
                // Frost protection is hidden for the living zone and shown for every other room.
                frostProtectionRow.setVisibility(newDevice.isLivingZone() ? View.GONE : View.VISIBLE);
                frostProtectionDivider.setVisibility(newDevice.isLivingZone() ? View.GONE : View.VISIBLE);

                // Only range and selection are refreshed; the adapters and listeners made in
                // setupSelector are kept.
                bindSelector(room, minFloorSelector, Mode.MIN_FLOOR);
                bindSelector(room, maxFloorSelector, Mode.MAX_FLOOR);
                bindSelector(room, vacationSelector, Mode.VACATION);
                bindSelector(room, frostProtectionSelector, Mode.PAUSE);
                bindSelector(room, temperatureWarningSelector, Mode.TEMPERATURE_WARNING);
            }
        }
    }

    /**
     * Set last in onResume and cleared in onPause.
     */
    private boolean ready;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);

        // Needed for onOptionsItemSelected to receive the action bar home button.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds 12 entries: a blank, the levels "1" to "10", then another blank, so the real levels
     * sit at positions 1 to 10.
     */
    private final List<String> brightnessChoices;

    {
        List<String> choices = new ArrayList<>();

        // The blank ends pad the wheel and are never sent; the selection listener skips position 0
        // and the last position.
        choices.add("");

        for (int i = 1; i <= 10; i++) {
            choices.add(String.valueOf(i));
        }

        choices.add("");

        brightnessChoices = Collections.unmodifiableList(choices);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_individual_room_advanced, container, false);

        // Each header is an included layout, so its text view is found inside the header rather
        // than by a unique id.
        TextView textView = (TextView) (view.findViewById(R.id.header_floor_config).findViewById(R.id.textView));
        textView.setText(getString(R.string.header_floor_configuration));

        minFloorSwitch = (Switch) view.findViewById(R.id.switch_min_floor_temp);
        styleSwitch(minFloorSwitch);

        minFloorText = (TextView) view.findViewById(R.id.min_floor_text);

        maxFloorSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_max_floor);
        minFloorSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_min_floor);

        textView = (TextView) (view.findViewById(R.id.header_advanced_setpoints).findViewById(R.id.textView));
        textView.setText(getString(R.string.header_advanced_setpoints));

        vacationSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_vacation);
        frostProtectionSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_frost_protection);
        temperatureWarningSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_temperature_warning);


        textView = (TextView) (view.findViewById(R.id.header_power).findViewById(R.id.textView));
        textView.setText(getString(R.string.header_power));

        //Brightness:
        ArrayAdapter<String> brightnessAdapter = new ArrayAdapter<String>(getActivity(), R.layout.time_selector_item, brightnessChoices);
        brightnessSelector = (ScrollSelectorView) view.findViewById(R.id.ui_brightness);
        brightnessSelector.setAdapter(brightnessAdapter);
        brightnessSelector.setGradientColor(getResources().getColor(R.color.individual_room_background));
        // Asks the parent not to intercept the gesture so a scrolling container does not take over
        // the drag; returning false leaves the selector's own handling in place.
        brightnessSelector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        brightnessSelector.setSelectionListener(new ScrollSelectorView.SelectionListener() {
            @Override
            public void onSelectionChanged(int pos) {
                // Accepts positions 1 to 10 only, so picking a blank sends nothing.
                if (1 <= pos && pos < brightnessChoices.size() - 1) {
                    int val = Integer.valueOf(brightnessChoices.get(pos));
                    // A level is scaled by 10 before it is sent, so level 7 is written as the byte
                    // 70.
                    DominionRequest.getInstance().setByte(room.getIdentifier(),
                            CommandType.Domain.DOMINION_SYSTEM,
                            CommandType.Attribute.SYSTEM_UI_BRIGTHNESS,
                            (byte) (val * 10));
                }

            }
        }, 500);

        thermostatSwitch = (Switch) view.findViewById(R.id.switch_thermostat_on);
        styleSwitch(thermostatSwitch);

        frostProtectionSwitch = (Switch) view.findViewById(R.id.switch_frost_protection);
        styleSwitch(frostProtectionSwitch);

        frostProtectionRow = view.findViewById(R.id.frost_protection);
        frostProtectionDivider = view.findViewById(R.id.frost_protection_divider);

        editConfigButton= (TextView) view.findViewById(R.id.edit_config);
        editConfigButton.setOnClickListener(this);

        factoryResetButton= (TextView) view.findViewById(R.id.factory_reset);
        factoryResetButton.setOnClickListener(this);

        floorSettingsContainer = view.findViewById(R.id.floor_settings_container);

        //Hide factory reset if demo:
        if (MdgProxy.isDemoActive()) {
            // The divider is hidden with the button so no empty separator is left.
            view.findViewById(R.id.factory_reset).setVisibility(View.GONE);
            view.findViewById(R.id.factory_reset_divider).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered before the room is read, so later updates are caught even if this method
        // finishes the activity.
        StatusModel.getInstance().addListener(roomsListener);

        IndividualRoomActivity activity = ((IndividualRoomActivity) getActivity());
        // Same removal check as RoomsListener; finishing here keeps the rest of the method from
        // using a device that is no longer a thermostat in the selected house.
        Device newDevice = activity.getRoom();

        if (newDevice == null || !(newDevice instanceof Thermostat)
                || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(newDevice)) {
            //Don't crash if device is removed.
            getActivity().finish();
            return;
        }

        room = (Thermostat) newDevice;

        setupSelector(room, minFloorSelector, R.color.text_black, Mode.MIN_FLOOR);
        setupSelector(room, maxFloorSelector, R.color.text_black, Mode.MAX_FLOOR);
        setupSelector(room, vacationSelector, R.color.text_black, Mode.VACATION);
        setupSelector(room, frostProtectionSelector, R.color.text_black, Mode.PAUSE);
        setupSelector(room, temperatureWarningSelector, R.color.text_black, Mode.TEMPERATURE_WARNING);

        selectBrightness();

        //update
        boolean enableFloorLimit = room.isFloorLimitEnabled();
        // ready is still false here, so setChecked below sends nothing and the min floor row is
        // styled by this direct call instead.
        updateMinFloorState(enableFloorLimit);
        minFloorSwitch.setChecked(enableFloorLimit);
        thermostatSwitch.setChecked(newDevice.getThermostatMode() != ThermostatMode.Off);
        frostProtectionSwitch.setChecked(newDevice.getThermostatMode() == ThermostatMode.Pause);

        FirstUseState.SetupSettings floorSpec = room.getFloorSpec();
        // Floor settings are hidden only when a floor spec exists and its control mode is ROOM;
        // with no spec they stay visible.
        if( floorSpec!=null && room.getFloorSpec().controlMode==FirstUseState.ControlModeType.ROOM) {
            floorSettingsContainer.setVisibility(View.GONE);
        } else {
            floorSettingsContainer.setVisibility(View.VISIBLE);
        }

        frostProtectionRow.setVisibility(newDevice.isLivingZone() ? View.GONE : View.VISIBLE);
        frostProtectionDivider.setVisibility(newDevice.isLivingZone() ? View.GONE : View.VISIBLE);

        // Set after every control has been filled, so only later user changes reach the
        // thermostat.
        ready=true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering stops refreshes and activity finishes while the fragment is not in front.
        StatusModel.getInstance().removeListener(roomsListener);

        ready=false;
    }

    @Override
    public void onClick(View view) {
        // The two buttons pass different keys: quick config gets the room id, factory reset gets
        // the room's peer identifier.
        if(view.getId()==editConfigButton.getId()) {
            Intent intent = new Intent(getActivity(), QuickConfigActivity.class);
            intent.putExtra("roomId", room.getId());
            startActivity(intent);
        } else if( view.getId()==factoryResetButton.getId()) {
            Intent intent = new Intent(getActivity(), FactoryResetActivity.class);
            intent.putExtra("roomPeerId", room.getIdentifier());
            startActivity(intent);
        }
    }

    /**
     * Gives each switch tinted thumb and track drawables and attaches the shared checked listener,
     * so any switch styled here is guarded by ready.
     */
    private void styleSwitch(Switch switchView) {
        Drawable inner = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        DrawableTint.tint(inner, R.color.switch_tint_list);

        Drawable track = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        DrawableTint.tint(track, R.color.switch_tint_list);

        switchView.setThumbDrawable(inner);
        switchView.setTrackDrawable(track);

        switchView.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Builds a fresh SetpointAdapter for each call, so each resume replaces the adapter and
     * selection listener before binding the current range and value.
     */
    private void setupSelector(final Thermostat thermostat, final ScrollSelectorView selector, final int color, final Mode mode) {
        selector.setGradientColor(getResources().getColor(R.color.individual_room_background));
        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        final SetpointAdapter adapter = new SetpointAdapter();
        adapter.setTextColor(color);
        selector.setAdapter(adapter);

        selector.setSelectionListener(new ScrollSelectorView.SelectionListener() {
            @Override
            public void onSelectionChanged(int pos) {
                // A chosen item that is out of range or null is ignored rather than sent.
                if (0 <= pos && pos < adapter.getCount()) {
                    Double newVal = (Double) adapter.getItem(pos);
                    if (newVal != null) {
                        setSetpoint(mode, newVal.floatValue(), thermostat);
                    }
                }
            }
        }, 500);

        bindSelector(thermostat, selector, mode);
    }

    private void bindSelector(Thermostat thermostat, ScrollSelectorView selector, Mode mode) {
        // Leaves a selector alone while the user is dragging it, so an incoming update does not
        // jump the wheel under their finger.
        if (selector.isScrolling()) {
            // selector is busy - don't mess with it
            return;
        }

        SetpointAdapter adapter = (SetpointAdapter) selector.getAdapter();
        bindAdapter(adapter, thermostat, mode);
        // The range is set first so the current setpoint can be found among the adapter's values.
        selector.setSelection(adapter.indexOf(getSetpoint(mode, thermostat)));
    }

    private void bindAdapter(SetpointAdapter adapter, Thermostat thermostat, Mode mode) {
        adapter.setRange(thermostat.getMinimumFor(mode), thermostat.getMaximumFor(mode));
    }

    private void setSetpoint(Mode mode, float value, Thermostat room) {
        room.createRoomController().setSetpoint(mode, value);
    }

    private double getSetpoint(Mode mode, Thermostat thermostat) {
        return thermostat.getSetpointFor(mode);
    }


    private void selectBrightness() {
        if (!brightnessSelector.isScrolling()) {
            // Brightness is held in tens; for example 47 gives 4.7, which rounds to 5, and any
            // value that rounds below 1 is raised to level 1.
            double val = (double) room.getBrightness() / 10;

            int j = Math.max(1, (int) Math.round(val));
            int index = brightnessChoices.indexOf(String.valueOf(j));
            // Levels 1 to 10 are found at positions 1 to 10, so level 5 gives index 5 and 4 is
            // passed to setSelection; a level above 10 is not in the list, so index 10 is used.
            if (index > 0) {
                index--;
            } else {
                index = brightnessChoices.size() - 2;
            }

            brightnessSelector.setSelection(index);
        }
    }
}
