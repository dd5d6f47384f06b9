/*
 * Drives the settings menu of SettingsActivity under Robolectric against DominionDevice
 * thermostats reached through Relay, checking that each menu row opens its screen and that edits
 * land on the devices, in HouseManager and in AccountManager. setUp empties the HouseManager
 * singleton and builds one house "Home" with three rooms whose peer ids come from
 * house.properties. It then opens the menu and waits until every room's pairing list has arrived.
 * Screens opened through open are kept newest first in screens, so screens.get(0) is the screen a
 * test drives and tearDown destroys whatever is still alive. Device traffic runs on other threads,
 * so await advances the main looper's clock in steps and also gives those threads real time.
 */
package com.obronex.cumulus.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;
import com.obronex.cumulus.core.DeviceConnection;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;
import standin.Wire;

/** The settings screens on the stand-in thermostats (house.properties), opened from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Room names map to peer ids under keys of the form "<room>.peer", which peer() reads.
     */
    private static final Properties HOUSE = Wire.load("house.properties");
    /**
     * open inserts at index 0, so screens.get(0) is always the most recently opened screen, and
     * the tests pause, stop or destroy it through this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The singleton keeps its houses from test to test, which is why setUp removes every house
     * before adding its own.
     */
    private final HouseManager houses = HouseManager.getInstance();
    private int houseId;
    private Activity settings;
    private ListView menu;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        DominionDevice.startHouse();
        // Without this, houses left by an earlier test would stay in the singleton and the house
        // counts asserted below would be off.
        for (House h : houses.getHouses()) houses.removeHouse(h.getHouseId());
        houseId = houses.addHouse("Home");
        for (String room : new String[]{"living", "bedroom", "bathroom"}) {
            // All three rooms join the same house in the zone "Living"; their order here (living,
            // bedroom, bathroom) is the order the room lists show.
            houses.setupHouse(peer(room), room, houseId, "Living");
        }
        houses.selectHouse(houseId);
        settings = open(SettingsActivity.class, null);
        menu = settings.findViewById(R.id.list);
        // Each room's connection must already hold the first pairing description, so the pairing
        // screens open with the device data in place instead of filling in later.
        await(() -> Arrays.asList("living", "bedroom", "bathroom").stream().allMatch(r -> {
            DeviceConnection c = ConnectManager.getInstance().getPeerInfo(peer(r));
            return c != null && c.getModel().getValue(Domain.MDG.id, Attribute.MDG_PAIRING_1_DESCRIPTION.id) != null;
        }));
    }

    @After
    public void tearDown() {
        // Some tests destroy the screen themselves; the isDestroyed check keeps those from going
        // through the lifecycle a second time.
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();
        }
        DominionDevice.stopHouse();
        Relay.stop();
    }

    @Test
    public void addNewLocationShareAndReceiveOpenTheirScreens() {
        // Only the started intents are checked; none of the three screens is actually opened.
        assertEquals(SetupActivity.class.getName(), started("Add new location").getComponent().getClassName());
        assertEquals(SendPairingsActivity.class.getName(), started("Share house").getComponent().getClassName());
        assertEquals(ReceivePairingsActivity.class.getName(), started("Receive house").getComponent().getClassName());
    }

    @Test
    public void exitDemoLeavesTheDemoForFirstUse() throws Exception {
        MdgProxy.activateDemo();
        houses.selectHouse(-1); // the demo's one house
        // The menu is opened again after the demo is activated and its house selected, so the rows
        // are those shown in demo mode.
        settings = open(SettingsActivity.class, null);
        menu = settings.findViewById(R.id.list);
        // Exiting must turn demo mode off, select setUp's "Home" house again and bring the control
        // connection back, which the final await waits for.
        assertEquals(FirstUseActivity.class.getName(), started("Exit demo mode").getComponent().getClassName());
        assertFalse(MdgProxy.isDemoActive());
        assertEquals("Home", houses.getSelectedHouse().getName());
        await(MdgProxy::isControlConnected);
    }

    @Test
    public void editRoomsRenamesOnTheThermostatAndDeletesOnLeaving() throws Exception {
        // Rows follow setUp's room order, so index 1 in loadRooms below is the renamed bedroom.
        ListView list = fromMenu("Edit rooms").findViewById(R.id.list);
        rename(list, "Bedroom", "Guest room").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // text() drops the first byte of the stored attribute before reading the name the
        // thermostat now holds.
        await(() -> "Guest room".equals(text(DominionDevice.find(peer("bedroom")).get(Attribute.SYSTEM_ROOM_NAME))));
        assertEquals("Guest room", AccountManager.getInstance().loadRooms(houseId).get(1).getName());
        // A swipe only hides the row: the count drops to 2 and the popup's undo brings it back to
        // 3.
        swipe(list, row(list, "Bathroom"));
        assertEquals(2, list.getCount());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.undo).performClick();
        assertEquals(3, list.getCount());
        // The second swipe stays pending while the screen lives: the house still has 3 rooms until
        // destroy, then 2, and the bathroom's peer is disconnected.
        swipe(list, row(list, "Bathroom"));
        assertEquals(3, houses.getSelectedHouse().getRoomList().size());
        screens.get(0).pause().stop().destroy();
        assertEquals(2, houses.getSelectedHouse().getRoomList().size());
        assertFalse(ConnectManager.getInstance().isConnected(peer("bathroom")));
    }

    @Test
    public void houseNamesAreCheckedBeforeRenaming() throws Exception {
        houses.addHouse("Cabin");
        ListView list = fromMenu("Edit houses").findViewById(R.id.list);
        // Each pair is a name to enter and the error the EditText must show; "Cabin" clashes with
        // the house added above. An error keeps the dialog open, so it is dismissed before the
        // next case.
        for (String[] c : new String[][]{{"", "Please enter a name"}, {"Cabin", "This name is already in use"}}) {
            AlertDialog dialog = rename(list, "Home", c[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(c[1], ((EditText) shadowOf(dialog).getView()).getError().toString());
            dialog.dismiss();
        }
        // A valid name renames the same house, so findHouseId returns the original id, and row
        // only has to find the new label in the list.
        rename(list, "Home", "Holiday home").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(houseId, houses.findHouseId("Holiday home"));
        row(list, "Holiday home");
    }

    @Test
    public void deletedHouseIsDeletedOnceWhenLeavingAgain() throws Exception {
        houses.addHouse("Cabin");
        ListView list = fromMenu("Edit houses").findViewById(R.id.list);
        // With one deletion pending, stop, restart, resume, pause and stop again must delete Cabin
        // only once: one house remains and Home keeps all three rooms.
        swipe(list, row(list, "Cabin"));
        screens.get(0).pause().stop().restart().resume().pause().stop();
        assertEquals(1, houses.getHouses().size());
        assertEquals(3, houses.getSelectedHouse().getRoomList().size());
    }

    @Test
    public void pairedPhoneIsRevokedOnLeavingUnlessUndone() throws Exception {
        ListView list = fromMenu("Paired phones").findViewById(R.id.list);
        // Nine pairings are listed, taken from the device data loaded in setUp.
        assertEquals(9, list.getCount());
        // revoke confirms in a dialog; undo restores the count to 9 and the second revoke is
        // committed when the screen stops.
        revoke(list, row(list, "Ben's tablet"));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.undo).performClick();
        assertEquals(9, list.getCount());
        revoke(list, row(list, "Ben's tablet"));
        screens.get(0).pause().stop();
        // After the commit the living room's first pairing id shrinks to one byte, while the
        // bedroom's stays at 33 bytes.
        await(() -> DominionDevice.find(peer("living")).get(Attribute.MDG_PAIRING_1_ID).length == 1);
        assertEquals(33, DominionDevice.find(peer("bedroom")).get(Attribute.MDG_PAIRING_1_ID).length);
        // back on the screen, the next revoke is the only one pending
        screens.get(0).restart().resume();
        // The popup counts "1 item deleted", so the revoke committed before the screen stopped is
        // no longer pending.
        revoke(list, row(list, "Anna's phone"));
        assertEquals("1 item deleted", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void thisPhoneCannotBeRevoked() throws Exception {
        // paired as setup pairs a phone: its id, then its name
        ConnectManager.getInstance().refreshPairing();
        // The description goes only to the living room, and the test waits until its model shows
        // it in pairing slot 2.
        MessageBuilder name = new MessageBuilder();
        name.writeBytes(Domain.MDG.id, Attribute.MDG_PAIRING_DESCRIPTION.id, "My phone".getBytes());
        ConnectManager.getInstance().sendMessage(peer("living"), name);
        await(() -> ConnectManager.getInstance().getPeerInfo(peer("living")).getModel().getValue(Domain.MDG.id, Attribute.MDG_PAIRING_2_DESCRIPTION.id) != null);
        ListView list = fromMenu("Paired phones").findViewById(R.id.list);
        int self = row(list, "My phone");
        // Tapping this phone's own row shows a toast and opens no confirm dialog.
        click(list, self);
        assertEquals("You cannot remove the pairing of this phone", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        ((Pairing) list.getItemAtPosition(self)).revoke();
        ((Pairing) list.getItemAtPosition(row(list, "Ben's tablet"))).revoke();
        // Both revokes were called on the items directly, past the tap guard, yet only Ben's
        // tablet goes: slot 1's id shrinks to one byte and slot 2 still holds this phone's id.
        await(() -> DominionDevice.find(peer("living")).get(Attribute.MDG_PAIRING_1_ID).length == 1);
        // Wire.hex renders the id bytes as hex; substring(2) drops the first byte's two digits
        // before the comparison with the active id.
        assertEquals(MdgProxy.getActiveId(), Wire.hex(DominionDevice.find(peer("living")).get(Attribute.MDG_PAIRING_2_ID)).substring(2));
    }

    @Test
    public void notificationBitsGoToTheHouseAndTheThermostats() throws Exception {
        Activity screen = fromMenu("Notifications");
        Switch push = screen.findViewById(R.id.notification_switch);
        Switch temperature = screen.findViewById(R.id.notification_temperature_switch);
        assertTrue(push.isChecked()); // a new house's mask is 1
        // The temperature switch adds value 2 to the mask of 1, giving 3 on the bathroom's
        // subscription attribute; turning push off clears value 1 and leaves 2, which is also the
        // mask stored on the house.
        temperature.toggle();
        await(() -> subscriptions() == 3);
        push.toggle();
        await(() -> subscriptions() == 2);
        assertEquals(2, new ArrayList<>(houses.getHouses()).get(0).getNotificationMask());
        // A freshly opened screen reads the stored mask back into both switches.
        Activity again = fromMenu("Notifications");
        assertFalse(((Switch) again.findViewById(R.id.notification_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.notification_temperature_switch)).isChecked());
    }

    @Test
    public void systemInformationShowsThisPhonesPeerId() throws Exception {
        Activity screen = fromMenu("System information");
        assertEquals(MdgProxy.getActiveId(), ((TextView) screen.findViewById(R.id.peer_id)).getText().toString());
        // turned, the screen is built again
        screen = screens.get(0).recreate().get();
        assertEquals(MdgProxy.getActiveId(), ((TextView) screen.findViewById(R.id.peer_id)).getText().toString());
    }

    @Test
    public void licenceOpensTheOpenSourceLicences() throws Exception {
        Activity eula = fromMenu("Licence");
        // The tap starts DisplayOSSLicensesActivity; that screen is then opened with the same
        // intent so its title can be checked.
        eula.findViewById(R.id.display_license_oss).performClick();
        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(DisplayOSSLicensesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Open-source licences", open(DisplayOSSLicensesActivity.class, next).getTitle().toString());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // An intent taken from getNextStartedActivity is pointed at the application context and
        // type with setClass; null stays null. setup runs create, start and resume, and idle then
        // runs whatever those steps posted.
        ActivityController<T> c = Robolectric.buildActivity(type, intent == null ? null : intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
        screens.add(0, c);
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /** Taps a settings row: an item follows the header of the same title. */
    private Intent started(String title) {
        // A header and its item share a title and the item comes after the header, so counting
        // down from the end makes the first match the item.
        for (int i = menu.getCount() - 1; ; i--) {
            if (title.equals(label(menu, i))) {
                click(menu, i);
                return shadowOf(settings).getNextStartedActivity();
            }
        }
    }

    private Activity fromMenu(String title) throws ClassNotFoundException {
        Intent next = started(title);
        // The activity class is looked up by the name in the started intent and opened with that
        // intent.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static int subscriptions() {
        // First byte of the bathroom's subscription attribute, or -1 while it is unset so the
        // awaits keep waiting.
        byte[] v = DominionDevice.find(peer("bathroom")).get(Attribute.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS);
        return v == null ? -1 : v[0];
    }

    private static String peer(String room) {
        return HOUSE.getProperty(room + ".peer");
    }

    private static String text(byte[] value) {
        // Returns null while the attribute is unset; otherwise the text after the first byte,
        // decoded with the platform charset.
        return value == null ? null : new String(value, 1, value.length - 1);
    }

    private static int row(ListView list, String name) {
        // The loop has no end condition, so it only returns when a row with that label exists.
        for (int i = 0; ; i++) {
            if (name.equals(label(list, i))) return i;
        }
    }

    private static String label(ListView list, int position) {
        // getView with a null convertView builds a fresh row for any position, shown on screen or
        // not; the row must be a TextView.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // No view and id 0 are passed, so the click listener has only the position to go on.
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog rename(ListView list, String from, String to) {
        click(list, row(list, from));
        // The latest AlertDialog is the one the click just opened, and its view is the EditText
        // that receives the new name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(to);
        return dialog;
    }

    private static void revoke(ListView list, int position) {
        // The click opens a support-library AlertDialog whose positive button confirms the revoke;
        // idle then runs the work that the confirmation posted.
        click(list, position);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void swipe(ListView list, int position) {
        // The touch y is 5 px below the row's top; the child index is relative to the first
        // visible position.
        float y = list.getChildAt(position - list.getFirstVisiblePosition()).getY() + 5;
        long t = SystemClock.uptimeMillis();
        // Down at x 0, move to 50 and up at the full list width, all with the same time stamp; the
        // 300 ms idle lets the row's removal finish.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, list.getWidth()}}) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], e[1], y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 steps, which is 50 s of looper time and about 10 s of real sleep; the sleep
        // lets the relay and device threads answer.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Fails the test if the condition never became true within the steps.
        assertTrue(condition.getAsBoolean());
    }
}
