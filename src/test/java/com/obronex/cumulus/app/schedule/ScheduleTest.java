/*
 * Tests the schedule list, the week editor and room zones against three DominionDevice
 * thermostats, checking what each device stores once the app writes it. setUp registers a living
 * room and a bathroom in the zone "Living" and a bedroom in "None", connects, and waits until all
 * three have reported their week. The helpers open the editor through the schedule list, zoom in
 * on a day and turn times of day into touches on the day's ring, while day and zone decode what a
 * device holds so tests compare it with lists built by home. Days count from 0 (Monday) to 6
 * (Sunday), and times are minutes after midnight.
 */
package com.obronex.cumulus.app.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.DominionMapping;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.view.EditScheduleView;
import com.obronex.devi.smartapp.R;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

/** The week editor and the living zone, on the stand-in thermostats (stubs/standin/house.properties). */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * The peer ids of three devices that DominionDevice.startHouse brings up; setUp registers them
     * under fixed names.
     */
    static final String LIVING = "277f7b3572d1445718e58009f1069a4bcef2f8969d674275f1b6e54853adbce9";
    static final String BEDROOM = "de7a2902d131be1591fb08f06974342bb0ba8c0cdc517db40ed393a88a10a2e8";
    static final String BATHROOM = "18e84063d34e2ff6128b57ac51c8584d5eef9622350ace01e4513c40ee0e6328";
    /**
     * The id of the house set up in setUp; roomsMoveBetweenZones reads the saved room order from
     * it.
     */
    int houseId;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        DominionDevice.startHouse();
        HouseManager houses = HouseManager.getInstance();
        houseId = houses.addHouse("Home");
        houses.setupHouse(LIVING, "Living room", houseId, "Living");
        houses.setupHouse(BEDROOM, "Bedroom", houseId, "None");
        houses.setupHouse(BATHROOM, "Bathroom", houseId, "Living");
        houses.selectHouse(houseId);
        CumulusApplication.getInstance().getAppState().requestConnection();
        // The bedroom must also be ready, since the first test switches its mode as soon as the
        // editor is open.
        waitFor(() -> room(LIVING) != null && room(BEDROOM) != null && room(BATHROOM) != null
                && room(LIVING).getSchedule() != null && room(BEDROOM).getSchedule() != null
                && room(BATHROOM).getSchedule() != null && room(BEDROOM).isReady());
    }

    @After
    public void tearDown() {
        // Three seconds of virtual time run any writes still waiting on the main looper before the
        // devices stop.
        idle();
        DominionDevice.stopHouse();
        Relay.stop();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // idle runs only what is due now and does not move the clock; timed work needs the
            // idle helper below.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // About ten seconds of real time at most, then a failure rather than a hang.
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        // Moves the virtual clock three seconds, long enough for the zoom and the screen's delayed
        // tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    static Thermostat room(String peerId) {
        for (Device d : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
            // Every device of the house is assumed to be a Thermostat; null if the peer id is not
            // registered.
            if (((Thermostat) d).getIdentifier().equals(peerId)) return (Thermostat) d;
        }
        return null;
    }

    /** A day of the week the thermostat holds. */
    static List<ModeSchedule> day(String peerId, int day) {
        // SCHEDULER_WEEK holds two periods a day, hence the 2; a third or later period goes to
        // SCHEDULER_WEEK_2.
        return DominionMapping.decodeWeek(DominionDevice.find(peerId).get(Attribute.SCHEDULER_WEEK), 2).get(day);
    }

    static String zone(String peerId) {
        return DominionMapping.decodeString(DominionDevice.find(peerId).get(Attribute.SYSTEM_ZONE_NAME));
    }

    static List<ModeSchedule> home(int... minutes) {
        List<ModeSchedule> list = new ArrayList<>();
        // Takes start and end in pairs, so home(330, 495) is one AtHome period 05:30–08:15; an odd
        // count of arguments throws.
        for (int i = 0; i < minutes.length; i += 2) list.add(new ModeSchedule(ThermostatMode.AtHome, minutes[i], minutes[i + 1]));
        return list;
    }

    /** Opens the week editor by a tap on the room's row (or the living zone's) of the schedule list. */
    static EditScheduleActivity editor(String peerId) {
        ScheduleActivity schedules = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The list is the first child of the glass pane; in edit mode a DragSortListView takes its
        // place.
        ListView list = (ListView) ((ViewGroup) schedules.findViewById(R.id.glassPane)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            ScheduleItem item = (ScheduleItem) list.getItemAtPosition(i);
            // Rows are matched by identity with the room in the model, either as the room's own
            // row or as a zone row that holds it.
            if (item.room == room(peerId) || item.rooms != null && item.rooms.contains(room(peerId))) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(schedules).getNextStartedActivity();
        // The editor is built from the intent that the tap started, so it gets the same room or
        // zone ids.
        return Robolectric.buildActivity(EditScheduleActivity.class, intent).setup().get();
    }

    static EditScheduleView dayView(EditScheduleActivity a, int day) {
        ViewGroup grid = (ViewGroup) ((ViewGroup) a.findViewById(R.id.middleView)).getChildAt(0);
        for (int i = 0; ; i++) {
            // Finds the day by getWeekDay rather than by position, so the grid's order does not
            // matter.
            if (((EditScheduleView) grid.getChildAt(i)).getWeekDay() == day) return (EditScheduleView) grid.getChildAt(i);
        }
    }

    /** Taps a day in the week grid and waits for it to zoom in; a drawn frame places its ring. */
    static EditScheduleView zoom(EditScheduleActivity a, int day) {
        EditScheduleView v = dayView(a, day);
        v.performClick();
        idle();
        // The bitmap matches the view's size, so the ring is laid out at the size the touches
        // later assume.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
        return v;
    }

    /** A touch on the day's ring at the given time of day. */
    static void touch(View v, int action, int minute) {
        touch(v, action, minute, 0);
    }

    /** A touch this far outside the ring: at just under the reach, a handle a little aside is out of reach. */
    static void touch(View v, int action, double minute, double outside) {
        // Minute 0 is at the top and the clock runs clockwise: with a 500 px view the radius is
        // (int) (0.8 * 250) = 200, and minute 360 lands 200 px right of the centre.
        double angle = minute * 2 * Math.PI / 1440, r = (int) (0.8 * v.getWidth() / 2) + outside;
        long t = SystemClock.uptimeMillis();
        // x grows with the sine and y shrinks with the cosine, since screen y grows downward.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, (float) (v.getWidth() / 2 + Math.sin(angle) * r),
                (float) (v.getHeight() / 2 - Math.cos(angle) * r), 0));
    }

    static void drag(View v, int from, int to) {
        // A press, a move and a release all at once, so the handle goes straight to its new time.
        touch(v, MotionEvent.ACTION_DOWN, from);
        touch(v, MotionEvent.ACTION_MOVE, to);
        touch(v, MotionEvent.ACTION_UP, to);
    }

    @Test
    public void editRoomWeekManualAndCopy() throws Exception {
        EditScheduleActivity a = editor(BEDROOM);
        View manual = a.findViewById(R.id.switch1);
        // The editor's switch returns the bedroom from manual to its week, and the device stores
        // control mode 0.
        manual.performClick();
        waitFor(() -> room(BEDROOM).getThermostatMode() == ThermostatMode.AtHome);
        assertEquals(0, DominionDevice.find(BEDROOM).get(Attribute.SCHEDULER_CONTROL_MODE)[0]);

        // Monday 05:30-07:00: its end dragged to 08:10 lands on the quarter, 08:15
        drag(zoom(a, 0), 7 * 60, 8 * 60 + 10);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // 330, 495, 1260 and 1380 are 05:30, 08:15, 21:00 and 23:00; only the end dragged to 08:10
        // changed, lifted to 08:15.
        waitFor(() -> day(BEDROOM, 0).equals(home(330, 495, 1260, 1380)));

        // copied to Wednesday only
        idle();
        zoom(a, 0);
        // Only the press reaches the copy button, which starts the copy and lets the next tap pick
        // a target day.
        a.findViewById(R.id.button).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle();
        dayView(a, 2).performClick();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        waitFor(() -> day(BEDROOM, 2).equals(home(330, 495, 1260, 1380)));
        // Tuesday and the living room's Wednesday stay as they were, so the copy reached only the
        // day tapped.
        assertEquals(home(330, 420, 1260, 1380), day(BEDROOM, 1));
        assertEquals(home(360, 480, 960, 1350), day(LIVING, 2));
    }

    @Test
    public void tapsOnAnEndQuarterKeepTheRestOfTheDay() throws Exception {
        EditScheduleActivity a = editor(LIVING);
        // Sunday 07:00-23:00, dragged to end at midnight
        EditScheduleView sunday = zoom(a, 6);
        // 1439 is the last minute of the day, so the end sits at midnight.
        drag(sunday, 1380, 1439);
        // a tap at 23:45, beside the midnight handle, ends the day there; one on the new end, beside
        // its handle, leaves it as it is
        double reach = a.getResources().getDimension(R.dimen.edit_schedule_handle_max_touch_distance) - 0.1;
        touch(sunday, MotionEvent.ACTION_DOWN, 1425, reach);
        touch(sunday, MotionEvent.ACTION_UP, 1425, reach);
        touch(sunday, MotionEvent.ACTION_DOWN, 1418, reach);
        touch(sunday, MotionEvent.ACTION_UP, 1418, reach);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // The second tap, beside the new end, leaves 1425 (23:45) as it is.
        waitFor(() -> day(LIVING, 6).equals(home(420, 1425)));
    }

    @Test
    public void livingZoneWeekWarnsOnShortGaps() throws Exception {
        EditScheduleActivity a = editor(LIVING);
        // Sunday 07:00-23:00; a tap at 01:00 adds an hour before it, 5 hours apart: saved at once
        EditScheduleView sunday = zoom(a, 6);
        // A tap on an empty part of the ring adds an hour there: 60 to 120, five hours before the
        // 07:00 start.
        touch(sunday, MotionEvent.ACTION_DOWN, 60);
        touch(sunday, MotionEvent.ACTION_UP, 60);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // A gap of 300 minutes raises no warning, so the week is saved at once.
        assertNull(ShadowDialog.getLatestDialog());
        // each thermostat of the zone echoes the week on its own
        waitFor(() -> day(BATHROOM, 6).equals(home(60, 120, 420, 1380)) && day(LIVING, 6).equals(home(60, 120, 420, 1380)));
        assertEquals(home(60, 120, 420, 1380), day(LIVING, 6));
        // The bedroom is in the zone "None", so the living zone's week does not reach it.
        assertEquals(home(330, 420, 1260, 1380), day(BEDROOM, 6));

        // 07:00 moved to 03:00, an hour after 02:00: only the dialog's OK saves it
        idle();
        // The start moves from 420 to 180, leaving 60 minutes after the 02:00 end, which raises
        // the warning.
        drag(zoom(a, 6), 7 * 60, 3 * 60);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        idle();
        // The device keeps the old week while the dialog is open.
        assertEquals(home(60, 120, 420, 1380), day(LIVING, 6));
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> day(LIVING, 6).equals(home(60, 120, 180, 1380)));
    }

    @Test
    public void roomsMoveBetweenZones() throws Exception {
        ScheduleActivity a = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        ViewGroup pane = a.findViewById(R.id.glassPane);
        ListView list = (ListView) pane.getChildAt(0);
        assertEquals("Living", ((ScheduleItem) list.getItemAtPosition(0)).zone);
        // Row 1 stands for both rooms of the zone "Living", so the normal list shows three rows.
        assertEquals(2, ((ScheduleItem) list.getItemAtPosition(1)).rooms.size());
        assertEquals("None", ((ScheduleItem) list.getItemAtPosition(2)).zone);

        // [Living, Living room, Bathroom, None, Bedroom] -> [Living, Bedroom, Living room, None, Bathroom]
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit));
        DragSortListView drag = (DragSortListView) pane.getChildAt(0);
        // In edit mode every room has its own row, five in all, with the bedroom last under
        // "None".
        assertEquals(BEDROOM, ((Thermostat) ((ScheduleItem) drag.getItemAtPosition(4)).room).getIdentifier());
        // After this move the order is [Living, Bedroom, Living room, Bathroom, None]; the next
        // move puts the bathroom after "None".
        drag.moveItem(4, 1);
        drag.moveItem(3, 4);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_ok));
        // The new zones are written to the devices as their zone name, which zone decodes.
        waitFor(() -> "Living".equals(zone(BEDROOM)) && "None".equals(zone(BATHROOM)));
        assertEquals("Living", zone(LIVING));
        List<String> order = new ArrayList<>();
        // The order of loadRooms follows the edited list, not the order of registration.
        for (Thermostat t : AccountManager.getInstance().loadRooms(houseId)) order.add(t.getName());
        assertEquals(Arrays.asList("Bedroom", "Living room", "Bathroom"), order);
    }

    @Test
    public void closedScheduleScreensStopFollowingTheModel() throws Exception {
        // Reads StatusModel's private list "listeners" by reflection, so its name and type are
        // tied to this test.
        Field field = StatusModel.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(StatusModel.getInstance());
        int before = listeners.size();
        ActivityController<ScheduleActivity> schedules = Robolectric.buildActivity(ScheduleActivity.class).setup();
        Intent intent = new Intent();
        EditScheduleActivity.putRoomId(intent, room(BEDROOM).getId());
        // the week editor is left for a while and opened again, then both screens are closed
        ActivityController<EditScheduleActivity> editor = Robolectric.buildActivity(EditScheduleActivity.class, intent).setup();
        // A stop and restart in the middle checks that a listener added again on return is removed
        // too when the screen is closed.
        editor.pause().stop().restart().resume().pause().stop().destroy();
        schedules.pause().stop().destroy();
        // Any screen still listening after destroy would leave the list longer than before.
        assertEquals(before, listeners.size());
    }

    @Test
    public void weekGoesOutInQuarterHoursInOneOrTwoLayouts() throws Exception {
        // Firmware 1.0 from build 89 takes five periods a day: the first two in SCHEDULER_WEEK,
        // the other three in SCHEDULER_WEEK_2; out of order here, sorted on the way
        Thermostat t = room(LIVING);
        // Firmware 1.0 with build 89 makes the model write five periods a day over two attributes.
        t.setFirmwareVersion("1.0");
        t.setBuildNumber(89);
        List<ModeSchedule> five = home(1320, 1440, 0, 75, 405, 480, 735, 810, 1050, 1125);
        // Only Sunday (6) is written, so the other days keep what setUp read.
        t.createRoomController().setTimeSlots(five, Collections.singletonList(6));
        // SCHEDULER_WEEK_2 is decoded with three periods a day; the wait ends once Sunday has all
        // three there.
        waitFor(() -> DominionMapping.decodeWeek(DominionDevice.find(LIVING).get(Attribute.SCHEDULER_WEEK_2), 3).get(6).size() == 3);
        // Sorts the same list that the lambda below captures, so the last check compares against
        // the sorted order.
        Collections.sort(five);
        assertEquals(five.subList(0, 2), day(LIVING, 6));
        assertEquals(five.subList(2, 5), DominionMapping.decodeWeek(DominionDevice.find(LIVING).get(Attribute.SCHEDULER_WEEK_2), 3).get(6));
        // 06:45 is hour 6, quarter 3, with the set bit
        assertEquals((byte) 0xE6, DominionDevice.find(LIVING).get(Attribute.SCHEDULER_WEEK)[1 + 6 * 4 + 2]);
        // The model also reads the five periods back from the devices in sorted order.
        waitFor(() -> room(LIVING).getSchedule().get(6).equals(five));
    }
}
