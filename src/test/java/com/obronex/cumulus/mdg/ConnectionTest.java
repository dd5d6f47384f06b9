/*
 * Checks the path from ConnectManager through DeviceConnection to DeviceDataModel, and the byte
 * codecs in DominionMapping. The first test opens a Marker screen over a house of three
 * DominionDevice rooms and follows values in both directions, including a muted device that forces
 * a reconnect. The next two feed raw bytes straight to ConnectManager's peer listener and to the
 * data model. The last one decodes temperatures, date-times and week schedules. tearDown stops the
 * devices and the relay after every test.
 */
package com.obronex.cumulus.mdg;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;

import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.DeviceConnection;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.DominionMapping;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.ModelUpdateHandler;
import com.obronex.cumulus.core.NotificationItem;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /** A Marker screen (MainActivity, ...): it connects through ActivityLifecycleTracker. */
    public static class Screen extends Activity implements Marker { }

    @After
    public void tearDown() {
        DominionDevice.stopHouse();
        Relay.stop();
    }

    /** Waits for the stand-ins while the app's clock runs, 100 ms a step. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1500 steps, which is 150 s of looper time, leaving room for the silent period of
        // over 10 s and the reconnect.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Thermostat room(int id) {
        // Looks the id up in the selected house and casts it, so it must be a thermostat's id.
        return (Thermostat) HouseManager.getInstance().getSelectedHouse().getRoomById(id);
    }

    @Test
    public void aScreenShowsTheHouseAndWritesGoBothWays() throws Exception {
        Relay.start();
        List<DominionDevice> devices = DominionDevice.startHouse();
        HouseManager houses = HouseManager.getInstance();
        Integer houseId = houses.addHouse("Home");
        for (int i = 0; i < 3; i++) {
            houses.setupHouse(devices.get(i).peerId, "Room " + i, houseId, "Living");
        }
        houses.selectHouse(houseId);
        // Building a Marker screen is what starts the connections.
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        // the rooms are loaded once the library reports the control connection
        await(() -> houses.getSelectedHouse().getRoomList().size() == 3);
        // The "Room i" names given at setup are replaced by the names read from the devices, which
        // is why the wait below looks for "Bathroom".
        final int living = houses.getSelectedHouse().getRoomList().get(0).getId();
        final int bathroom = houses.getSelectedHouse().getRoomList().get(2).getId();
        final StatusModel status = StatusModel.getInstance();
        await(() -> "Bathroom".equals(room(bathroom).getName()) && status.getNotifications().size() == 1);
        Thermostat t = (Thermostat) status.getRoom(living);
        assertEquals("Living room", t.getName());
        // The devices start at 21.5 in the living room, in AtHome mode, with one overheat alarm
        // raised by the bathroom.
        assertEquals(21.5, t.getRoomTemperature(), 0);
        assertEquals(ThermostatMode.AtHome, status.getHouseMode());
        NotificationItem alarm = status.getNotifications().get(0);
        assertEquals("Bathroom", alarm.getDevice().getName());
        assertEquals(R.string.system_status_alarm_overheat_description, alarm.getDescriptionResId());

        DominionDevice device = DominionDevice.find(t.getIdentifier());
        t.createRoomController().setSetpoint(Mode.AT_HOME, 23.5);
        await(() -> t.getHomeTemperature() == 23.5);
        // 23.5 is stored as the low byte first in hundredths: 0x092E is 2350.
        assertArrayEquals(new byte[]{0x2e, 0x09}, device.get(Attribute.SCHEDULER_SETPOINT_COMFORT));

        // A silent connection: pinged, closed after more than 10 s without data, then called
        // again; the value stored while it was silent reaches the app through the new call.
        device.mute(true);
        long mutedAt = SystemClock.elapsedRealtime();
        t.createRoomController().setSetpoint(Mode.AT_HOME, 24);
        // 24 in hundredths is 2400 = 0x0960, so a low byte of 0x60 shows the device stored it
        // while the app still reads 23.5 over the muted connection.
        await(() -> device.get(Attribute.SCHEDULER_SETPOINT_COMFORT)[0] == 0x60);
        assertEquals(23.5, t.getHomeTemperature(), 0);
        await(() -> t.getHomeTemperature() == 24);
        // The new value only arrived after more than 10 s, through the connection made again.
        assertTrue(SystemClock.elapsedRealtime() - mutedAt > 10000);

        // Stopping the only Marker screen closes the peer connections.
        screen.pause().stop();
        assertFalse(ConnectManager.getInstance().isConnected(t.getIdentifier()));
    }

    /**
     * A PeerConnection that sends nothing and only records whether it was closed.
     */
    private static class Call implements PeerConnection {
        boolean closed;
        public void sendMessage(MessageBuilder message) { }
        public void sendData(byte[] values, int offset, int length) { }
        public String getPeerId() { return "p"; }
        public void close() { closed = true; }
    }

    @Test
    public void theFirstMessageAfterAConnectStartsWithZero() {
        ConnectManager manager = ConnectManager.getInstance();
        final List<byte[]> values = new ArrayList<>();
        // Records the value of domain 2, attribute 0x1234 each time the model changes.
        manager.addPeer(new DeviceConnection("p", new ModelUpdateHandler() {
            @Override
            public void onModelChanged(DeviceDataModel model) {
                values.add(model.getValue(2, 0x1234));
            }
        }));
        // One record: domain 2, attribute 0x1234 low byte first, length 1, value 7.
        byte[] record = {2, 0x34, 0x12, 1, 7};
        // The leading data byte is first 1, then 0: with 1 the call is closed and the peer is not
        // connected, with 0 it is kept and the record applied, so one value is recorded.
        for (int first = 1; first >= 0; first--) {
            Call call = new Call();
            manager.peerListener.onPeerStateChanged(call, RoutingState.routing_connected);
            shadowOf(getMainLooper()).idle();
            byte[] data = new byte[6];
            data[0] = (byte) first;
            System.arraycopy(record, 0, data, 1, 5);
            manager.peerListener.onPeerDataReceived(call, data);
            shadowOf(getMainLooper()).idle();
            assertEquals(first == 1, call.closed);
            assertEquals(first == 0, manager.isConnected("p"));
        }
        assertEquals(1, values.size());
        assertArrayEquals(new byte[]{7}, values.get(0));
        // Removes "p" so the singleton carries no peer into other tests.
        manager.removePeer("p");
    }

    @Test
    public void recordsAreReadByTheirLengthAndATruncatedOneIsDropped() {
        DeviceDataModel model = new DeviceDataModel();
        // Records are a domain byte, a two-byte attribute low byte first, a length and the value:
        // 207/0x7810 gets 34 08, 3/1 gets an empty value, and 4/1 announces 2 bytes with only one
        // left, so it is dropped.
        model.appendBytes(new byte[]{(byte) 207, 0x10, 0x78, 2, 0x34, 0x08, 3, 1, 0, 0, 4, 1, 0, 2, 5}, 0);
        assertArrayEquals(new byte[]{0x34, 0x08}, model.getValue(207, 0x7810));
        assertArrayEquals(new byte[0], model.getValue(3, 1));
        assertNull(model.getValue(4, 1));
    }

    @Test
    public void temperaturesDatesAndWeeksDecode() {
        // Hundredths with the low byte first: 0x0834 = 2100 gives 21.0 and 0xFE0C, signed, is -500
        // giving -5.0; a single byte decodes to null.
        assertEquals(21.0, DominionMapping.decodeTemperature(new byte[]{0x34, 0x08}), 0);
        assertEquals(-5.0, DominionMapping.decodeTemperature(new byte[]{0x0C, (byte) 0xFE}), 0);
        assertNull(DominionMapping.decodeTemperature(new byte[]{0x34}));

        Date date = new Date(1715780730000L); // Wednesday 2024-05-15 13:45:30 UTC
        byte[] bytes = DominionMapping.encodeDateTime(date);
        // The bytes are seconds, minutes, hours, the day of month in the low five bits with a
        // weekday number shifted into the top three, the month and the year within the century.
        assertArrayEquals(new byte[]{30, 45, 13, 15 | 3 << 5, 5, 24}, bytes);
        assertEquals(date, DominionMapping.decodeDateTime(bytes, 0));

        byte[] week = new byte[29];
        week[1] = (byte) 0x86; // Monday 06:00
        week[2] = (byte) 0xA8; // to 08:15
        // At offset 2 a 28-byte array gives null while the 29-byte one decodes; Monday's slot runs
        // from 360 minutes (6 h) to 495 minutes (8 h 15 min) of the day.
        assertNull(DominionMapping.decodeWeek(new byte[28], 2));
        List<ModeSchedule> monday = DominionMapping.decodeWeek(week, 2).get(0);
        assertEquals(360, monday.get(0).getStart());
        assertEquals(495, monday.get(0).getEnd());
    }
}
