/*
 * Shows one room's setpoint selectors and its manual, window, forecast and screen-lock switches,
 * sends the user's changes to the room's controller, and redraws from StatusModel updates.
 * onResume registers the listener, reads the room from IndividualRoomActivity, builds the
 * selectors and calls run() to fill the views; later Rooms updates go through scheduleRefresh,
 * which posts run() on the main handler no earlier than refreshDeadline. Each user command first
 * calls postponeRefresh, so status updates arriving just after a change cannot overwrite the
 * control being edited. run() raises updatingView so the setChecked calls it makes are not sent
 * back as commands, and onPause unregisters the listener and cancels any pending run().
 */
package com.obronex.cumulus.app.individualroom;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.animation.LayoutAnimations;
import com.obronex.cumulus.app.schedule.EditScheduleActivity;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.metrics.Reading;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.cumulus.view.SetpointAdapter;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.ScrollSelectorView;

/**
 * Runnable so that the refresh body, run(), can be posted, delayed and cancelled on the handler
 * using this fragment itself as the token.
 */
public class IndividualRoomFragment extends Fragment implements Runnable {

    /**
     * Held in a field so that onResume adds and onPause removes the same listener object.
     */
    private final RoomsListener roomsListener = new RoomsListener();
    private Device room;
    private Switch manualSwitch;
    private Switch windowSwitch;
    private Switch forecastSwitch;
    private Switch screenLockSwitch;
    /**
     * Records which of the two layouts is currently showing, so updateManualLayout animates only
     * when the state actually changes.
     */
    private boolean manualMode=false;
    private View upperLayout;
    private View manualLayout;
    private TextView gotoSchedule;
    private TextView gotoAdvanced;
    private ScrollSelectorView athomeSelector;
    private ScrollSelectorView awayAsleepSelector;
    private ScrollSelectorView manualSelector;
    private TextView gotoConsumption;
    /**
     * Uptime in milliseconds before which no refresh runs; at 0 or any past time, scheduleRefresh
     * computes a zero or negative delay and run() is handled as soon as the main loop is free.
     */
    private long refreshDeadline=0;
    /**
     * True only while run() pushes model state into the switches; switchListener ignores callbacks
     * during that time.
     */
    private boolean updatingView=false;
    /**
     * False until onResume has finished its first run(), so switch callbacks fired while views are
     * being filled send nothing.
     */
    private boolean resumed=false;
    /**
     * Bound to the main looper so that run() always touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last value the user gave the manual switch; run() needs it because the Vacation and Pause
     * modes alone do not show whether manual was chosen.
     */
    private boolean manualOverride = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be an AppCompatActivity with a support action bar; the up arrow enabled
        // here is handled in onOptionsItemSelected by finishing the activity.
        super.onCreate(savedInstanceState);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((android.support.v7.app.AppCompatActivity)getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only finds and wires views here; the room is not bound until onResume, so no model data
        // is read yet.
        View view = inflater.inflate(R.layout.individual_room,container,false);

        ImageView athomeIcon = (ImageView) view.findViewById(R.id.athome);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_roomsettings_home);
        DrawableTint.tint(drawable,R.color.active_red);

        athomeIcon.setImageDrawable(drawable);

        manualSwitch = (Switch) view.findViewById(R.id.switch_manual);
        // Besides tinting, styleSwitch attaches the shared switchListener, which tells the four
        // switches apart by view id.
        styleSwitch(manualSwitch);

        windowSwitch = (Switch) view.findViewById(R.id.switch_window);
        styleSwitch(windowSwitch);

        forecastSwitch = (Switch) view.findViewById(R.id.switch_forecast);
        styleSwitch(forecastSwitch);

        screenLockSwitch = (Switch) view.findViewById(R.id.switch_screen_lock);
        styleSwitch(screenLockSwitch);

        upperLayout = view.findViewById(R.id.upperLayout);
        manualLayout = view.findViewById(R.id.manual);

        gotoSchedule = (TextView) view.findViewById(R.id.goto_schedule);
        gotoConsumption = (TextView) view.findViewById(R.id.goto_consumption);
        gotoAdvanced = (TextView) view.findViewById(R.id.goto_advanced);

        gotoSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openEditSchedule();
            }
        });

        gotoAdvanced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAdvanced();
            }
        });

        gotoConsumption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConsumption();
            }
        });

        // Adapters and selection listeners are attached to these selectors in onResume through
        // setupSelector.
        athomeSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_athome);
        awayAsleepSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_awayasleep);
        manualSelector = (ScrollSelectorView) view.findViewById(R.id.adjustable_temp_man);

        return view;
    }

    private void showConsumption() {
        ((IndividualRoomActivity)getActivity()).showFragment(new ConsumptionFragment(), true);
    }

    private void showAdvanced() {
        ((IndividualRoomActivity)getActivity()).showFragment(new IndividualRoomAdvancedFragment(), true);
    }

    private void styleSwitch(Switch sw) {
        // A fresh thumb and track drawable are loaded for each switch call and tinted with the
        // same color state list.
        Drawable thumb = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        DrawableTint.tintList(thumb,R.color.switch_tint_list);

        Drawable track = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        DrawableTint.tintList(track,R.color.switch_tint_list);

        sw.setThumbDrawable(thumb);
        sw.setTrackDrawable(track);

        sw.setOnCheckedChangeListener(switchListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the room check, so even when the activity is finishing the listener
        // stays registered until onPause.
        StatusModel.getInstance().addListener(roomsListener);

        // Re-read on every resume because the activity may now hold a different or missing room.
        room = ((IndividualRoomActivity)getActivity()).getRoom();

        // When the model is unavailable or there is no room the activity is closed; requestUpdate
        // below still runs on both branches and returns early only if room or its controller is
        // null.
        if(!StatusModel.getInstance().isAvailable() || room==null) {
            getActivity().finish();
        } else {
            getActivity().setTitle(room.getName());

            gotoSchedule.setText(getScheduleTitle(room));

            // Runs on every resume, so each selector gets a new adapter and a new selection
            // listener each time.
            setupSelector(room, athomeSelector, R.color.active_red, Mode.AT_HOME);
            setupSelector(room, awayAsleepSelector, R.color.text_black, Mode.AWAY);
            setupSelector(room, manualSelector, R.color.text_black, Mode.MANUAL);

            ThermostatMode mode = room.getThermostatMode();

            // Layout visibility is set directly without animation; the run() call below then
            // animates only if the switch state it computes differs, for example Vacation with
            // manualOverride set.
            manualMode =  mode == ThermostatMode.Manual;

            upperLayout.setVisibility( manualMode ? View.INVISIBLE : View.VISIBLE);
            manualLayout.setVisibility(manualMode? View.VISIBLE :View.INVISIBLE);

            View root = getView();

            // Devices that are not a Thermostat have no window, forecast, screen-lock, consumption
            // or advanced features, so those rows and their dividers are hidden.
            if(root != null && ! (room instanceof Thermostat)) {
                root.findViewById(R.id.forecast_container).setVisibility(View.GONE);
                root.findViewById(R.id.forecast_divider).setVisibility(View.GONE);
                root.findViewById(R.id.window_container).setVisibility(View.GONE);
                root.findViewById(R.id.window_divider).setVisibility(View.GONE);
                root.findViewById(R.id.screen_container).setVisibility(View.GONE);
                root.findViewById(R.id.screen_divider).setVisibility(View.GONE);
                root.findViewById(R.id.goto_consumption).setVisibility(View.GONE);
                root.findViewById(R.id.goto_consumption_line).setVisibility(View.GONE);
                root.findViewById(R.id.goto_advanced).setVisibility(View.GONE);
                root.findViewById(R.id.goto_advanced_divider).setVisibility(View.GONE);
            }

            // Called directly, not posted, so the views are filled at once; resumed is still false
            // here, so switch changes made by run() send no commands.
            run();
        }

        requestUpdate();
        resumed=true;
    }

    private void requestUpdate() {
        // Asks the room's controller for a Wi-Fi status update; nothing is sent when there is no
        // room or no controller.
        if(room == null || room.createRoomController() == null) return;
        room.createRoomController().requestWifiUpdate();
    }

    private void setScreenLock(boolean isChecked) {
        // The refresh is postponed before the command is sent, so an update that arrives meanwhile
        // cannot reset the switch to the old value.
        postponeRefresh();
        room.createRoomController().setSafetyLock(isChecked);
    }

    // Holds off view refreshes for 2.5 seconds after a change
    private void postponeRefresh() {
        // Cancels any queued run() and moves the deadline forward; for example, a change at uptime
        // 10000 sets 12500, and a status update at 11000 is then posted with a 1500 ms delay.
        handler.removeCallbacks(this);
        refreshDeadline = SystemClock.uptimeMillis()+2500;
    }

    private void setWindowOpen(boolean isChecked) {
        postponeRefresh();
        room.createRoomController().setWindowOpen(isChecked);
    }

    private void setForecast(boolean isChecked) {
        // The info dialog appears only when forecast is switched on; the command is sent in both
        // cases.
        if(isChecked)
            new android.support.v7.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.forecast_enabled_info))
                    .show();
        postponeRefresh();
        room.createRoomController().setForecastEnabled(isChecked);
    }

    private void setManual(boolean isChecked) {
        postponeRefresh();
        // Stored before sending so that run() keeps the switch on if the thermostat then reports
        // Vacation or Pause.
        manualOverride = isChecked;

        // A living zone toggles the weekly schedule through the house's schedule controller; any
        // other room uses its own room controller.
        if(room.isLivingZone()) {
            room.getHouse().createScheduleController().setWeeklySchedule(isChecked);
        } else {
            room.createRoomController().setWeeklyScheduleMode(isChecked);
        }

        // Update locally immediately
        updateManualLayout(isChecked);
    }

    private void openEditSchedule() {
        // A null room does nothing; otherwise the room id is put into the intent by
        // EditScheduleActivity.putRoomId.
        if(room != null) {
            int code = room.getId();
            Intent intent = new Intent(getActivity(),EditScheduleActivity.class);
            EditScheduleActivity.putRoomId(intent,code);
            startActivity(intent);
        }
    }

    private int getScheduleTitle(Device room) {
        // Returns a string resource id, which the caller passes to setText(int).
        if(room.isLivingZone())
            return R.string.schedule_edit_living_zone;
        else
            return R.string.schedule_edit_individual_room;
    }

    @Override
    public void onPause() {
        // Cleared before teardown so that switch callbacks during pause send nothing; the pending
        // run() and the status listener are then removed.
        resumed=false;
        super.onPause();
        handler.removeCallbacks(this);
        StatusModel.getInstance().removeListener(roomsListener);
    }

    private void updateManualLayout(boolean newVal) {
        // Animates only on a real transition; passing the current state leaves both layouts as
        // they are.
        if(newVal && !manualMode) {
            LayoutAnimations.show(manualLayout);
            LayoutAnimations.hide(upperLayout);
        } else if(!newVal && manualMode) {
            LayoutAnimations.show(upperLayout);
            LayoutAnimations.hide(manualLayout);
        }
        manualMode = newVal;
    }

    private void setupSelector(final Device room, final ScrollSelectorView selector, int color, final Mode mode) {
        // The gradient is drawn in the room screen's background color.
        selector.setGradientColor(getResources().getColor(R.color.individual_room_background));

        // Keep the parent from intercepting touches on the selector
        selector.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the touch to the selector itself; only parent
                // interception is blocked.
                return false;
            }
        });

        // Each selector gets its own adapter, colored per mode: red for at-home and black for the
        // other two.
        final SetpointAdapter adapter = new SetpointAdapter();
        adapter.setColor(color);

        selector.setAdapter(adapter);
        selector.setOnSelectionListener(new ScrollSelectorView.OnSelectionListener() {
            @Override
            public void onSelected(int position) {
                // Positions outside the adapter and null items are ignored, so only a real
                // setpoint value is sent for this selector's mode.
                if(position>=0 && position<adapter.getCount()) {
                    Double value = (Double) adapter.getItem(position);
                    if(value != null) {
                        setTemperature(mode, value.floatValue(), room);
                    }
                }
            }
        },500);
    }

    private void updateSelector(Reading room, ScrollSelectorView selector, Mode mode) {
        // Skipped while the user is scrolling, so incoming model data does not move the selector
        // under the finger.
        if(!selector.isScrolling()) {
            SetpointAdapter adapter = (SetpointAdapter) selector.getAdapter();
            // The range is set before the selection because the adapter position of the setpoint
            // depends on the mode's minimum and maximum.
            adapter.setRange( room.getMinimumFor(mode), room.getMaximumFor(mode));
            double temperature = getTemperature(mode, room);

            selector.setSelection(adapter.getPosition(temperature));
        }
    }

    private void setTemperature(Mode mode, float value, Device room) {
        // Postponed first so the selector keeps the user's value until the device has had time to
        // report it.
        postponeRefresh();
        room.createRoomController().setSetpoint(mode, value);
    }

    private double getTemperature(Mode mode, Reading room) {
        return room.getSetpointFor(mode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case android.R.id.home:
                getActivity().finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void run() {
        // The room may have been cleared by RoomsListener; finishing the activity is the only
        // response.
        if(room == null) {
            getActivity().finish();
            return;
        }

        // Raised before any setChecked call so that switchListener ignores the callbacks those
        // calls trigger.
        updatingView = true;

        // Only Reading rooms provide setpoints and per-mode ranges, so other devices leave the
        // selectors untouched.
        if( room instanceof Reading) {
            updateSelector((Reading)room, athomeSelector, Mode.AT_HOME);
            updateSelector((Reading)room, awayAsleepSelector, Mode.AWAY);
            updateSelector((Reading)room, manualSelector, Mode.MANUAL);
        }

        // Checked when the mode is Manual, or when it is Vacation or Pause and the user last
        // turned manual on; for example, Pause with manualOverride false gives false.
        boolean checked = room.getThermostatMode() == ThermostatMode.Manual
                || (room.getThermostatMode() == ThermostatMode.Vacation && manualOverride)
                || (room.getThermostatMode() == ThermostatMode.Pause && manualOverride);

        Log.d("IndividualRoomFragment", "modelUpdated: setting manual switch to " + checked + ", sw is " + manualSwitch.isChecked());

        // The other three switches mirror the thermostat's own flags and are left unchanged for
        // other devices.
        if(room instanceof Thermostat) {
            Thermostat therm = (Thermostat)room;

            windowSwitch.setChecked(therm.isWindowOpen());
            forecastSwitch.setChecked(therm.isForecastEnabled());
            screenLockSwitch.setChecked(therm.isSafetyLock());
        }

        manualSwitch.setChecked(checked);
        // Animates between the two layouts only if the computed state differs from manualMode.
        updateManualLayout(checked);
        updatingView = false;
    }

    class RoomsListener implements StatusModel.StatusListener {

        @Override
        public void onStatusChanged(StatusModel.StatusListener.UpdateType type) {
            // Other update types are ignored; the room is fetched again because the model may have
            // replaced or removed it.
            if(type != UpdateType.Rooms) return;
            room = ((IndividualRoomActivity)getActivity()).getRoom();
            if(room == null) {
                getActivity().finish();
                return;
            }

            scheduleRefresh();
        }
    }

    private void scheduleRefresh() {
        // A negative delay means the deadline has passed; removing earlier posts keeps at most one
        // run() queued.
        long now = SystemClock.uptimeMillis();
        handler.removeCallbacks(this);
        handler.postDelayed(this,refreshDeadline-now);
    }

    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            // Checks run in order: not resumed, view being filled by run(), no room; only then is
            // the command sent by switch id.
            if(!resumed) return;

            Log.d("IndividualRoomFragment", "onCheckedChanged " + compoundButton.getId() + ": isChecked=" + isChecked);

            if(updatingView) {
                Log.d("IndividualRoomFragment", "Ignoring view update for switch");
                return;
            }

            if(room == null) {
                Log.d("IndividualRoomFragment", "Ignoring update as room is null");
                return;
            }

            switch(compoundButton.getId()) {
                case R.id.switch_manual:
                    setManual(isChecked);
                    break;

                case R.id.switch_window:
                    setWindowOpen(isChecked);
                    break;

                case R.id.switch_forecast:
                    setForecast(isChecked);
                    break;

                case R.id.switch_screen_lock:
                    setScreenLock(isChecked);
                    break;
            }

        }
    };
}
