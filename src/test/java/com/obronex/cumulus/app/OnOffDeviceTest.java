/*
 * Drives the on/off device screens under Robolectric against a house of DominionDevice instances
 * reached through Relay. setUp starts Relay and then the house. tearDown destroys the activity the
 * test opened and then stops them in reverse, so every test must call open before it ends. room
 * registers both devices as one house, asks for a connection and polls until the chosen thermostat
 * has reported its mode, schedule and floor spec. Assertions then read the app's views, and
 * through stored the bytes the devices hold.
 */
package com.obronex.cumulus.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obronex.cumulus.app.individualroom.ConvertActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class OnOffDeviceTest {
    /**
     * room registers index 0 as the living room and index 1 as the bedroom; the tests pick a
     * thermostat by that index.
     */
    private List<DominionDevice> devices;
    /**
     * Set only by open, and tearDown always drives it to destroyed, so a test that never opens a
     * screen leaves it null and fails in tearDown.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        devices = DominionDevice.startHouse();
    }

    @After
    public void tearDown() {
        // The activity goes first, then the house, and Relay last, the reverse of the order setUp
        // starts them in.
        controller.pause().stop().destroy();
        DominionDevice.stopHouse();
        Relay.stop();
    }

    /** Registers the living room and the bedroom as the setup does, and waits for room n's report. */
    private Thermostat room(int n, ThermostatMode mode) throws InterruptedException {
        HouseManager houses = HouseManager.getInstance();
        Integer houseId = houses.addHouse("Home");
        houses.setupHouse(devices.get(0).peerId, "Living room", houseId, "Living");
        houses.setupHouse(devices.get(1).peerId, "Bedroom", houseId, "None");
        houses.selectHouse(houseId);
        // Registering rooms does not connect by itself; requestConnection starts it, and the wait
        // passes only once both rooms appear in the selected house.
        CumulusApplication.getInstance().getAppState().requestConnection();
        await(() -> HouseManager.getInstance().getSelectedHouse().getRoomList().size() == 2);
        // The room is found by the device's peerId rather than by list position, so n picks a
        // device and not a row.
        final Thermostat t = ((DominionHouse) houses.getSelectedHouse()).findRoomByPeerId(devices.get(n).peerId);
        // Mode alone is not enough, since the screens also read the schedule and floor spec; with
        // n = 1 and Manual this returns once the bedroom has reported Manual and both of those.
        await(() -> t.getThermostatMode() == mode && t.getSchedule() != null && t.getFloorSpec() != null);
        return t;
    }

    private void open(Class<? extends Activity> type, Intent intent) {
        controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller.get();
    }

    /**
     * Up to 500 rounds of 100 ms looper time plus a 20 ms real sleep let posted callbacks run and
     * the device threads answer. That is about 50 s of app time and 10 s of real time before
     * assertTrue fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int stored(DominionDevice d, Attribute a) {
        // The first byte is masked to 0..255, so a stored value above 127 is not read as negative.
        return d.get(a)[0] & 0xff;
    }

    @Test
    public void theListShowsEachRoomOnOrOffAndOpensIt() throws Exception {
        final Thermostat t = room(1, ThermostatMode.Manual);
        // The bedroom is switched off through the core controller, not the screen, so the list has
        // to show a state it never set itself.
        t.createRoomController().setOffState(true);
        await(() -> t.getThermostatMode() == ThermostatMode.Off);
        open(OnOffDeviceListActivity.class, new Intent());
        ListView list = screen.findViewById(R.id.onoff_device_list);
        // Rows follow the room list order; with two rooms the other row is at 1 - i, e.g. i = 1
        // gives row 0.
        int i = HouseManager.getInstance().getSelectedHouse().getRoomList().indexOf(t);
        View row = list.getAdapter().getView(i, null, list);
        assertEquals(t.getName(), text(row, R.id.onoff_device_list_item_textview_name));
        assertEquals("Off", text(row, R.id.onoff_device_list_item_textview_state));
        // The other room was never switched off, so its row reads On.
        assertEquals("On", text(list.getAdapter().getView(1 - i, null, list), R.id.onoff_device_list_item_textview_state));
        // The row click must start OnOffDeviceActivity with the room's id under item_id, the extra
        // the next test opens that screen with.
        list.performItemClick(row, i, i);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(OnOffDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(t.getId(), next.getIntExtra("item_id", -1));
    }

    @Test
    public void aRoomIsSwitchedOffLockedAndDimmed() throws Exception {
        // the bedroom runs in manual: switching it off must not switch it back to its schedule
        final Thermostat t = room(1, ThermostatMode.Manual);
        final DominionDevice d = devices.get(1);
        open(OnOffDeviceActivity.class, new Intent().putExtra("item_id", t.getId()));
        CompoundButton control = screen.findViewById(R.id.switch_control);
        // The switch starts checked because the bedroom is running in Manual.
        assertTrue(control.isChecked());
        control.performClick();
        screen.findViewById(R.id.switch_screen_lock).performClick();
        SeekBar bar = screen.findViewById(R.id.seek_bar_brightness);
        // setProgress alone sends nothing; the value is committed through onStopTrackingTouch, as
        // when a finger lifts. The wait below expects progress 4 to come back as brightness 50.
        bar.setProgress(4);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        await(() -> t.getThermostatMode() == ThermostatMode.Off && t.isSafetyLock() && t.getBrightness() == 50);
        // A further second of clock time after the target state is reached, so a late change away
        // from Off would still show in the assertions below.
        for (int i = 0; i < 10; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(ThermostatMode.Off, t.getThermostatMode());
        // The device's stored SCHEDULER_CONTROL_MODE byte must read 2 after the switch-off.
        assertEquals(2, stored(d, Attribute.SCHEDULER_CONTROL_MODE));
        assertFalse(control.isChecked());
    }

    @Test
    public void moreInformationShowsTheThermostatsReadings() throws Exception {
        // The screen opens only after the living room has reported AtHome with its schedule, so
        // the values it shows are already present.
        Thermostat t = room(0, ThermostatMode.AtHome);
        open(OnOffDeviceMoreInformationActivity.class, new Intent().putExtra("item_id", t.getId()));
        View root = screen.getWindow().getDecorView();
        // Each expected text is a value device 0 reports, as the screen formats it; Monday shows
        // two periods joined by a comma.
        assertEquals("-52db", text(root, R.id.wifi_signal_strength_value));
        assertEquals("06:00-08:00, 16:00-22:30", text(root, R.id.scheduele_monday_value));
        assertEquals("07:00-23:00", text(root, R.id.scheduele_sunday_value));
        assertEquals("5210", text(root, R.id.relay_shifts_value));
    }

    @Test
    public void convertSwitchesTheThermostatRoomToASwitch() throws Exception {
        Thermostat t = room(0, ThermostatMode.AtHome);
        // This screen takes the room's id under "room id", not item_id.
        open(ConvertActivity.class, new Intent().putExtra("room id", t.getId()));
        View root = screen.getWindow().getDecorView();
        assertEquals(screen.getString(R.string.convert_to_switch_header), text(root, R.id.convert_header));
        // Confirming finishes the screen at once, while the switch-mode change reaches the room
        // only afterwards, hence the wait.
        root.findViewById(R.id.setup_button_right).performClick();
        assertTrue(screen.isFinishing());
        await(t::isSwitchMode);
        // Device 0 then holds 1 in SYSTEM_SWITCH_MODE.
        assertEquals(1, stored(devices.get(0), Attribute.SYSTEM_SWITCH_MODE));
    }
}
