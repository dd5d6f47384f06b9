/*
 * Robolectric tests that drive MainActivity against three running devices and a relay, tapping
 * buttons and overlays and then checking both the app's model (StatusModel, HouseManager) and the
 * attributes the devices themselves report. setUp starts the relay and the devices and registers
 * them as one house; each test opens a screen, and tearDown closes it and stops the devices and
 * relay, so every test must assign screen. The helpers pair each action with settle, which moves
 * the simulated clock and drains the main looper, while await polls a condition using both
 * simulated and real time. Room indices 0, 1 and 2 are the living room, bedroom and bathroom.
 */
package com.obronex.cumulus.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.SplashActivity;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.cumulus.app.schedule.ScheduleActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HeatingMode;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.devi.smartapp.R;
import com.squareup.timessquare.CalendarPickerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

/** The main screen on the stand-in house: living room, bedroom (manual, own zone), bathroom (an alarm). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private List<DominionDevice> devices;
    private int homeId;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        devices = DominionDevice.startHouse();
        HouseManager houses = HouseManager.getInstance();
        homeId = houses.addHouse("Home");
        // The arguments are the device's peer id, room name, house id and zone name; the bedroom's
        // zone None keeps it out of the living zone.
        houses.setupHouse(devices.get(0).peerId, "Living room", homeId, "Living");
        houses.setupHouse(devices.get(1).peerId, "Bedroom", homeId, "None");
        houses.setupHouse(devices.get(2).peerId, "Bathroom", homeId, "Living");
        // The house is selected before any screen opens, so the main screen starts on Home.
        houses.selectHouse(homeId);
    }

    @After
    public void tearDown() {
        // The status model outlives the test: the screen must let go of it
        screen.pause().stop().destroy();
        // Devices stop before the relay, the reverse of the order they started in.
        DominionDevice.stopHouse();
        Relay.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s of both simulated and real time; the real sleep
        // gives work off the main looper time to arrive, and draining the looper each round
        // handles its replies.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked once more, so one never met fails here.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets the screen's animations and grace periods run out. The clock moves first: a deferred
     * update runs when its grace ends, and is deferred again while the clock stands still there.
     */
    private static void settle() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(getMainLooper()).idle();
    }

    private void startConnected(int readyRooms) throws InterruptedException {
        // setup runs create, start and resume.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        await(() -> {
            int ready = 0;
            for (Device room : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
                ready += room.isReady() ? 1 : 0;
            }
            // Exactly readyRooms rooms must be ready, not at least that many, and the model must
            // be in auto.
            return ready == readyRooms && StatusModel.getInstance().isAutoActive();
        });
        settle();
    }

    private void click(int id) {
        // performClick runs the handler at once; settle then lets the overlay animate in or out.
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int mode(int device) {
        // The first byte of the device's scheduler control mode attribute, read from the device
        // rather than from the app's model.
        return devices.get(device).get(Attribute.SCHEDULER_CONTROL_MODE)[0];
    }

    private boolean planned(boolean planned) {
        for (int i = 0; i < 3; i++) {
            // All three devices must carry the wanted away-planned flag; a single mismatch gives
            // false.
            if (devices.get(i).get(Attribute.SCHEDULER_AWAY_ISPLANNED)[0] != (planned ? 1 : 0)) {
                return false;
            }
        }
        return true;
    }

    /** A tap on the day this many days ahead: the calendar selects it and tells its listener. */
    private void tapDay(int daysAhead) throws Exception {
        CalendarPickerView calendar = (CalendarPickerView) activity.findViewById(R.id.overlay_calendar_view);
        // Days are counted from the current wall clock: 2 days is 2 * 24 * 3600 = 172800, and
        // times 1000L that is 172800000 ms ahead.
        Date day = new Date(System.currentTimeMillis() + daysAhead * 24 * 3600 * 1000L);
        calendar.selectDate(day);
        // The calendar's private dateListener is read by reflection and called with the same day,
        // as a tap would call it.
        Field listener = CalendarPickerView.class.getDeclaredField("dateListener");
        listener.setAccessible(true);
        ((CalendarPickerView.OnDateSelectedListener) listener.get(calendar)).onDateSelected(day);
    }

    /** Plans a vacation from two days ahead to five, and waits for the thermostats to show it. */
    private void planVacation() throws Exception {
        click(R.id.btn_mode_vacation);
        // The right button opens the planning calendar; the two taps give the leaving day and the
        // return day.
        click(R.id.main_overlay_right_btn);
        tapDay(2);
        tapDay(5);
        click(R.id.main_overlay_ok);
        // Done once the model sees the planned window reported back.
        await(() -> StatusModel.getInstance().hasVacationWindow());
    }

    private void clickMenuItem(int position) {
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_listview);
        // The click gets a row view newly built by the adapter, with id 0.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, 0);
    }

    /** The alert count (one per alarm, hidden at none) shows on the button and the Status badge. */
    @Test
    public void showsTheSelectedHouseAndSwitchesHouseFromTheMenu() throws Exception {
        // Cabin is added before the screen opens, so the house list already holds it.
        int cabinId = HouseManager.getInstance().addHouse("Cabin");
        startConnected(3);
        // One alarm, the bathroom's, so the count reads 1.
        await(() -> "1".equals(text(R.id.main_menu_button_alert)));
        ListView items = (ListView) activity.findViewById(R.id.main_menu_listview);
        assertEquals("1", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.mainmenu_alert)).getText().toString());
        assertEquals("Home", text(R.id.main_screen_system_name));
        assertEquals(activity.getString(R.string.mode_at_home), text(R.id.schedule_centerframe_title));

        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.main_menu);
        activity.findViewById(R.id.main_menu_house_title).performClick();
        // Tapping the house title shows the house list as the menu's second child.
        ListView houses = (ListView) menu.getChildAt(1);
        for (int i = 0; i < houses.getAdapter().getCount(); i++) {
            if ("Cabin".equals(((House) houses.getAdapter().getItem(i)).getName())) {
                // No row view is passed; the position alone picks the house.
                houses.performItemClick(null, i, i);
            }
        }
        await(() -> "Cabin".equals(text(R.id.main_screen_system_name)));
        assertEquals(cabinId, HouseManager.getInstance().getSelectedHouse().getHouseId());
        // Cabin has no rooms and so no alarms: the count button is gone and the banner is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_button_alert).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainscreen_alert_banner_frame).getVisibility());
    }

    @Test
    public void aClosedScreenLeavesNothingListeningToTheStatusModel() throws Exception {
        // A full lifecycle, with nothing done between opening and closing.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        Field listeners = StatusModel.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        // The model's private listener list must be empty once the screen is destroyed.
        assertEquals(Collections.emptyList(), listeners.get(StatusModel.getInstance()));
        // A new screen is opened only so that tearDown has one to close.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void roomsScreenListsTheHousesRoomsAndOpensOne() throws Exception {
        startConnected(3);
        ListView rooms = (ListView) activity.findViewById(R.id.roomoverview_listview);
        // Rooms appear in the order setUp added them.
        assertEquals(3, rooms.getCount());
        assertEquals("Living room", ((Device) rooms.getItemAtPosition(0)).getName());
        assertEquals("Bathroom", ((Device) rooms.getItemAtPosition(2)).getName());
        rooms.performItemClick(null, 2, 0);
        Intent room = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualRoomActivity.class.getName(), room.getComponent().getClassName());
        // The room's id travels as the int extra id; -1 would mean it is missing.
        assertEquals(((Device) rooms.getItemAtPosition(2)).getId(), room.getIntExtra("id", -1));
    }

    @Test
    public void atHomeVacationAndPauseReachTheThermostatsAndEnd() throws Exception {
        startConnected(3);
        // at home with the living zone ticked: the house's temporary home reaches every room
        click(R.id.btn_mode_home);
        click(R.id.main_overlay_left_btn);
        click(R.id.main_overlay_ok);
        // Waits until all three devices report the same control-mode byte and the model shows the
        // at-home override; the bedroom is included although it is not in the living zone.
        await(() -> mode(0) == 6 && mode(1) == 6 && mode(2) == 6 && StatusModel.getInstance().getMode() == HeatingMode.AT_HOME_OVERRIDE);
        // Each settle lets the last overlay close and the grace periods run out before the next
        // tap.
        settle();
        // A second tap on the active mode's button, then left, ends the mode; the bedroom is not
        // checked this time.
        click(R.id.btn_mode_home);
        click(R.id.main_overlay_left_btn);
        await(() -> mode(0) == 7 && mode(2) == 7 && StatusModel.getInstance().getMode() == HeatingMode.AUTO);

        // vacation now, shown by the thermostats, and ended; then planned, and ended
        settle();
        click(R.id.btn_mode_vacation);
        // Left here means vacation at once; right, as used by planVacation, plans dates.
        click(R.id.main_overlay_left_btn);
        await(() -> planned(true) && StatusModel.getInstance().getMode() == HeatingMode.VACATION);
        settle();
        click(R.id.btn_mode_vacation);
        click(R.id.main_overlay_left_btn);
        await(() -> planned(false) && StatusModel.getInstance().getMode() == HeatingMode.AUTO);
        settle();
        planVacation();
        click(R.id.btn_mode_vacation);
        // A planned vacation is ended the same way, before its first day.
        click(R.id.main_overlay_left_btn);
        await(() -> planned(false));

        // pause
        settle();
        click(R.id.btn_mode_pause);
        click(R.id.main_overlay_left_btn);
        await(() -> mode(0) == 4 && mode(1) == 4 && StatusModel.getInstance().getMode() == HeatingMode.PAUSE);
        settle();
        click(R.id.btn_mode_pause);
        click(R.id.main_overlay_left_btn);
        // Leaving pause is checked on the living room and bathroom only.
        await(() -> mode(0) == 5 && mode(2) == 5);
    }

    @Test
    public void atHomeForAChosenRoomReachesOnlyThatThermostat() throws Exception {
        startConnected(3);
        // the bedroom leaves manual for its week, so that its row can be ticked
        DominionRequest.getInstance().setByte(devices.get(1).peerId, Domain.DOMINION_SCHEDULER, Attribute.SCHEDULER_CONTROL_MODE, (byte) 0);
        await(() -> !StatusModel.isManualMode(HouseManager.getInstance().getSelectedHouse().getRoomList().get(1)));
        settle();
        click(R.id.btn_mode_home);
        click(R.id.main_overlay_left_btn);
        ListView rows = (ListView) activity.findViewById(R.id.overlay_rooms_list);
        // Rows 0 and 1 are tapped once each, which leaves only the bedroom to receive the
        // override, as the asserts below show.
        rows.getAdapter().getView(0, null, rows).performClick();
        rows.getAdapter().getView(1, null, rows).performClick();
        click(R.id.main_overlay_ok);
        await(() -> mode(1) == 6 && HouseManager.getInstance().getSelectedHouse().getRoomList().get(1).getThermostatMode() == ThermostatMode.AtHomeOverride);
        // Waited out, so that a late command to the other rooms would show in the asserts.
        settle();
        assertEquals(0, mode(0));
        assertEquals(0, mode(2));
    }

    @Test
    public void atHomeWithoutALivingZoneReachesTheTappedRoom() throws Exception {
        startConnected(3);
        List<Device> rooms = HouseManager.getInstance().getSelectedHouse().getRoomList();
        for (Device room : rooms) {
            // Every room's zone is set to None through the app, so no living zone remains.
            room.createRoomController().setZoneName("None");
        }
        await(() -> !rooms.get(0).isLivingZone() && !rooms.get(2).isLivingZone());
        settle();
        click(R.id.btn_mode_home);
        click(R.id.main_overlay_left_btn);
        ListView rows = (ListView) activity.findViewById(R.id.overlay_rooms_list);
        // The list has one row more than the three rooms.
        assertEquals(4, rows.getCount());
        rows.getAdapter().getView(0, null, rows).performClick();
        // the living room's row, scrolled away and reused for the bathroom's, has its box ticked
        View row = rows.getAdapter().getView(1, null, rows);
        // The tick placed through the reused view must reach the bathroom: only device 2 may
        // change, and the living room's byte is asserted unchanged.
        rows.getAdapter().getView(3, row, rows).findViewById(R.id.item_checked).performClick();
        click(R.id.main_overlay_ok);
        await(() -> mode(2) == 6);
        settle();
        assertEquals(0, mode(0));
    }

    @Test
    public void livingZoneAgreementSendsTheChosenWeekToTheZone() throws Exception {
        startConnected(3);
        // The living room's week as the device holds it, before anything changes.
        byte[] week = devices.get(0).get(Attribute.SCHEDULER_WEEK);
        Device bathroom = HouseManager.getInstance().getSelectedHouse().getRoomList().get(2);
        // A one-slot week for the bathroom, unlike the living room's, makes the screen offer a
        // choice between two weeks.
        bathroom.createRoomController().setTimeSlots(Collections.singletonList(new ModeSchedule(ThermostatMode.AtHome, 300, 600)), Collections.singletonList(0));
        await(() -> activity.findViewById(R.id.living_overlay_content_frame) != null
                && ((ViewGroup) activity.findViewById(R.id.living_overlay_content_frame)).getChildCount() == 2);
        // closed, the choice stays away until the bathroom's week changes again
        View first = activity.findViewById(R.id.living_overlay_content_frame);
        activity.findViewById(R.id.living_overlay_close).performClick();
        // Settled twice, so the close has finished before the frame is checked hidden.
        settle();
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.main_overlay_frame).getVisibility());
        // Only the slot's second value changes, which is enough for the choice to come back in a
        // new frame.
        bathroom.createRoomController().setTimeSlots(Collections.singletonList(new ModeSchedule(ThermostatMode.AtHome, 300, 660)), Collections.singletonList(0));
        await(() -> activity.findViewById(R.id.living_overlay_content_frame) != first
                && ((ViewGroup) activity.findViewById(R.id.living_overlay_content_frame)).getChildCount() == 2);
        ViewGroup options = (ViewGroup) activity.findViewById(R.id.living_overlay_content_frame);
        for (int i = 0; i < 2; i++) {
            if ("Living room".contentEquals(((TextView) options.getChildAt(i).findViewById(R.id.textView)).getText())) {
                options.getChildAt(i).performClick();
            }
        }
        // The bathroom must end up with the living room's exact week bytes, and the model must no
        // longer see a difference.
        await(() -> Arrays.equals(week, devices.get(2).get(Attribute.SCHEDULER_WEEK)) && !StatusModel.getInstance().hasLivingZoneDifference());
        // The bedroom, outside the living zone, keeps its own week.
        assertFalse(Arrays.equals(week, devices.get(1).get(Attribute.SCHEDULER_WEEK)));
    }

    @Test
    public void menuAndBannersOpenTheirScreens() throws Exception {
        startConnected(3);
        // a second alarm, in the living room: each alarm stands under its own room
        DominionRequest.getInstance().setByte(devices.get(0).peerId, Domain.DOMINION_SYSTEM, Attribute.SYSTEM_ALARM_INFO, (byte) 1);
        // The alert count follows the model up to 2.
        await(() -> "2".equals(text(R.id.main_menu_button_alert)));
        View alertBanner = activity.findViewById(R.id.mainscreen_alert_banner_frame);
        assertEquals(View.VISIBLE, alertBanner.getVisibility());
        alertBanner.performClick();
        Intent status = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusActivity.class.getName(), status.getComponent().getClassName());
        // The status screen is built from the very intent the banner started.
        StatusActivity statusActivity = Robolectric.buildActivity(StatusActivity.class, status).setup().get();
        ListView rows = (ListView) statusActivity.findViewById(R.id.status_list);
        assertEquals(4, rows.getCount());
        for (int i = 0; i < 4; i++) {
            // i % 2 gives types 0, 1, 0, 1 for the four rows: two rooms, each followed by its
            // alarm.
            assertEquals(i % 2, rows.getAdapter().getItemViewType(i));
        }
        // Menu positions 0, 1 and 3 start the status screen, the schedule screen and the FAQ
        // address; position 2 is not tried.
        clickMenuItem(0);
        assertEquals(StatusActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickMenuItem(1);
        assertEquals(ScheduleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        clickMenuItem(3);
        assertEquals(activity.getString(R.string.http_app_faq), shadowOf(activity).getNextStartedActivity().getDataString());

        // Stopping the relay drops the connection; tearDown calls stop again later.
        Relay.stop();
        await(() -> activity.findViewById(R.id.connection_lost_banner).getVisibility() == View.VISIBLE);
        int[] at = new int[2];
        activity.findViewById(R.id.connection_lost_banner).getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The touch goes to glassPane at a point 5 px inside the banner, so the screen has to pass
        // it on to the banner.
        activity.findViewById(R.id.glassPane).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
        Intent troubleShoot = shadowOf(activity).getNextStartedActivity();
        TroubleShootActivity help = Robolectric.buildActivity(TroubleShootActivity.class, troubleShoot).setup().get();
        help.findViewById(R.id.troubleShooterButton).performClick();
        Intent text = shadowOf(help).getNextStartedActivity();
        assertEquals(TroubleShootTextActivity.class.getName(), text.getComponent().getClassName());
        // The help text screen is only started, to show that it opens.
        Robolectric.buildActivity(TroubleShootTextActivity.class, text).setup();
    }

    @Test
    public void corruptedStoredDataIsWiped() throws Exception {
        // the app starts again over a stored key that the library cannot read
        Application app = RuntimeEnvironment.getApplication();
        // 80 characters, stored where the library keeps its private key.
        String corrupted = new String(new char[80]).replace('\0', 'z');
        app.getSharedPreferences("mdgLibClient", 0).edit().putString("tdg.lib.private.key", corrupted).commit();
        // Runs FreshApplication's startup again, so the singletons are dropped before the splash
        // screen starts.
        app.onCreate();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 900 ms of simulated time lets the splash screen start the main screen.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.pause().stop().destroy();
        // The key is unchanged until the dialog is answered.
        assertEquals(corrupted, app.getSharedPreferences("mdgLibClient", 0).getString("tdg.lib.private.key", null));
        // Only the dialog with an explanation text is dismissed; any others are left open.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.textExplanation) != null) {
                dialog.dismiss();
            }
        }
        shadowOf(getMainLooper()).idle();
        // Robolectric's ActivityManager shadow records the request to clear the app's user data.
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }

    @Test
    public void plannedVacationNeedsALeavingDayBeforeALaterReturn() throws Exception {
        startConnected(3);
        click(R.id.btn_mode_vacation);
        click(R.id.main_overlay_right_btn);
        // OK with no dates picked is refused with a toast.
        activity.findViewById(R.id.main_overlay_ok).performClick();
        assertEquals(activity.getString(R.string.vacation_activate_plan_vacation_need_two_dates), ShadowToast.getTextOfLatestToast());
        // Reset, so that the next check cannot pass on the first toast.
        ShadowToast.reset();
        tapDay(1);
        activity.findViewById(R.id.main_overlay_ok).performClick();
        assertEquals(activity.getString(R.string.vacation_activate_plan_vacation_need_two_dates), ShadowToast.getTextOfLatestToast());
        settle();
        // After the refusals, no device carries a planned away flag.
        assertTrue(planned(false));
    }

    @Test
    public void aVacationPlannedInTheDemoStaysPlannedUntilItsDay() throws Exception {
        Activity start = Robolectric.buildActivity(FirstUseActivity.class).setup().get();
        // The first-use screen's demo button; the intent it starts opens the main screen.
        start.findViewById(R.id.demo).performClick();
        screen = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        activity = screen.get();
        await(() -> StatusModel.getInstance().isAutoActive());
        settle();
        planVacation();
        settle();
        assertTrue(StatusModel.getInstance().hasVacationWindow());
        // The window lies two days ahead, so the model is still in auto.
        assertEquals(HeatingMode.AUTO, StatusModel.getInstance().getMode());
    }

    @Test
    public void livingZoneFlagsLeaveOtherRoomsOutAndTellAStateApart() throws Exception {
        startConnected(3);
        // the bathroom alone pauses (frost protection on)
        DominionRequest.getInstance().setByte(devices.get(2).peerId, Domain.DOMINION_SCHEDULER, Attribute.SCHEDULER_CONTROL_MODE, (byte) 4);
        // Waits for the bathroom's state to differ from the others.
        await(() -> StatusModel.getInstance().isStateDifferent());
        // the bedroom's own week is outside the living zone: no schedule difference
        assertFalse(StatusModel.getInstance().isScheduleDifferent() || StatusModel.getInstance().isVacationDifferent());
    }
}
