/*
 * Exercises sharing a house between this app and a second Phone over Relay. It covers receiving a
 * house offered under a one-time code, sending the selected house to a phone that enters the shown
 * code, reading a house that arrives in chunks, the receive timeout and code checks. Each test
 * builds its one screen into the screen field, and tearDown closes it together with the phone, the
 * devices and the relay. next records the click time in clicked before pressing the right-hand
 * setup button, and the timeout test measures from that time.
 */
package com.obronex.cumulus.app.sharepairings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.sharepairings.receive.OtpEntryFragment;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Phone;
import standin.Relay;

/** Sharing a house with the other phone (standin.Phone) through the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * Formatted with two peer ids: Bedroom comes first with sortOrder 1 and Living room second
     * with sortOrder 0 in zone Living, so the stored room order must come from sortOrder and not
     * from the array order.
     */
    private static final String HOUSE = "{houseName:'Home',houseEditUsers:false,rooms:["
            + "{peerId:'%s',roomName:'Bedroom',zone:'None',sortOrder:1},{peerId:'%s',roomName:'Living room',zone:'Living',sortOrder:0}]}";
    private final HouseManager houses = HouseManager.getInstance();
    private ActivityController<? extends Activity> screen;
    private Phone phone;
    private List<DominionDevice> devices;
    /**
     * Uptime in ms of the latest click made by next.
     */
    private long clicked;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        // The phone's name later shows up as a pairing description on the thermostat in the
        // sending test.
        phone = new Phone(RuntimeEnvironment.getApplication(), "Carl's phone");
        devices = DominionDevice.startHouse();
    }

    @After
    public void tearDown() {
        // Every test assigns screen, directly or through enterCode, so tearDown uses it without a
        // null check.
        if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
        phone.stop();
        DominionDevice.stopHouse();
        Relay.stop();
    }

    @Test
    public void aHouseOfferedUnderACodeIsStoredSelectedAndOpensTheMainScreen() throws Exception {
        // the house shown so far, connected, as when receiving from Settings
        int home = houses.addHouse("Home");
        // Device 2 joins the old house so that after the switch the test can check it was
        // disconnected.
        houses.setupHouse(devices.get(2).peerId, "Bathroom", home, "Living");
        houses.selectHouse(home);
        // offer returns the code that enterCode types; device 1 becomes Bedroom and device 0
        // becomes Living room.
        ReceivePairingsActivity receiver = enterCode(phone.offer(new JSONObject(String.format(HOUSE, devices.get(1).peerId, devices.get(0).peerId))));
        await(() -> shown(receiver) instanceof SetupCompleteFragment);
        // right away its rooms show and connect in place of the previous house's
        await(() -> houses.getSelectedHouse().getRoomList().size() == 2
                && houses.getSelectedHouse().getRoomList().stream().allMatch(Device::isReady));
        // Once the received house is selected, the old house's bathroom must no longer be
        // connected.
        assertFalse(ConnectManager.getInstance().isConnected(devices.get(2).peerId));
        // The offering phone received this phone's name and a public key equal to the app's active
        // id.
        assertEquals("My phone", phone.getPhoneInfo().getString("phoneName"));
        assertEquals(MdgProxy.getActiveId(), phone.getPhoneInfo().getString("phonePublicKey"));
        House house = houses.getSelectedHouse();
        // "Home" already exists, so the received house is stored as "Home (1)", and it is stored
        // not enabled.
        assertEquals("Home (1)", house.getName());
        assertFalse(house.isEnabled());
        List<Thermostat> rooms = AccountManager.getInstance().loadRooms(house.getHouseId());
        // Living room is first although it is second in the JSON, because its sortOrder is 0; its
        // zone makes it the living zone.
        assertEquals("Living room", rooms.get(0).getName());
        assertTrue(rooms.get(0).isLivingZone());
        assertEquals("Bedroom", rooms.get(1).getName());
        assertEquals(1, rooms.get(1).getPosition());
        // On the completion step the right-hand button starts MainActivity.
        next(receiver);
        assertEquals(MainActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSelectedHouseGoesToThePhoneThatEntersTheShownCode() throws Exception {
        int id = houses.addHouse("Cabin");
        String living = devices.get(0).peerId;
        houses.setupHouse(living, "Living room", id, "Living");
        houses.selectHouse(id);
        screen = Robolectric.buildActivity(SendPairingsActivity.class).setup();
        AppCompatActivity sender = (AppCompatActivity) screen.get();
        // The send flow only moves on once the house's thermostat is connected.
        await(() -> ConnectManager.getInstance().isConnected(living));
        next(sender);
        TextView otp = sender.findViewById(R.id.otp);
        // The code appears only after next, so the test waits for the view to be shown before
        // reading it.
        await(() -> otp.isShown());
        phone.enter(otp.getText().toString());
        await(() -> phone.getHouse() != null);
        JSONObject house = phone.getHouse();
        assertEquals("Cabin", house.getString("houseName"));
        // The sent house always allows user edits here, unlike the template offered to this phone
        // in the receiving test.
        assertTrue(house.getBoolean("houseEditUsers"));
        JSONObject room = house.getJSONArray("rooms").getJSONObject(0);
        // The four room fields are joined into one string so a single comparison checks them all.
        assertEquals(living + " Living room Living 0", room.getString("peerId") + " " + room.getString("roomName") + " "
                + room.getString("zone") + " " + room.getInt("sortOrder"));
        await(() -> shown(sender) instanceof SetupCompleteFragment);
        // the thermostat now has the other phone's pairing, under its name
        await(() -> {
            // Scans pairing slots 0 to 9 on device 0 for a description whose bytes after the
            // first, read as UTF-8, are the phone's name.
            for (int n = 0; n < 10; n++) {
                byte[] name = devices.get(0).get(Attribute.valueOf("MDG_PAIRING_" + n + "_DESCRIPTION"));
                if (name != null && "Carl's phone".equals(new String(name, 1, name.length - 1, StandardCharsets.UTF_8))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aChunkedHouseIsReadOnceItsAnnouncedLengthIsIn() {
        screen = Robolectric.buildActivity(ReceivePairingsActivity.class).setup();
        ReceivePairingsActivity receiver = (ReceivePairingsActivity) screen.get();
        byte[] json = "{houseName:'Home',rooms:[]}".getBytes(StandardCharsets.UTF_8);
        // The first chunk has an 8-byte header with the JSON length (27) in byte 4, followed by
        // the first 10 JSON bytes.
        byte[] first = new byte[18];
        first[4] = (byte) json.length;
        System.arraycopy(json, 0, first, 8, 10);
        receiver.onDataReceived(first);
        // With 10 of the 27 announced bytes in, nothing is stored; the remaining 17 bytes complete
        // the house.
        assertTrue(houses.getHouses().isEmpty());
        byte[] rest = new byte[json.length - 10];
        System.arraycopy(json, 10, rest, 0, rest.length);
        receiver.onDataReceived(rest);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Home", houses.getSelectedHouse().getName());
        assertTrue(shown(receiver) instanceof SetupCompleteFragment);

        // A further message announces 2 bytes but carries three; the screen switches to
        // PairingMessageFragment and no second house is added.
        receiver.onDataReceived(new byte[]{0, 0, 0, 0, 2, 0, 0, 0, '{', '}', '}'});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(receiver) instanceof PairingMessageFragment);
        assertEquals(1, houses.getHouses().size());
    }

    @Test
    public void aSenderThatSendsNoHouseTimesOutAfterTwoMinutes() throws Exception {
        // offer(null) lets the phone exchange phone info but never send a house.
        ReceivePairingsActivity receiver = enterCode(phone.offer(null));
        await(() -> phone.getPhoneInfo() != null);
        // Advances the clock to 119 s after the click: still loading. One more second shows the
        // message and selects no house, so the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clicked + 119000 - SystemClock.uptimeMillis()));
        assertTrue(shown(receiver) instanceof LoadingFragment);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shown(receiver) instanceof PairingMessageFragment);
        assertNull(houses.getSelectedHouse());
    }

    @Test
    public void anEmptyOrWrongCodeIsRefused() throws Exception {
        // An empty code is refused on the spot with a toast about its length.
        ReceivePairingsActivity receiver = enterCode("");
        assertEquals("The code has 7 characters", ShadowToast.getTextOfLatestToast());
        ((EditText) receiver.findViewById(R.id.enterCodeEditText)).setText("1234567");
        // A well-formed code the phone never offered; the refusal arrives later, hence await, and
        // the code entry step stays shown.
        next(receiver);
        await(() -> "Wrong code, please try again".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(receiver) instanceof OtpEntryFragment);
        assertNull(houses.getSelectedHouse());
    }

    /** Opens the receiving screen, names the phone and enters the code. */
    private ReceivePairingsActivity enterCode(String code) throws InterruptedException {
        screen = Robolectric.buildActivity(ReceivePairingsActivity.class).setup();
        ReceivePairingsActivity receiver = (ReceivePairingsActivity) screen.get();
        // The control connection must be up before the flow starts; the first next leaves the name
        // step and the second submits the code.
        await(MdgProxy::isControlConnected);
        ((EditText) receiver.findViewById(R.id.phone_name_field)).setText("My phone");
        next(receiver);
        ((EditText) receiver.findViewById(R.id.enterCodeEditText)).setText(code);
        next(receiver);
        return receiver;
    }

    private void next(Activity activity) {
        // The idle before the click settles pending UI work, and clicked is taken right before the
        // press so the timeout test can count from it.
        shadowOf(Looper.getMainLooper()).idle();
        clicked = SystemClock.uptimeMillis();
        activity.findViewById(R.id.setup_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment shown(AppCompatActivity activity) {
        // The fragment in the container is the step of the flow currently shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 steps of 100 ms looper time, with a real 20 ms sleep each so the relay and
        // phone threads can answer.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }
}
