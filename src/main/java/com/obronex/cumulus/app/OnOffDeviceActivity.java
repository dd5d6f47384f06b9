/*
 * Shows and controls one on/off device, a room of the selected house found by the int id passed as
 * "item_id". onResume fills every view from the room model through refreshView, then attaches the
 * view listeners and registers for status updates; onPause removes both. Each listener calls a
 * static trigger helper, which forwards to a private method that either starts another activity or
 * sends a command through the room's controller or DominionRequest. Status updates redraw with the
 * listeners detached, so showing the device's state sends nothing back. The on/off and manual
 * commands are throttled by the time each was last sent.
 */
package com.obronex.cumulus.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.individualroom.ConsumptionFragment;
import com.obronex.cumulus.app.individualroom.ConvertActivity;
import com.obronex.cumulus.app.individualroom.QuickConfigActivity;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.cumulus.app.schedule.EditScheduleActivity;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.devi.smartapp.R;

public class OnOffDeviceActivity extends android.support.v7.app.AppCompatActivity implements Marker, StatusModel.StatusListener {
    private Switch controlSwitch;
    private Switch manualSwitch;
    private Switch screenLockSwitch;
    private TextView scheduleLink;
    private SeekBar brightnessBar;
    private TextView softwareVersionView;
    private TextView hardwareVersionView;
    private TextView wifiSignalView;
    private TextView serialNumberView;
    private View moreInformationView;

    private TextView consumption7DaysView;
    private TextView consumption30DaysView;
    private TextView consumptionAllTimeView;
    /**
     * Room id read from the "item_id" extra; -1 means it was missing, and onCreate then finishes.
     */
    private int itemId;
    /**
     * Time in ms of the last on/off command sent; a request within 300 ms after it is not sent.
     * Starting at 0 lets the first request through.
     */
    private long lastControlSentAt = 0;
    /**
     * Time in ms of the last schedule-mode command sent, with the same 300 ms window as the on/off
     * command.
     */
    private long lastManualSentAt = 0;
    private TextView editConfigView;
    private TextView factoryResetView;
    private TextView convertInfoView;

    private TextView rollbackView;

    /**
     * Turns the reported signal into a percentage and then into an icon resource, drawn at the
     * right end of the signal text. The cast throws ClassCastException for a room that is not a
     * Thermostat.
     */
    private void updateWifiIcon(Device room) {
        int dbm = ((Thermostat) room).getWifiStrength();
        int signal = CumulusUtils.wifiSignalIcon(CumulusUtils.rssiToPercent(dbm));
        Drawable drawable = ContextCompat.getDrawable(this, signal);
        wifiSignalView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Called from onCreate after setContentView, so the ids resolve in the on/off device layout;
     * every later method relies on these fields.
     */
    private void bindViews() {
        manualSwitch = (Switch) findViewById(R.id.switch_manual);
        controlSwitch = (Switch) findViewById(R.id.switch_control);
        screenLockSwitch = (Switch) findViewById(R.id.switch_screen_lock);
        scheduleLink = (TextView) findViewById(R.id.goto_schedule);
        brightnessBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        softwareVersionView = (TextView) findViewById(R.id.softwareVersionValue);
        hardwareVersionView = (TextView) findViewById(R.id.hardwareVersionValue);
        serialNumberView = (TextView) findViewById(R.id.serialNumberValue);
        wifiSignalView = (TextView) findViewById(R.id.wifiSignalStrengthValue);
        moreInformationView = findViewById(R.id.moreInformation);
        consumption7DaysView = (TextView) findViewById(R.id.consumption7DaysValue);
        consumption30DaysView = (TextView) findViewById(R.id.consumption30DaysValue);
        consumptionAllTimeView =
                (TextView) findViewById(R.id.consumptionAllTimeValue);
        editConfigView =  (TextView) findViewById(R.id.edit_config);
        factoryResetView = (TextView) findViewById(R.id.factory_reset);
        rollbackView = (TextView) findViewById(R.id.rollback_to_thermostat);
        convertInfoView = (TextView) findViewById(R.id.converting_to_thermostat_info_text);
    }

    /**
     * Looked up again on each call instead of being cached, so callers see the room currently in
     * the selected house's model.
     */
    private Device getRoom() {
        return HouseManager.getInstance().getSelectedHouse().getRoomById(itemId);
    }

    /**
     * Returns null where a plain cast would throw for another Device type; a null room also gives
     * null, since casting null does not throw. refreshView closes the screen on null.
     */
    private Thermostat getDominionRoom() {
        try {
            return (Thermostat) getRoom();
        } catch (ClassCastException e) {
            Log.d("OnOffDevice", "Room was not a Thermostat");
            return null;
        }
    }

    /**
     * Every mode other than Manual counts as automatic, so the manual switch is checked while a
     * schedule mode such as AtHome or Away is active.
     */
    private boolean isAutomatic(Device room) {
        return room.getThermostatMode() != ThermostatMode.Manual;
    }

    /**
     * The output is on unless the thermostat is switched off. A thermostat that has not reported
     * its mode yet answers false for both on and off.
     */
    private boolean isStateOn(Device room, boolean on) {
        Thermostat dr = (Thermostat) room;

        return dr.isReady() && dr.isOn() == on;
    }

    private void openFactoryReset() {
        Intent intent = new Intent(this, FactoryResetActivity.class);
        // The factory reset screen gets the thermostat's string identifier under "roomPeerId", not
        // the int room id the other screens get.
        String id = getDominionRoom().getIdentifier();
        intent.putExtra("roomPeerId", id);
        startActivity(intent);
    }

    private void openConvert() {
        Intent intent = new Intent(this, ConvertActivity.class);
        // The key here is "room id" with a space, unlike the "roomId" key that openQuickConfig
        // uses.
        intent.putExtra("room id", getRoom().getId());
        startActivity(intent);
    }

    private void openSchedule() {
        Device room = (Thermostat) getRoom();

        // Returns without opening the schedule when no room has this id.
        if (room == null) {
            return;
        }

        Intent intent = new Intent(this, EditScheduleActivity.class);
        EditScheduleActivity.putRoomId(intent, room.getId());
        // Passes a fixed HIDE_MANUAL_SWITCH flag of true along with the room id.
        intent.putExtra("HIDE_MANUAL_SWITCH",true);
        startActivity(intent);
    }

    private void openQuickConfig() {
        Intent intent = new Intent(this, QuickConfigActivity.class);

        intent.putExtra("roomId", getRoom().getId());
        // Passes the room id together with a fixed deviceSort value of onOffSwitch.
        intent.putExtra("deviceSort", "onOffSwitch");
        startActivity(intent);
    }

    /**
     * Called before refreshView, so the setChecked and setProgress calls there do not fire these
     * listeners and send commands to the device.
     */
    private void clearListeners() {
        scheduleLink.setOnClickListener(null);
        manualSwitch.setOnCheckedChangeListener(null);
        controlSwitch.setOnCheckedChangeListener(null);
        screenLockSwitch.setOnCheckedChangeListener(null);
        brightnessBar.setOnSeekBarChangeListener(null);
        moreInformationView.setOnClickListener(null);
        editConfigView.setOnClickListener(null);
        factoryResetView.setOnClickListener(null);
    }

    private void sendBrightness() {
        Thermostat room = getDominionRoom();
        // Maps progress to tenths and back, the reverse of updateBrightness: progress 0 sends 10,
        // progress 4 sends 50, progress 9 sends 100.
        DominionRequest.getInstance().setByte(room.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_UI_BRIGTHNESS, (byte) ((brightnessBar.getProgress() + 1) * 10));
    }

    private void sendScreenLock(boolean state) {
        Device room = getRoom();
        // Sent through the room's controller on every change, with no throttle, unlike the on/off
        // and manual commands.
        room.createRoomController().setSafetyLock(state);
    }

    /**
     * Loads the thumb and track drawables, tints them with the switch color list, and sets them on
     * the given switch; onCreate calls it once for each of the three switches.
     */
    private void styleSwitch(Switch sw) {
        Drawable thumb = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        DrawableTint.tint(thumb, R.color.switch_tint_list);

        Drawable track = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        DrawableTint.tint(track, R.color.switch_tint_list);

        sw.setThumbDrawable(thumb);
        sw.setTrackDrawable(track);
    }

    private void setListeners() {
        scheduleLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                triggerSchedule(OnOffDeviceActivity.this);
            }
        });
        // The value is inverted: a checked switch shows automatic mode, so sendManualMode receives
        // true when the user turns the switch off.
        manualSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerManualMode(OnOffDeviceActivity.this, !isChecked);
            }
        });
        controlSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerControl(OnOffDeviceActivity.this, isChecked);
            }
        });
        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                triggerScreenLock(OnOffDeviceActivity.this, isChecked);

            }
        });
        // Brightness is sent only when the finger lifts, so a drag sends one command rather than
        // one for each progress step.
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                triggerBrightness(OnOffDeviceActivity.this);
            }
        });

        final OnOffDeviceActivity activity = this;
        moreInformationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, OnOffDeviceMoreInformationActivity.class);
                intent.putExtra("item_id", itemId);
                // Request code 2 is the one onActivityResult handles by redrawing this screen.
                activity.startActivityForResult(intent, 2);
            }
        });

        editConfigView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerQuickConfig(OnOffDeviceActivity.this);
            }
        });


        factoryResetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                triggerFactoryReset(OnOffDeviceActivity.this);
            }
        });


        // A disabled view does not take clicks, so this acts only while refreshView leaves the
        // rollback link enabled, that is, when the room is in switch mode.
        rollbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    triggerConvert(OnOffDeviceActivity.this);
            }
        });
    }

    private void sendManualMode(boolean state) {
        long currentTime = System.currentTimeMillis();
        Thermostat dominionRoom = (Thermostat) getRoom();
        if (dominionRoom == null)
            return;

        // Example: last sent at 1000 ms, a request at 1250 ms fails 1300 < 1250 and sends nothing;
        // a request at 1301 ms is sent and becomes the new mark.
        if (lastManualSentAt + 300 < currentTime) {
            lastManualSentAt = currentTime;
            // A living-zone room takes the command through its house, so every room of the zone
            // changes together.
            if (dominionRoom.isLivingZone()) {
                dominionRoom.getHouse().createScheduleController().setWeeklySchedule(state);
            } else {
                dominionRoom.createRoomController().setWeeklyScheduleMode(state);
            }
        }

        // Runs whether or not the command was sent, so the schedule link follows the switch even
        // inside the 300 ms window.
        scheduleLink.setEnabled(!state);
        // The on/off switch still has its listener attached here, so if this call changes its
        // checked state, sendControlState runs.
        controlSwitch.setChecked(dominionRoom.isOn());
    }

    private void sendControlState(boolean state) {
        long currentTime = System.currentTimeMillis();

        Thermostat dr = (Thermostat) getRoom();

        if (dr == null)
            return;

        // Outside the 300 ms window the command is sent and the switch keeps the requested state.
        // Inside it nothing is sent and the switch is set to the opposite of the request. The
        // thermostat's answer updates the model.
        if (lastControlSentAt + 300 < currentTime) {
            lastControlSentAt = currentTime;
            // The command carries an off flag, so the requested on state is negated: turning the
            // switch on sends setOffState(false).
            dr.createRoomController().setOffState(!state);
            this.controlSwitch.setChecked(state);
        } else {
            this.controlSwitch.setChecked(!state);
        }
    }

    private void updateBrightness(Device room) {
        // The bar is set from the model only while it is not in the activated state.
        if (!brightnessBar.isActivated()) {
            // Reverses sendBrightness by dividing by ten and rounding, with 1 as the floor:
            // brightness 45 gives 5 and progress 4, and brightness 0 gives 1 and progress 0.
            int brightness = Math.max(1, (int) Math.round(room.getBrightness() / 10.0));
            brightnessBar.setProgress(brightness - 1);
        }
    }

    private void refreshView() {
        final Thermostat room;
        boolean automatic;

        room = getDominionRoom();

        // Closes the screen when the room is gone from the selected house or is not a Thermostat,
        // so no later line runs against a missing room.
        if (room == null || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(room)) {
            finish();
            return;
        }

        automatic = isAutomatic(room);
        // Checked only when the thermostat is ready and reports on; a thermostat that is not ready
        // shows off.
        controlSwitch.setChecked(isStateOn(room, true));
        manualSwitch.setChecked(automatic);

        if (getSupportActionBar() != null) {
            String title = room.getName();
            setTitle(title);
        }

        updateBrightness(room);
        updateWifiIcon(room);

        screenLockSwitch.setChecked(room.isSafetyLock());
        scheduleLink.setEnabled(automatic);

        // Firmware version and build number are joined with a dot, for example firmware 1.2 and
        // build 7 show 1.2.7.
        softwareVersionView.setText(String.format("%s.%d", room.getFirmwareVersion(), room.getBuildNumber()));
        hardwareVersionView.setText(room.getHardwareVersion());
        // Concatenated into a String so the value is shown as text whatever its type; setText(int)
        // would treat an int as a string resource id.
        serialNumberView.setText("" + room.getSerialNumber());

        // Do we know wattage of the connected appliance?
        FirstUseState.SetupSettings ap = room.getFloorSpec();
        // Energy is shown only for an output from 100 through 3675 W inclusive; a missing setup or
        // an output of, say, 50 shows not applicable in all three fields.
        if (ap != null && ap.output >= 100 && ap.output <= 3675) {
            consumption7DaysView.setText(ConsumptionFragment.formatEnergy(room.getConsumption7Days(), ap.output));
            consumption30DaysView.setText(ConsumptionFragment.formatEnergy(room.getConsumption30Days(), ap.output));
            consumptionAllTimeView.setText(ConsumptionFragment.formatEnergy(room.getConsumptionTotal(), ap.output));
        } else {
            consumption7DaysView.setText(R.string.not_applicable);
            consumption30DaysView.setText(R.string.not_applicable);
            consumptionAllTimeView.setText(R.string.not_applicable);
        }

        // When the room is not in switch mode, the rollback link is disabled, greyed and given no
        // bottom padding, and the explanation text appears; in switch mode the bottom padding is
        // set equal to the top padding and the text is hidden.
        boolean thisIsLastOnOffDevice = !room.isSwitchMode();
        rollbackView.setEnabled(!thisIsLastOnOffDevice);
        rollbackView.setPadding(rollbackView.getPaddingLeft(), rollbackView.getPaddingTop(), rollbackView.getPaddingRight(), thisIsLastOnOffDevice ? 0 : rollbackView.getPaddingTop());
        rollbackView.setTextColor(getResources().getColor(thisIsLastOnOffDevice ? R.color.text_view_disable_colors : R.color.text_black));
        convertInfoView.setVisibility(thisIsLastOnOffDevice ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStatusChanged(StatusModel.StatusListener.UpdateType e) {
        // Filled without listeners, as in onResume, so showing the thermostat's state sends
        // nothing back to it.
        clearListeners();
        refreshView();
        setListeners();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Redraws only on RESULT_OK, which the more-information screen sets when it is left
        // through its Up button.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 2:
                refreshView();
                break;
            default:
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onoff_device_activity);

        itemId = getIntent().getIntExtra("item_id", -1);
        // finish() in onCreate skips onStart and onResume, so refreshView never runs against views
        // that were never bound.
        if (itemId == -1) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        bindViews();
        styleSwitch(controlSwitch);
        styleSwitch(manualSwitch);
        styleSwitch(screenLockSwitch);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up reports RESULT_OK to the screen that opened this one before closing.
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the listeners and unregisters from status updates, so neither user changes nor
        // model updates reach the views while the screen is paused.
        setResult(RESULT_OK);
        clearListeners();
        StatusModel.getInstance().removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes before attaching the listeners so that filling the switches sends nothing,
        // then registers for status updates.
        refreshView();
        setListeners();
        StatusModel.getInstance().addListener(this);
    }

    /**
     * Static entry points that the anonymous listeners call with the activity; each one forwards
     * to the matching private open or send method.
     */
    static void triggerFactoryReset(OnOffDeviceActivity a) {
        a.openFactoryReset();
    }

    static void triggerConvert(OnOffDeviceActivity a) {
        a.openConvert();
    }

    static void triggerSchedule(OnOffDeviceActivity a) {
        a.openSchedule();
    }

    static void triggerQuickConfig(OnOffDeviceActivity a) {
        a.openQuickConfig();
    }

    static void triggerBrightness(OnOffDeviceActivity a) {
        a.sendBrightness();
    }

    static void triggerScreenLock(OnOffDeviceActivity a, boolean state) {
        a.sendScreenLock(state);
    }

    static void triggerManualMode(OnOffDeviceActivity a, boolean state) {
        a.sendManualMode(state);
    }

    static void triggerControl(OnOffDeviceActivity a, boolean state) {
        a.sendControlState(state);
    }

}
