/*
 * Runs the sender as a state machine held in state and driven by callbacks: onNext starts pairing,
 * setOtp shows the code, onPairingEvent marks pairing as done, and setPeerId marks the connection
 * as up. onDataReceived then reads the other phone's key, name and chunking flag, pairs the
 * thermostats and sends the house. Every page change passes through showFragment, which hides the
 * code view, so only setOtp leaves the code visible. Once the wizard is complete or has failed,
 * later pairing events are ignored.
 */
package com.obronex.cumulus.app.sharepairings.send;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.LoadingFragment;
import com.obronex.cumulus.app.sharepairings.PairingBaseActivity;
import com.obronex.cumulus.app.sharepairings.PairingMessageFragment;
import com.obronex.cumulus.app.sharepairings.SetupCompleteFragment;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.devi.smartapp.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sending side of house sharing. It gets a code and shows it; once the other phone has entered it
 * and sent its own info, the selected house goes to that phone as JSON, the mirror image of what
 * ReceivePairingsActivity reads.
 */
public class SendPairingsActivity extends PairingBaseActivity {
    private static final String LOG_TAG = "SendPairingsActivity";
    /**
     * Bytes per message of a chunked transfer. The first one starts with the 8-byte header.
     */
    private static final int CHUNK_SIZE = 512;
    /**
     * Starts at INITIAL, and only onNext moves it on from there. Once WIZARD_COMPLETE or
     * ERROR_STATE is reached, later pairing events are ignored.
     */
    private SendState state = SendState.INITIAL;
    private TextView otpView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sharepairings_send);
        // showFragment uses this view, so it must be looked up before the first showFragment call
        // just below.
        otpView = (TextView) findViewById(R.id.otp);
        showFragment(PairingMessageFragment.newInstance(R.string.share_house_send_intro_header,
                R.string.share_house_send_intro_description, R.drawable.sharepairings_phones, true));
    }

    /**
     * The code is shown only with the step that tells the user to enter it.
     */
    @Override
    protected void showFragment(Fragment fragment) {
        super.showFragment(fragment);
        // Hides the code after every page swap, so setOtp has to show it again after its own
        // showFragment call.
        otpView.setVisibility(View.GONE);
    }

    @Override
    public void onNext() {
        // Only INITIAL and WIZARD_COMPLETE act on onNext, so taps while waiting for the code or
        // for the peer do nothing.
        switch (state) {
            case INITIAL:
                // Pairing starts only now, after onResume has registered this screen with the
                // ConnectManager (registering stops any pairing).
                state = SendState.AWAITING_OTP;
                MdgProxy.startPairing();
                showFragment(LoadingFragment.newInstance(R.string.share_house_send_getting_code));
                break;
            case WIZARD_COMPLETE:
                finish();
                break;
        }
    }

    @Override
    public void onBack() {
        // Back leaves from any state, even in the middle of sending, by finishing the activity.
        finish();
    }

    @Override
    public void setOtp(String text) {
        // Moves to OTP_READY whatever the state was before.
        state = SendState.OTP_READY;
        showFragment(PairingMessageFragment.newInstance(R.string.share_house_send_code_header,
                R.string.share_house_send_code_description, 0, false));
        // Text and visibility are set after showFragment, whose hiding would otherwise undo the
        // VISIBLE.
        otpView.setText(text);
        otpView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPairingEvent(PairingEvent event) {
        Log.d(LOG_TAG, "Received event of type " + event);
        // After completion or failure the page stays as it is, so a late event cannot replace the
        // complete page with the error page.
        if (state == SendState.WIZARD_COMPLETE || state == SendState.ERROR_STATE) {
            return;
        }
        switch (event) {
            // Only shows progress at this point; the house is sent later, when data arrives after
            // setPeerId.
            case PAIRING_COMPLETE:
                state = SendState.PAIRING_COMPLETE;
                showFragment(LoadingFragment.newInstance(R.string.share_house_send_sending));
                break;
            case LOST_THERMOSTAT_CONNECTION:
                // a thermostat of the house, not the other phone
                break;
            // Any other event leads to the error page.
            default:
                showErrorState();
                break;
        }
    }

    /**
     * The call to the other phone is up. It speaks first, with its name and key.
     */
    @Override
    public void setPeerId(String activeId) {
        Log.d(LOG_TAG, "setPeerId=" + activeId);
        // onDataReceived acts only in this state, so any data that arrives before the call is up
        // is ignored.
        state = SendState.CONNECTION_ESTABLISHED;
    }

    @Override
    public void onDataReceived(byte[] data) {
        // onDataReceived acts only while CONNECTION_ESTABLISHED and always leaves that state, so
        // the phone info is handled once and anything later is dropped.
        if (state != SendState.CONNECTION_ESTABLISHED) {
            return;
        }
        try {
            // Expects UTF-8 JSON with phonePublicKey and phoneName, both required, plus an
            // optional chunkedMessage flag that defaults to false.
            JSONObject phoneInfo = new JSONObject(new String(data, Charset.forName("UTF-8")));
            Log.d(LOG_TAG, "Received data: " + phoneInfo);
            // Both values are read before pairThermostats runs, so a missing key or name throws
            // JSONException and leads to the error page with nothing sent. The thermostats are
            // paired before the house is sent.
            pairThermostats(phoneInfo.getString("phonePublicKey"), phoneInfo.getString("phoneName"));
            sendHouse(phoneInfo.optBoolean("chunkedMessage"));

            state = SendState.WIZARD_COMPLETE;
            showFragment(SetupCompleteFragment.newInstance(R.string.share_house_send_complete));
        } catch (JSONException e) {
            Log.d(LOG_TAG, "Error parsing json", e);
            showErrorState();
        }
    }

    /**
     * Gives the house's thermostats the other phone's key and name, as setup does for this phone.
     */
    private void pairThermostats(String phoneKey, String phoneName) {
        MessageBuilder mb = new MessageBuilder();
        // The key arrives as hex and becomes raw bytes through FirstUseState.encodeString, two
        // digits per byte. The name goes as UTF-8 bytes.
        mb.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.addPairingKey, FirstUseState.encodeString(phoneKey));
        mb.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pairingDescriptionKey, phoneName.getBytes(Charset.forName("UTF-8")));
        // Both fields travel in one message, broadcast through the ConnectManager rather than sent
        // over the peer data channel.
        ConnectManager.getInstance().broadcastMessage(mb);
    }

    /**
     * Sends the selected house: {houseName, houseEditUsers, rooms: [{peerId, roomName, zone,
     * sortOrder}]}. Chunked, it is 00 00 00 00, its length as a little-endian int and the JSON,
     * in messages of CHUNK_SIZE bytes.
     */
    private void sendHouse(boolean chunked) throws JSONException {
        // A house must be selected; its rooms are written in the order getRoomList returns them.
        House house = HouseManager.getInstance().getSelectedHouse();
        JSONArray rooms = new JSONArray();
        for (Device room : house.getRoomList()) {
            // Each room is cast to Thermostat to get its identifier as peerId, so any other device
            // type throws ClassCastException.
            rooms.put(new JSONObject()
                    .put("peerId", ((Thermostat) room).getIdentifier())
                    .put("roomName", room.getName())
                    .put("zone", room.getZone())
                    .put("sortOrder", room.getPosition()));
        }
        JSONObject json = new JSONObject()
                .put("houseName", house.getName())
                .put("houseEditUsers", house.isEnabled())
                .put("rooms", rooms);
        byte[] message = json.toString().getBytes(Charset.forName("UTF-8"));
        ConnectManager manager = ConnectManager.getInstance();
        // Unchunked, the whole JSON goes out in one sendPeerData call with no header.
        if (!chunked) {
            manager.sendPeerData(message, 0, message.length);
            return;
        }
        // The header is four zero bytes followed by the JSON length in little-endian order; for
        // example, a length of 1200 (0x4B0) is written B0 04 00 00.
        byte[] framed = ByteBuffer.allocate(8 + message.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putInt(message.length).put(message).array();
        // Every chunk but the last is CHUNK_SIZE long, and the last takes the remainder: 1208
        // framed bytes go out as 512, 512 and 184.
        for (int offset = 0; offset < framed.length; offset += CHUNK_SIZE) {
            manager.sendPeerData(framed, offset, Math.min(CHUNK_SIZE, framed.length - offset));
        }
    }

    private void showErrorState() {
        // The state is set first, so any later pairing events and data are ignored while the error
        // page is showing.
        state = SendState.ERROR_STATE;
        showFragment(PairingMessageFragment.newInstance(R.string.share_house_send_error_generic_header,
                R.string.share_house_send_error_generic, 0, false));
    }

    private enum SendState {
        INITIAL,
        AWAITING_OTP,
        OTP_READY,
        PAIRING_COMPLETE,
        CONNECTION_ESTABLISHED,
        WIZARD_COMPLETE, ERROR_STATE
    }
}
