/*
 * Walks SetupActivity through its fragment pages under Robolectric. The phone's scan results,
 * connection and DHCP info come from the WifiManager shadow, and a house of DominionDevice
 * instances sits behind Relay. Each test clicks through pages with click and type, waits with
 * waitFor or waitForPage while advancing the main looper, and checks the attributes the device NEW
 * has stored. installNewThermostat and nameHouseRoomAndPhone are shared step sequences whose click
 * counts follow the page order, so adding or removing a page in the flow means changing them.
 */
package com.obronex.cumulus.app.firstuse.setup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.ConfiguredInitialMessageFragment;
import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.InitialMessageFragment;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.firstuse.LocalConnectManager;
import com.obronex.cumulus.app.firstuse.setup.flow.*;
import com.obronex.cumulus.app.firstuse.setup.technician.*;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

/**
 * SetupActivity with the phone's Wi-Fi from Robolectric (the thermostat's open access point among
 * the phone's scan results) and the thermostat stand-in "new" answering the local bootstrap call.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
    /**
     * Identifier of the device that answers the local setup calls; text and the tests read its
     * stored attributes through DominionDevice.find.
     */
    private static final String NEW = "adf69a5e81db23daa9a4107b31867269971fb6a27d314cd84792f1ce802a09cf";
    private ActivityController<SetupActivity> controller;
    private SetupActivity activity;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        DominionDevice.startHouse();
        Application app = RuntimeEnvironment.getApplication();
        // Coarse location is granted before anything else because Android requires it for reading
        // Wi-Fi scan results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two open networks with thermostat-like names, the protected HomeNet the phone joins
        // below, and an open Garage network, each at a different signal level.
        scan(scan("DEVIreg Smart 4F2A", "[ESS]", -40), scan("SMART THERMOSTAT 9", "[ESS]", -60),
                scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50), scan("Garage", "[ESS]", -70));
        join("HomeNet");
        controller = Robolectric.buildActivity(SetupActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        LocalConnectManager.getInstance().unregister();
        DominionDevice.stopHouse();
        Relay.stop();
    }

    /**
     * Each call replaces the whole scan list, so a test can drop the thermostat's network and
     * bring it back.
     */
    private void scan(ScanResult... results) {
        shadowOf(wifi).setScanResults(Arrays.asList(results));
    }

    private static ScanResult scan(String ssid, String capabilities, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.capabilities = capabilities;
        // Every result is on the same frequency; only name, security and level vary.
        result.frequency = 2437;
        result.level = level;
        return result;
    }

    /** The phone on a network by hand; the app joins the thermostat's itself (Robolectric's connect). */
    private void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DHCP info is replaced together with the connection info on every join.
        dhcp.gateway = 0x0101a8c0;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** Waits for the stand-ins while the app's clock runs, 50 ms a step. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 4000 rounds of 50 ms looper time plus a 10 ms sleep, i.e. 200 s of app time and
        // roughly 40 s of real time. The failure message names the page showing at that point.
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("on " + page(), condition.getAsBoolean());
    }

    /**
     * The page is whatever fragment sits in R.id.container, or null while none is attached.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void waitForPage(Class<?> type) throws InterruptedException {
        waitFor(() -> type.isInstance(page()));
    }

    private void click(int id) {
        // Idling before the click lets pending page changes land first; idling after runs the
        // click's handlers before the next step looks at the page.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Typing always ends with the right-hand button, so every typed value is also submitted.
        click(R.id.setup_button_right);
    }

    private static String text(Attribute attribute) {
        byte[] value = DominionDevice.find(NEW).get(attribute);
        // Reads a length-prefixed string: byte 0 is the length and the UTF-8 text follows, e.g. 4
        // then "Hall" gives "Hall". The length is a signed byte, so at most 127 bytes are read.
        return new String(value, 1, value[0], StandardCharsets.UTF_8);
    }

    /** A new thermostat: found, joined and confirmed; the installer's six lists (floor: hardwood) saved. */
    private void installNewThermostat() throws InterruptedException {
        click(R.id.new_thermostat);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        waitForPage(TechnicianWarningFragment.class);
        click(R.id.setup_button_right);
        // Six installer list pages, each confirmed with the right button; on the third (i == 2)
        // row 1 is checked, the floor choice the comment above names.
        for (int i = 0; i < 6; i++) {
            if (i == 2) {
                ((ListView) activity.findViewById(R.id.settings_list)).setItemChecked(1, true);
            }
            click(R.id.setup_button_right);
        }
        // One more click saves the installer's settings, after which the device offers continue or
        // restart.
        click(R.id.setup_button_right);
        waitForPage(ContinueOrRestartFragment.class);
        click(R.id.continue_button);
        waitForPage(InitialMessageFragment.class);
    }

    /** The first house (the empty house list goes on to adding one), the room and the phone named. */
    private void nameHouseRoomAndPhone(String house) throws InterruptedException {
        // With no house yet the flow first asks for a house name, which is why that name goes into
        // room_name_field.
        waitForPage(AddRoomFragment.class);
        type(R.id.room_name_field, house);
        waitForPage(RoomNameFragment.class);
        type(R.id.room_name_field, "Hall");
        waitForPage(PhoneNameFragment.class);
        type(R.id.phone_name_field, "Test phone");
        waitForPage(WifiSelectionFragment.class);
    }

    @Test
    public void installerThenUserCompleteTheSetupAndRegisterTheHouse() throws Exception {
        installNewThermostat();
        // The wizard info is compared whole, so any change to the installer's choices or their
        // order changes this array.
        assertArrayEquals(new byte[]{6, 0, 2, 1, 1, 4, 1}, DominionDevice.find(NEW).get(Attribute.SYSTEM_WIZARD_INFO));

        click(R.id.setup_button_right);
        nameHouseRoomAndPhone("Summer house");
        // the thermostat's networks, then the phone's; no thermostat access point by any prefix
        ListView networks = (ListView) activity.findViewById(R.id.wifi_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < networks.getAdapter().getCount(); i++) {
            names.add(((TextView) networks.getAdapter().getView(i, null, networks)).getText().toString());
        }
        // Of setUp's four networks only HomeNet and Garage remain, with Neighbours and Cafe Guest
        // in between. The last row leads to entering a name by hand, as the next test does.
        assertEquals(Arrays.asList("HomeNet", "Neighbours", "Cafe Guest", "Garage", "Other network…"), names);
        networks.setItemChecked(0, true);
        click(R.id.setup_button_right);
        waitForPage(WifiPasswordFragment.class);
        // this firmware (1.2, 2018) takes 63 characters; unknown or older than 1.28 takes 32
        LocalConnectManager thermostat = LocalConnectManager.getInstance();
        // Together the three checks place the firmware at or above 0.1.28 and below both 1.2.2019
        // and 1.3.0.
        assertFalse(thermostat.isFirmwareOlderThan(0, 1, 28));
        assertTrue(thermostat.isFirmwareOlderThan(1, 2, 2019));
        assertTrue(thermostat.isFirmwareOlderThan(1, 3, 0));
        // 64 characters is one over the 63 allowed, so the long-limit toast appears and the page
        // stays.
        type(R.id.wifi_password, new String(new char[64]).replace('\0', 'x'));
        assertEquals(activity.getString(R.string.setup_password_max_length_long), ShadowToast.getTextOfLatestToast());
        // 40 characters is within 63 but over 32, so it is accepted only because the firmware is
        // new enough for the long limit.
        String password = new String(new char[40]).replace('\0', 'p');
        type(R.id.wifi_password, password);
        waitForPage(SetupCompleteFragment.class);

        assertEquals("HomeNet", text(Attribute.WIFI_CONNECT_SSID));
        assertEquals(password, text(Attribute.WIFI_CONNECT_KEY));
        assertEquals("Hall", text(Attribute.SYSTEM_ROOM_NAME));
        assertEquals("Summer house", text(Attribute.SYSTEM_HOUSE_NAME));
        // The device now holds exactly one pairing, this phone's.
        assertEquals(1, DominionDevice.find(NEW).get(Attribute.MDG_PAIRING_COUNT)[0]);
        DominionHouse house = (DominionHouse) HouseManager.getInstance().getSelectedHouse();
        assertEquals("Summer house", house.getName());
        assertEquals(NEW, house.getRooms().get(0).getIdentifier());
        assertEquals("Hall", house.getRooms().get(0).getName());
        assertTrue(ConnectManager.getInstance().isConnected(NEW));

        // "add another thermostat": the same one, now configured, is named anew from the overview
        // (on its access point the phone is off the cloud)
        Relay.stop();
        // Help leads back to the start choices, where the same device is picked again; it is now
        // configured, so it opens on ConfiguredInitialMessageFragment instead of the installer's
        // pages.
        click(R.id.setup_button_help);
        click(R.id.new_thermostat);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        waitForPage(ConfiguredInitialMessageFragment.class);
        click(R.id.setup_button_right);
        waitForPage(PhoneNameFragment.class);
        click(R.id.setup_button_right);
        waitForPage(SetupFlowFragment.class);
        // On the overview the room row is opened so the room can be renamed.
        click(R.id.room_container);
        type(R.id.room_name_field, "Office");
        // Relay is running again before the final save, so the rename completes.
        Relay.start();
        click(R.id.setup_button_right);
        waitForPage(SetupCompleteFragment.class);
        assertEquals("Office", text(Attribute.SYSTEM_ROOM_NAME));
    }

    @Test
    public void aFullThermostatDropsAPairingAndASaveWithoutCloudIsRetried() throws Exception {
        installNewThermostat();
        MessageBuilder others = new MessageBuilder();
        for (int i = 0; i < 10; i++) {
            // Ten extra pairing keys, each i + 1 written as 64 hex digits (i = 0 gives 63 zeros
            // then 1), go in one local message.
            others.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.addPairingKey,
                    FirstUseState.encodeString(String.format("%064x", i + 1)));
        }
        LocalConnectManager.getInstance().sendMessage(others);
        // The device must report ten pairings before setup goes on, so the next page asks to
        // remove one.
        waitFor(() -> LocalConnectManager.getInstance().getRawValue(ProtocolConstants.INSTANCE.mdgType,
                ProtocolConstants.INSTANCE.pairingCountKey)[0] == 10);

        click(R.id.setup_button_right);
        waitForPage(RemovePairingFragment.class);
        ((ListView) activity.findViewById(R.id.phone_list)).setItemChecked(3, true);
        click(R.id.setup_button_right);
        // Removing the checked row drops the count from ten to nine and leaves slot 3 holding a
        // single byte.
        waitFor(() -> DominionDevice.find(NEW).get(Attribute.MDG_PAIRING_COUNT)[0] == 9);
        assertEquals(1, DominionDevice.find(NEW).get(Attribute.MDG_PAIRING_3_ID).length);
        nameHouseRoomAndPhone("Cabin");

        ListView networks = (ListView) activity.findViewById(R.id.wifi_list);
        // The last row is the free-entry choice, which leads to CustomSsidFragment.
        networks.setItemChecked(networks.getCount() - 1, true);
        click(R.id.setup_button_right);
        waitForPage(CustomSsidFragment.class);
        type(R.id.ssid_field, "Attic AP");
        waitForPage(WifiPasswordFragment.class);
        // With Relay stopped, submitting the empty password ends on CloudErrorFragment showing the
        // no-MDG header.
        Relay.stop();
        type(R.id.wifi_password, "");
        waitForPage(CloudErrorFragment.class);
        assertEquals(activity.getString(R.string.setup_error_no_mdg_header), ((TextView) activity.findViewById(R.id.header)).getText().toString());
        Relay.start();
        // Once Relay is back, the same right button retries the save, and the device stores the
        // SSID typed by hand.
        click(R.id.setup_button_right);
        waitForPage(SetupCompleteFragment.class);
        assertEquals("Attic AP", text(Attribute.WIFI_CONNECT_SSID));
    }

    @Test
    public void receiveOpensItsScreenAndAValidCodeIsRefusedWithoutBreakout() throws Exception {
        click(R.id.receive);
        // The receive button starts ReceivePairingsActivity.
        assertEquals(ReceivePairingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.replace);
        waitForPage(TechnicianEnterHexFragment.class);
        EditText code = (EditText) activity.findViewById(R.id.enter_hex_code_edit_text);
        // The on-screen hex keys write into the focused field, so focus comes first; A then 1
        // gives A1.
        code.requestFocus();
        click(R.id.buttonA);
        click(R.id.button1);
        click(R.id.buttonOK);
        assertEquals("A1", code.getText().toString());
        // A1 is refused with the not-valid toast and the page stays.
        click(R.id.setup_button_right);
        assertEquals(activity.getString(R.string.setup_technician_hex_not_valid), ShadowToast.getTextOfLatestToast());

        FirstUseState.SetupSettings settings = new FirstUseState.SetupSettings(FirstUseState.TimerType.OFF,
                FirstUseState.FloorType.CARPET, FirstUseState.RoomType.KITCHEN, FirstUseState.SensorType.OJ_12K,
                FirstUseState.ControlModeType.FLOOR, 1500);
        settings.breakout = true;
        settings.comfort = 44;
        settings.maxFloor = 60;
        String valid = FirstUseState.toHexCode(settings, true);
        // A settings object encoded by toHexCode must decode back to the same integer array.
        assertArrayEquals(settings.toIntArray(), FirstUseState.fromHexCode(valid).toIntArray());
        // Putting 3C in place of the two characters at 12 and 13 makes the code fail validation,
        // so isValidHexaCode checks more than the characters' format.
        assertFalse(FirstUseState.isValidHexaCode(valid.substring(0, 12) + "3C" + valid.substring(14)));
        code.setText(valid);
        click(R.id.buttonOK);
        // An accepted code turns the edit button's image into the checkmark.
        assertEquals(R.drawable.ic_checkmark, shadowOf(((ImageView) activity.findViewById(R.id.edit_btn)).getDrawable()).getCreatedFromResId());
        click(R.id.setup_button_right);
        // back from the activate page returns to the code
        click(R.id.setup_button_left);
        assertTrue(page() instanceof TechnicianEnterHexFragment);
        // The field is looked up again after going back, and the code is entered once more.
        code = (EditText) activity.findViewById(R.id.enter_hex_code_edit_text);
        code.setText(valid);
        click(R.id.buttonOK);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        // Although the code validated, three pages on it ends at InvalidHexaFragment, which the
        // test name ties to breakout being set.
        waitForPage(InvalidHexaFragment.class);
    }

    @Test
    public void noThermostatThenRetryThenManualConnectionAfter30s() throws Exception {
        // Only the home network is in the scan, so the search finds no thermostat and shows the
        // connection error.
        scan(scan("HomeNet", "[WPA2-PSK-CCMP][ESS]", -50));
        click(R.id.new_thermostat);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        waitForPage(ConnectionErrorFragment.class);

        scan(scan("DEVIreg Smart 4F2A", "[ESS]", -40));
        // The thermostat's network is back in the scan but adding it fails, so the retry ends on
        // manual connection.
        shadowOf(wifi).setAddNetworkFailure();
        click(R.id.setup_button_right);
        waitForPage(ManualConnectionFragment.class);

        // the user takes two minutes in the phone's settings to join the thermostat's network
        controller.pause();
        // Two minutes of looper time pass while paused, well past the 30 s in the test name.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        join("DEVIreg Smart 4F2A");
        // On resume the phone is on the thermostat's network, so the flow moves on to the
        // installer warning.
        controller.resume();
        waitForPage(TechnicianWarningFragment.class);
    }

    @Test
    public void leavingDuringTheInstallersSaveReturnsToItsReconnectPage() throws Exception {
        click(R.id.new_thermostat);
        click(R.id.setup_button_right);
        click(R.id.setup_button_right);
        waitForPage(TechnicianWarningFragment.class);
        // Eight right clicks pass the warning, the six list pages and the save, the same steps as
        // installNewThermostat, leaving LoadingFragment while the save runs.
        for (int i = 0; i < 8; i++) {
            click(R.id.setup_button_right);
        }
        assertTrue(page() instanceof LoadingFragment);
        // Stopping mid-save, running five seconds of looper time and restarting lands on the
        // reconnect page, whose right button leads back to continue or restart.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.start().resume();
        click(R.id.setup_button_right);
        waitForPage(ContinueOrRestartFragment.class);
    }
}
