/*
 * Drives the room screen, its advanced, consumption and quick-config screens and the factory-reset
 * flow against the DominionDevice thermostats that Relay links to the app, then checks both what
 * the screens show and what each device ends up storing. Every test first registers rooms with
 * HouseManager and waits for them to connect, then builds an activity with Robolectric and steers
 * it through clicks, wheel moves or calls on the Thermostat model. Background replies reach the
 * main looper only while the test advances it, so every check goes through await, which idles the
 * looper and sleeps in turns. The field controller always holds the screen that tearDown must
 * close, so a test that moves to a new screen reassigns it.
 */
package com.obronex.cumulus.app.individualroom;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.FirstUseState.ControlModeType;
import com.obronex.cumulus.app.firstuse.FirstUseState.FloorType;
import com.obronex.cumulus.app.firstuse.FirstUseState.RoomType;
import com.obronex.cumulus.app.firstuse.FirstUseState.SensorType;
import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;
import com.obronex.cumulus.app.firstuse.FirstUseState.TimerType;
import com.obronex.cumulus.app.individualroom.factoryreset.FactoryResetActivity;
import com.obronex.cumulus.app.individualroom.factoryreset.ResetCompleteFragment;
import com.obronex.cumulus.app.individualroom.factoryreset.ResetTimeoutFragment;
import com.obronex.cumulus.app.individualroom.setupresult.SetupCompleteFragment;
import com.obronex.cumulus.app.schedule.EditScheduleActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;
import com.obronex.shared.view.ScrollSelectorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class IndividualRoomTest {
    /**
     * Devices brought up by DominionDevice.startHouse, in the order register and openRoom index
     * them.
     */
    private List<DominionDevice> devices;
    /**
     * The open room screen, used by view to find widgets; openReset points it at the reset screen.
     */
    private Activity screen;
    /**
     * The last activity built; tearDown closes only this one, so a test that opens a second screen
     * replaces it here.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        // The relay goes up before the devices, and tearDown stops them in the reverse order.
        Relay.start();
        devices = DominionDevice.startHouse();
    }

    @After
    public void tearDown() {
        // no screen of one test may go on listening in the next
        controller.pause().stop().destroy();
        // Stopped only after the screen is destroyed, so no screen is still reading from a device
        // that is gone.
        DominionDevice.stopHouse();
        Relay.stop();
    }

    /** Registers the first n thermostats of the stand-in house, selects it and connects, as the main screen does. */
    private void register(int n) throws InterruptedException {
        HouseManager houses = HouseManager.getInstance();
        // Every call makes a fresh house, so each test starts from its own empty room list.
        Integer houseId = houses.addHouse("Home");
        for (int i = 0; i < n; i++) {
            // Every registered device joins the zone "Living" under the name "Room i", so device 1
            // becomes "Room 1".
            houses.setupHouse(devices.get(i).peerId, "Room " + i, houseId, "Living");
        }
        houses.selectHouse(houseId);
        // The rooms appear only after this connection request, so the wait below would time out
        // without it.
        CumulusApplication.getInstance().getAppState().requestConnection();
        // Only the first device is awaited; callers needing another room wait on its state
        // themselves.
        await(() -> room(devices.get(0).peerId) != null);
    }

    private static Thermostat room(String peerId) {
        // Returns null until the selected house has seen the device, which is what register polls
        // for.
        return ((DominionHouse) HouseManager.getInstance().getSelectedHouse()).findRoomByPeerId(peerId);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each moving the virtual clock 100 ms and giving the relay's threads
        // 20 ms of real time, so a condition that never holds fails after about ten seconds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Checked once more so a timeout ends in an assertion failure rather than a silent return.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the room screen of the living room once its thermostat has reported its mode. */
    private Thermostat openLivingRoom() throws InterruptedException {
        return openRoom(0, ThermostatMode.AtHome);
    }

    /** Opens the room screen of the n-th stand-in thermostat once it has reported its mode. */
    private Thermostat openRoom(int n, ThermostatMode mode) throws InterruptedException {
        // Registers n + 1 devices so that index n exists; openRoom(1, ...) registers two.
        register(n + 1);
        final Thermostat t = room(devices.get(n).peerId);
        // The screen finds its room by the model id in the extra "id", not by the peer id.
        controller = Robolectric.buildActivity(IndividualRoomActivity.class, new Intent().putExtra("id", t.getId()));
        screen = controller.setup().get();
        // The mode and the floor spec arrive only as the device reports in; without this wait the
        // wheels and switches could show defaults.
        await(() -> t.getThermostatMode() == mode && t.getFloorSpec() != null);
        return t;
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private static int positionOf(ScrollSelectorView selector, Object value) {
        int position = 0;
        // Matching uses equals on boxed values, so callers must pass the wheel's own type: 17.0
        // matches a Double item, 17 would not. The value must be in the adapter, or the scan runs
        // past its end.
        while (!value.equals(selector.getAdapter().getItem(position))) {
            position++;
        }
        return position;
    }

    /** Drags the wheel up by one row, ending on a row boundary, so that it comes to rest on the value. */
    private void drag(int wheel, Object value) {
        ScrollSelectorView selector = view(wheel);
        // Placing the target two rows below the top puts it where a drag of one row leaves it
        // selected.
        selector.setSelection(positionOf(selector, value) - 2);
        shadowOf(getMainLooper()).idle();
        int row = selector.getChildAt(0).getHeight();
        // Starts just above the lower edge of the third row; with rows of 40 px that is y = 119.
        int from = 3 * row - 1;
        // Moves up one row plus the touch slop, so the list travels exactly one row once the slop
        // is used up: with a 40 px row and an 8 px slop the finger goes from 119 to 71.
        int to = from - row - ViewConfiguration.get(screen).getScaledTouchSlop();
        long now = SystemClock.uptimeMillis();
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from, 0));
        // The events are a second apart, so the release is slow and the wheel settles on the row
        // instead of flinging past it.
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_MOVE, 10, to, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(now, now + 2000, MotionEvent.ACTION_UP, 10, to, 0));
    }

    /** Lets the wheel report the value as if the person had scrolled to it. */
    private void pick(int wheel, Object value) throws Exception {
        ScrollSelectorView selector = view(wheel);
        int position = positionOf(selector, value);
        // Reads the wheel's private field "listener" by reflection, so renaming that field breaks
        // every test that uses pick.
        Field listener = ScrollSelectorView.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((ScrollSelectorView.SelectionListener) listener.get(selector)).onSelectionChanged(position);
    }

    private static int stored(DominionDevice d, Attribute a) {
        byte[] v = d.get(a);
        // One byte is read unsigned; two bytes are read little-endian, low byte unsigned, so
        // {0x34, 0x12} gives 0x1234 = 4660, while the high byte keeps its sign through the shift.
        return v.length == 1 ? v[0] & 0xff : (v[0] & 0xff) | v[1] << 8;
    }

    @Test
    public void theRoomsSetTemperaturesAndSwitches() throws Exception {
        final Thermostat t = openLivingRoom();
        final DominionDevice d = devices.get(0);
        // One wheel is moved by touch and the other by its listener, so both routes to the
        // thermostat are covered.
        drag(R.id.adjustable_temp_athome, 23.5);
        pick(R.id.adjustable_temp_awayasleep, 17.0);
        // Compared exactly, so the values must come back unrounded.
        await(() -> t.getHomeTemperature() == 23.5 && t.getAwayTemperature() == 17);

        view(R.id.switch_window).performClick();
        view(R.id.switch_forecast).performClick();
        view(R.id.switch_screen_lock).performClick();
        // Only the forecast switch raises an info dialog: the lock switch, clicked after it,
        // leaves the forecast text as the latest dialog.
        assertEquals(screen.getString(R.string.forecast_enabled_info),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Each switch must reach its own attribute on the device as 1, not just change on screen.
        await(() -> stored(d, Attribute.SYSTEM_WINDOW_OPEN) == 1 && stored(d, Attribute.SYSTEM_INFO_FORECAST_ENABLED) == 1
                && stored(d, Attribute.SYSTEM_UI_SAFETY_LOCK) == 1);
        // what the switches show follows the thermostat
        t.createRoomController().setSafetyLock(false);
        // Turning the lock off through the model, not the screen, shows that the switches follow
        // the model while the window switch stays on.
        final CompoundButton lock = view(R.id.switch_screen_lock);
        await(() -> !lock.isChecked() && ((CompoundButton) view(R.id.switch_window)).isChecked());
        view(R.id.goto_schedule).performClick();
        Intent week = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditScheduleActivity.class.getName(), week.getComponent().getClassName());
        // The week editor receives the model id under "individualroomid"; -1 would mean the extra
        // is missing.
        assertEquals(t.getId(), week.getIntExtra("individualroomid", -1));

        // a living-zone room switches through the house
        view(R.id.switch_manual).performClick();
        await(() -> t.getThermostatMode() == ThermostatMode.Manual);
        // The manual setpoint wheel appears only once the mode has changed.
        assertEquals(View.VISIBLE, view(R.id.manual).getVisibility());
        pick(R.id.adjustable_temp_man, 20.5);
        await(() -> t.getSetpointFor(Mode.MANUAL) == 20.5);
    }

    @Test
    public void advancedSettingsReachTheThermostat() throws Exception {
        // the bedroom: frost protection is a room's own only outside the living zone
        final Thermostat t = openRoom(1, ThermostatMode.Manual);
        final DominionDevice d = devices.get(1);
        view(R.id.goto_advanced).performClick();
        // The advanced screen is built later, so its widgets are null until it appears.
        await(() -> view(R.id.ui_brightness) != null);
        // a room-controlled thermostat has no floor settings to show
        assertEquals(View.GONE, view(R.id.floor_settings_container).getVisibility());
        pick(R.id.adjustable_temp_max_floor, 30.0);
        pick(R.id.adjustable_temp_vacation, 16.0);
        pick(R.id.adjustable_temp_frost_protection, 8.0);
        pick(R.id.adjustable_temp_temperature_warning, 6.0);
        // The brightness wheel holds strings; "7" comes back from the thermostat as 70 in the
        // check below.
        pick(R.id.ui_brightness, "7");
        view(R.id.switch_min_floor_temp).performClick();
        await(() -> t.getMaxFloorTemperature() == 30 && t.getVacationTemperature() == 16 && t.getPauseTemperature() == 8
                && t.getSetpointFor(Mode.TEMPERATURE_WARNING) == 6 && t.getBrightness() == 70 && t.isFloorLimitEnabled());

        // Turning the thermostat off and then frost protection on gives two mode changes that the
        // screen must show without writing back.
        view(R.id.switch_thermostat_on).performClick();
        await(() -> t.getThermostatMode() == ThermostatMode.Off);
        view(R.id.switch_frost_protection).performClick();
        await(() -> t.getThermostatMode() == ThermostatMode.Pause);
        // showing the new state sends nothing back
        for (int i = 0; i < 20; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The device still holds the control mode that the last click wrote.
        assertEquals(4, stored(d, Attribute.SCHEDULER_CONTROL_MODE));
        assertTrue(((CompoundButton) view(R.id.switch_thermostat_on)).isChecked());
    }

    @Test
    public void setpointLimitsFollowTheFloorAndItsControl() throws Exception {
        final Thermostat t = openLivingRoom();
        view(R.id.goto_advanced).performClick();
        await(() -> view(R.id.ui_brightness) != null);
        // Ranges with the default floor spec of the living room.
        assertRange(R.id.adjustable_temp_frost_protection, 5, 9);
        assertRange(R.id.adjustable_temp_temperature_warning, 0, 10);
        assertRange(R.id.adjustable_temp_vacation, 10, 35);
        // hardwood under floor control: capped by the floor's maximum; with the floor limit on
        // the maximum cannot go below the minimum
        t.setFloorSpec(new SetupSettings(TimerType.ON, FloorType.HARDWOOD, RoomType.BEDROOM, SensorType.DEVI_15K,
                ControlModeType.FLOOR, 1000));
        t.createRoomController().setSetpoint(Mode.MAX_FLOOR, 28);
        t.createRoomController().setSetpoint(Mode.MIN_FLOOR, 21);
        t.createRoomController().setFloorComfortEnabled(true);
        // The three floor settings go to the device first; the wheels are checked only after the
        // model has them back.
        await(() -> t.isFloorLimitEnabled() && t.getMaxFloorTemperature() == 28 && t.getMinFloorTemperature() == 21);
        // The wheels rebuild only on a model refresh, so without this the old ranges would remain.
        StatusModel.getInstance().refresh();
        // 39 items are 10 to 28 in half degrees (37 values) plus one padding row at each end.
        await(() -> ((ScrollSelectorView) view(R.id.adjustable_temp_vacation)).getAdapter().getCount() == 39);
        assertRange(R.id.adjustable_temp_vacation, 10, 28);
        // The lower end of the floor maximum follows the minimum of 21.
        assertRange(R.id.adjustable_temp_max_floor, 21, 33);
    }

    private void assertRange(int wheel, double min, double max) {
        ListAdapter adapter = ((ScrollSelectorView) view(wheel)).getAdapter();
        // The wheel has one padding item at each end, so index 1 is the first real value and count
        // - 2 the last; the delta of 0 asks for an exact match.
        assertEquals(min, (Double) adapter.getItem(1), 0);
        assertEquals(max, (Double) adapter.getItem(adapter.getCount() - 2), 0);
    }

    @Test
    public void energyUseAndReadings() throws Exception {
        openLivingRoom();
        view(R.id.goto_consumption).performClick();
        await(() -> view(R.id.all_time_value) != null);
        // on-time in seconds times the installed 150 W
        assertEquals("77.67 kWh", ((TextView) view(R.id.all_time_value)).getText().toString());
        assertEquals("0.00 kWh", ((TextView) view(R.id.seven_day_value)).getText().toString());
        view(R.id.advanced_readings).performClick();
        await(() -> view(R.id.advanced_readings_software) != null);
        String software = ((TextView) view(R.id.advanced_readings_software)).getText().toString();
        assertTrue(software, software.contains("Wi-Fi signal strength: -52db") && software.contains("Serial number: 00001001"));
        assertTrue(((TextView) view(R.id.advanced_readings_statistics)).getText().toString().contains("Relay switchings: 5210"));
    }

    @Test
    public void energySumsNeedAnOutputInRange() throws Exception {
        Thermostat t = openLivingRoom();
        // A 1000 W output makes seconds convert directly: 3600 s is 1 kWh.
        t.setFloorSpec(new SetupSettings(TimerType.ON, FloorType.TILES, RoomType.BATHROOM, SensorType.DEVI_15K,
                ControlModeType.ROOM, 1000));
        t.setConsumption7Days(3600);
        // 36000 s at 1000 W is 10 kWh.
        t.setConsumption30Days(36000);
        view(R.id.goto_consumption).performClick();
        await(() -> view(R.id.all_time_value) != null);
        assertEquals("1.00 kWh", ((TextView) view(R.id.seven_day_value)).getText().toString());
        assertEquals("10.00 kWh", ((TextView) view(R.id.thirty_day_value)).getText().toString());
        // The spec is changed in place, and only a pause and resume makes the screen read it
        // again.
        t.getFloorSpec().output = 3700;
        controller.pause().resume();
        // An output of 3700 W turns the sum into "not applicable" rather than a number.
        assertEquals(screen.getString(R.string.not_applicable), ((TextView) view(R.id.thirty_day_value)).getText().toString());
    }

    @Test
    public void quickConfigSendsTheSettingsAgainAndCompletesOnceConfirmed() throws Exception {
        openLivingRoom();
        view(R.id.goto_advanced).performClick();
        await(() -> view(R.id.edit_config) != null);
        view(R.id.edit_config).performClick();
        // The room screen is paused but not closed; from here controller points at the
        // quick-config screen, so tearDown closes that one.
        controller.pause();
        // The quick-config screen gets the very intent that the room screen started.
        controller = Robolectric.buildActivity(QuickConfigActivity.class, shadowOf(screen).getNextStartedActivity()).setup();
        QuickConfigActivity quick = (QuickConfigActivity) controller.get();
        // The first two steps send the settings again; the complete page appears only once the
        // device has answered.
        quick.onNext();
        quick.onNext();
        await(() -> quick.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SetupCompleteFragment);
        // The device must hold 2 in its confirm response before the flow counts as complete.
        assertEquals(2, stored(devices.get(0), Attribute.SYSTEM_LOCAL_CONFIRM_RESPONSE));
        quick.onNext();
        // The third step closes the flow.
        assertTrue(quick.isFinishing());
    }

    /** Registers the first thermostat alone and opens its reset screen in controller. */
    private Thermostat startReset() throws InterruptedException {
        register(1);
        Thermostat t = room(devices.get(0).peerId);
        controller = Robolectric.buildActivity(FactoryResetActivity.class, new Intent()
                .putExtra("roomPeerId", t.getIdentifier())).setup();
        return t;
    }

    private FactoryResetActivity openReset() throws InterruptedException {
        final Thermostat t = startReset();
        FactoryResetActivity reset = (FactoryResetActivity) controller.get();
        // The reset is sent only once the room has no request outstanding, so onNext would
        // otherwise start from a busy state.
        await(() -> t.getRequestStatus() == Thermostat.RequestStatus.IDLE);
        // Pointed at the reset screen so that shadow calls on screen use it.
        screen = reset;
        reset.onNext();
        return reset;
    }

    @Test
    public void factoryResetWaitsForTheThermostatThenGoesToFirstUse() throws Exception {
        FactoryResetActivity reset = openReset();
        await(() -> current(reset) instanceof ResetCompleteFragment);
        // The reset reaches the device as 3 in its confirm request.
        assertEquals(3, stored(devices.get(0), Attribute.SYSTEM_LOCAL_CONFIRM_REQUEST));
        // A finished reset takes the room out of the house; with one room the list is empty.
        assertTrue(HouseManager.getInstance().getSelectedHouse().getRoomList().isEmpty());
        reset.onNext();
        assertTrue(reset.isFinishing());
        assertEquals("com.obronex.cumulus.app.firstuse.FirstUseActivity",
                shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // Resetting the only room also leaves the account unregistered, and the app then starts
        // first use.
        assertTrue(!AccountManager.getInstance().isRegistered());
    }

    @Test
    public void aResetThatTimesOutCanBeSentAgain() throws Exception {
        FactoryResetActivity reset = openReset();
        // A muted device leaves the request unanswered, so the states below are set by hand.
        devices.get(0).mute(true);
        Thermostat t = room(devices.get(0).peerId);
        // a final state counts only after IN_PROGRESS
        status(t, Thermostat.RequestStatus.TIMED_OUT);
        // A timeout with no IN_PROGRESS before it still leaves the help guide on screen.
        assertEquals("HelpGuideFragment", current(reset).getClass().getSimpleName());
        status(t, Thermostat.RequestStatus.IN_PROGRESS);
        status(t, Thermostat.RequestStatus.TIMED_OUT);
        assertTrue(current(reset) instanceof ResetTimeoutFragment);
        reset.onNext();
        // The retry swaps fragments through the looper, so it must be idled before checking.
        shadowOf(getMainLooper()).idle();
        assertEquals("HelpGuideFragment", current(reset).getClass().getSimpleName());
    }

    @Test
    public void aResetGoesOnAfterTheScreenTurns() throws Exception {
        Thermostat t = startReset();
        // recreate destroys the activity and builds a new one, as a turn of the screen does; the
        // new instance must be read from controller again.
        controller.recreate();
        FactoryResetActivity reset = (FactoryResetActivity) controller.get();
        // the screen's stop and start drop and take up the connection again
        await(() -> ConnectManager.getInstance().isConnected(t.getIdentifier()));
        reset.onNext();
        await(() -> current(reset) instanceof ResetCompleteFragment);
    }

    @Test
    public void aResetForARoomGoneMeanwhileCloses() throws Exception {
        Thermostat t = startReset();
        FactoryResetActivity reset = (FactoryResetActivity) controller.get();
        controller.pause();
        // The room goes while the screen is paused, so the screen sees the change only on resume.
        HouseManager.getInstance().getSelectedHouse().removeRoom(t);
        shadowOf(getMainLooper()).idle();
        controller.resume();
        reset.onNext();
        assertTrue(reset.isFinishing());
    }

    private static void status(Thermostat t, Thermostat.RequestStatus s) {
        // The status is set on the model and a refresh tells every listener; idling lets the
        // screen show the new page before the caller checks it.
        t.setRequestStatus(s);
        StatusModel.getInstance().refresh();
        shadowOf(getMainLooper()).idle();
    }

    private static Object current(FactoryResetActivity reset) {
        // The reset pages all live in R.id.container, so this returns the page on screen.
        return reset.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
