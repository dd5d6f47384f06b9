/*
 * Receiving side of house sharing, run as a state machine over ReceiveState. onNext and
 * onBackPressed move the user through name entry, OTP entry and pairing through MdgProxy. The
 * callbacks onPairingEvent, setPeerId and onDataReceived then carry the flow on to the house data.
 * A two-minute timeout on the main-thread handler turns any unfinished state into the error
 * screen, and is cancelled on back, on a wrong OTP and on pause. Incoming house JSON may arrive in
 * chunks and is collected in receiveBuffer until the announced size is reached. It is then stored
 * as a new house with its thermostats.
 */
package com.obronex.cumulus.app.sharepairings.receive;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.firstuse.setup.CreateGroupListener;
import com.obronex.cumulus.app.firstuse.setup.flow.PhoneNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupFlow;
import com.obronex.cumulus.app.sharepairings.PairingBaseActivity;
import com.obronex.cumulus.app.sharepairings.PairingBaseActivity.PairingEvent;
import com.obronex.cumulus.app.sharepairings.PairingMessageFragment;
import com.obronex.cumulus.app.sharepairings.SetupCompleteFragment;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.core.account.AccountStore;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceivePairingsActivity extends PairingBaseActivity implements ReceiveListener, CreateGroupListener {
    private static final String LOG_TAG = "ReceivePairingsActivity";
    /**
     * Splits names like "Home (2)" into the root "Home" and the number 2.
     */
    private final Pattern namePattern = Pattern.compile("(.*) \\(([0-9]+)\\)");
    /**
     * Every navigation method and callback switches on this value; ERROR_STATE and WIZARD_COMPLETE
     * make pairing events and the timeout no-ops.
     */
    private ReceiveState state = ReceiveState.INITIAL;
    private String phoneName;
    private String otp;
    /**
     * Only meaningful while receiveBuffer is non-null; reset to 0 after each parse or rejection.
     */
    private int expectedSize;
    private String peerId;
    /**
     * Bound to the main looper so the timeout changes fragments on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Null between messages; non-null means a chunked message is partly received.
     */
    private ByteArrayOutputStream receiveBuffer;
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the house has been stored, a late timeout must not replace the success screen.
            if (state != null && state != ReceiveState.WIZARD_COMPLETE) {
                Log.d(LOG_TAG, "Timeout!");
                state = ReceiveState.ERROR_STATE;
                showErrorState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_factory_reset);

        // Only a fresh start shows the name screen; on recreation state stays INITIAL and nothing
        // is shown here.
        if (savedInstanceState == null) {
            state = ReceiveState.ENTER_NAME;
            Fragment fragment = PhoneNameFragment.newInstance(getPhoneName());
            showFragment(fragment);
        }
    }

    @Override
    protected void onPause() {
        // The timeout is removed before super.onPause(), which finishes the activity, so it cannot
        // fire afterwards.
        handler.removeCallbacks(timeoutRunnable);
        super.onPause();
    }

    @Override
    public void onDataReceived(byte[] data) {
        Log.d(LOG_TAG, "Receiving data ....");

        if (receiveBuffer == null) {
            Log.d(LOG_TAG, "Receiving first packet");
            // We are receiving a new packet. This *could* be chunked or not. Check it
            // Chunked data must have a header with zeroes and an int and then the data
            boolean chunked = (data.length >= 8 && data[0] == 0 && data[1]== 0&& data[2]== 0&& data[3]== 0);

            // The chunk header is four zero bytes followed by a little-endian length. Data shorter
            // than 8 bytes, or without the zeros, is treated as a complete message on its own.
            if (chunked) {
                // Read the length. We know it will only be 4 bytes here so just do it manually
                expectedSize = (data[4] & 0xff) | ((data[5] & 0xff) << 8) | ((data[6] & 0xff) << 16) | ((data[7] & 0xff) << 24) ;

                // Example: length bytes 0x10 0x00 0x00 0x00 give 16. If the top bit of the last
                // byte is set, the int is negative and the message is rejected.
                if (expectedSize < 0) {
                    Log.d(LOG_TAG, "Invalid chunked message length: " + expectedSize);
                    expectedSize = 0;
                    showErrorState();
                    return;
                }

                // The buffer grows as the chunks arrive
                receiveBuffer = new ByteArrayOutputStream (Math.min(expectedSize, data.length - 8));

                // Write all but the chunked header to the buffer
                receiveBuffer.write(data, 8, data.length - 8);
            }
        } else {
            // Later packets have no header and are appended whole.
            receiveBuffer.write(data, 0, data.length);
        }

        // Example: with 16 bytes announced and 20 bytes buffered, the message is dropped and the
        // error screen is shown.
        if (receiveBuffer != null && receiveBuffer.size() > expectedSize) {
            Log.d(LOG_TAG, "Received more data than announced: " + receiveBuffer.size() + " > " + expectedSize);
            receiveBuffer = null;
            expectedSize = 0;
            showErrorState();
            return;
        }

        // Should we parse?
        boolean shouldParse = (receiveBuffer == null || receiveBuffer.size() == expectedSize);

        // Parsing happens for an unchunked packet (buffer null, raw data used) or once the buffer
        // holds exactly the announced size; otherwise the code waits for more packets.
        if (shouldParse) {

            try {
                byte[] receivedData = receiveBuffer != null ? receiveBuffer.toByteArray() : data;
                String jsonString = new String(receivedData, Charset.forName("UTF-8"));
                final JSONObject receivedJson = new JSONObject(jsonString);

                Log.d(LOG_TAG, "Received data: " + receivedJson.toString());

                String houseName = receivedJson.getString("houseName");
                // Missing houseEditUsers defaults to true; missing houseName or rooms throws
                // JSONException and leads to the error screen.
                boolean houseEditUsers = receivedJson.has("houseEditUsers") ? receivedJson.getBoolean("houseEditUsers") : true;
                AccountStore store = AccountManager.getStore();

                Set<String> allNames = new HashSet<>();
                Set<House> allHouses = store.getHouses();
                for (House house : allHouses) {
                    allNames.add (house.getName());
                }
                if (!"dominion".equals("dominion")) {
                    throw new UnsupportedOperationException("DNA needs fixing");
                }


                // Example: with "Home" and "Home (1)" stored and "Home" incoming, there is no
                // pattern match, so the counter starts at 1; "Home (1)" is taken, so the loop
                // settles on "Home (2)".
                if (allNames.contains(houseName)) {
                    // Is part of the house name a number? For example is it Default House (1) ?

                    int suffixCounter = 1;
                    Matcher m = namePattern.matcher(houseName);
                    String rootHouseName = houseName;
                    if (m.matches()) {
                        rootHouseName = m.group(1);
                        suffixCounter = Integer.valueOf(m.group(2));
                    }

                    houseName = rootHouseName;
                    while (allNames.contains(houseName)) {
                        houseName = rootHouseName + " (" + suffixCounter + ")";
                        suffixCounter++;
                    }
                }

                // The returned id is what each room's thermostat is assigned to below.
                final int newHouseId = store.createHouse(houseName, houseEditUsers);

                final JSONArray roomArray = receivedJson.getJSONArray("rooms");

                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject entry = (JSONObject) roomArray.get(i);

                    String peerId = entry.getString("peerId");
                    String name = entry.getString("roomName");
                    String zone = entry.getString("zone");
                    int sortOrder = entry.getInt("sortOrder");

                    // Each room becomes a thermostat keyed by peerId, using the id the store has
                    // for that peer, and is moved into the new house with its position and zone.
                    int thermostatId = store.getThermostatId(peerId);
                    Thermostat t = new Thermostat(thermostatId, peerId, name);
                    t.setPosition(sortOrder);
                    t.setZone(zone);
                    store.addThermostat(t);
                    store.assignThermostat(peerId, newHouseId);
                }

                // The new house is selected and persisted, and its rooms connected in place of the
                // previous house's, before the success screen appears.
                HouseManager.getInstance().selectHouse(newHouseId);
                HouseManager.getInstance().reconnectSelectedHouse();

                // Setting this before the success screen makes the pending timeout and later
                // events harmless, and makes onNext leave the wizard.
                state = ReceiveState.WIZARD_COMPLETE;
                showFragment(SetupCompleteFragment.newInstance(R.string.share_house_receive_setup_complete));

            } catch (JSONException e) {
                Log.d(LOG_TAG, "Error parsing json", e);

                showErrorState();
            } finally {
                // The buffer is reset on success and on parse failure alike, so the next packet
                // starts a new message.
                receiveBuffer = null;
                expectedSize = 0;
            }

        }
    }


    @Override
    public void onPairingEvent(PairingEvent event) {
        Log.d (LOG_TAG, "Received event of type " + event.toString());

        // Terminal states ignore every event. Only AWAITING_PAIRING reacts to OTP_MISMATCH (back
        // to code entry) and PAIRING_COMPLETE (loading screen); other states fall through.
        switch (state) {

            case WIZARD_COMPLETE:
            case ERROR_STATE:
                return;

            case AWAITING_PAIRING:
                switch (event) {
                    case OTP_MISMATCH:
                        showWrongOtp();
                        break;
                    case PAIRING_COMPLETE:
                        state = ReceiveState.PAIRING_COMPLETE;

                        Fragment fragment = LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup);
                        showFragment(fragment);
                        break;
                }
                break;

        }


        // In any non-terminal state, losing the peer or SDG connection ends in the error screen;
        // other events have no effect here.
        switch (event) {
            case LOST_PEER_CONNECTION:
            case LOST_SDG_CONNECTION:
                showErrorState();
                break;
        }
    }

    private void showWrongOtp() {
        Log.d(LOG_TAG, "wrongOTP");
        state = ReceiveState.ENTER_OTP;
        // The timeout is cancelled here; it is posted again when the user submits the next code.
        handler.removeCallbacks(timeoutRunnable);
        Fragment f = new OtpEntryFragment();
        showFragment(f);
        Toast.makeText(this, R.string.share_house_receive_error_wrong_otp, Toast.LENGTH_SHORT).show();
    }

    private void showErrorState() {
        state = ReceiveState.ERROR_STATE;
        // An image id of 0 and false hide the picture and the forward button, so the user can only
        // go back, which finishes the activity from ERROR_STATE.
        Fragment fragment = PairingMessageFragment.newInstance(R.string.share_house_send_error_generic_header, R.string.share_house_receive_error_generic, 0, false);
        showFragment(fragment);
    }

    @Override
    public void onNext() {
        Log.d(LOG_TAG, "Hit next, currently at: " + state);
        switch (state) {
            case INITIAL:
            case ENTER_NAME:
                state = ReceiveState.ENTER_OTP;
                Fragment fragment = new OtpEntryFragment();
                showFragment(fragment);
                break;
            case ENTER_OTP:
                state = ReceiveState.AWAITING_PAIRING;

                // Uses the code stored earlier by setOtp from OtpEntryFragment; a false result
                // goes straight to the error screen.
                boolean ok = MdgProxy.pair(otp);

                // On success a 120000 ms (two-minute) timeout is started for the rest of the
                // exchange.
                if (ok) {
                    // Set a timeout
                    handler.postDelayed(timeoutRunnable, 120000L);

                    Fragment f = LoadingFragment.newInstance(R.string.share_house_receive_receiving_setup);
                    showFragment(f);
                } else {
                    showErrorState();
                }
                break;
            // Opens MainActivity and clears the activities above it, marks setup finished, then
            // closes this screen.
            case WIZARD_COMPLETE:
                // Wizard done, user finished. Get out of here!
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                SetupFlow.finishSetup(this);
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "Hit back, currently at: " + state);
        // From any state after code entry, back cancels the timeout and returns to OTP entry. From
        // ENTER_OTP it returns to the name screen, and from the start or error it leaves.
        // WIZARD_COMPLETE has no case, so back does nothing there.
        switch (state) {
            case AWAITING_PAIRING:
            case PAIRING_COMPLETE:
            case REMOTE_CALL_RECEIVED:
            case CONNECTION_ESTABLISHED:
            case SENT_PHONE_INFO:
            case RECEIVED_HOUSE:
                handler.removeCallbacks(timeoutRunnable);
                state = ReceiveState.ENTER_OTP;
                Fragment f = new OtpEntryFragment();
                showFragment(f);
                break;
            case ERROR_STATE:
            case ENTER_NAME:
            case INITIAL:
                finish();
                break;
            case ENTER_OTP:
                state = ReceiveState.ENTER_NAME;
                Fragment fragment = PhoneNameFragment.newInstance(getPhoneName());
                showFragment(fragment);
                break;
        }
    }

    @Override
    public void onBack() {
        // Makes the bottom bar's back behave exactly like the system back button.
        onBackPressed();
    }

    @Override
    public void setOtp(String text) {
        this.otp = text;
    }

    @Override
    public void onNameChanged(String phoneName) {
        // Persisted so getPhoneName can prefill the name screen on a later run.
        CumulusApplication.getPreferences().edit().putString("SetupClientPhoneName", phoneName).apply();
        this.phoneName = phoneName;
    }

    /**
     * Prefers the in-memory name and falls back to preferences; returns null if neither has been
     * set.
     */
    private String getPhoneName() {
        if (this.phoneName != null) return this.phoneName;

        return CumulusApplication.getPreferences().getString("SetupClientPhoneName", null);
    }

    @Override
    public void setPeerId(String activeId) {
        Log.d(LOG_TAG, "setPeerId=" + activeId);
        this.peerId = activeId;
        // A known peer id means the connection is up; phone info is sent right away.
        state = ReceiveState.CONNECTION_ESTABLISHED;

        // Connection established. Send our name,
        sendPhoneInfo();
    }

    /**
     * Sends this phone's name and active id as one UTF-8 JSON buffer, with chunkedMessage set to
     * true. State becomes SENT_PHONE_INFO only once the send call has returned.
     */
    private void sendPhoneInfo() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("phoneName", phoneName);
            jsonObject.put("phonePublicKey", MdgProxy.getActiveId());
            jsonObject.put("chunkedMessage", true);

            byte[] stringAsBytes = jsonObject.toString().getBytes(Charset.forName("UTF-8"));

            ConnectManager.getInstance().sendPeerData(stringAsBytes, 0, stringAsBytes.length);
            Log.d(LOG_TAG, "Sent data to sharing partner: " + jsonObject);

            state = ReceiveState.SENT_PHONE_INFO;
        } catch (JSONException e) {
            showErrorState();
        }
    }

    /**
     * Declared roughly in wizard order; the switches above decide which values each action
     * handles.
     */
    private enum ReceiveState {
        INITIAL,
        ENTER_NAME,
        ENTER_OTP,
        AWAITING_PAIRING,
        PAIRING_COMPLETE,
        REMOTE_CALL_RECEIVED,
        CONNECTION_ESTABLISHED,
        SENT_PHONE_INFO,
        RECEIVED_HOUSE,
        WIZARD_COMPLETE, ERROR_STATE
    }


}
