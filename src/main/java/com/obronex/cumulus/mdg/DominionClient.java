/*
 * Keeps nine thermostats as in-memory register frames and serves them through the MdgClient
 * interface, with peer work posted to a Handler on the main looper. placeCall registers a
 * PeerSession. About 200 ms later it reports the peer connected, or not available when no frame
 * exists for its id, and moves the session to AWAITING_INITIAL_PACKET. Once start has posted
 * pollTask, each one-second tick sends such a session a full dump of its frame and marks it
 * CONNECTED. Later ticks rerun the scheduler logic, nudge the room temperature toward the active
 * setpoint and pass listeners only the values changed since the previous tick. Messages sent on
 * the returned PeerConnection are parsed into the same frame the poll reads, and stop cancels the
 * poll loop.
 */
package com.obronex.cumulus.mdg;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingsHelper;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.DominionMapping;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.ThermostatMode;
import com.obronex.cumulus.util.DominionRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DominionClient implements MdgClient {
    private static DominionClient ourInstance;

    private final List<Thermostat> rooms;
    /**
     * Sessions keyed by the peer id given to placeCall; an entry is removed when its callback is
     * closed or when no frame exists for that id.
     */
    private Map<String, PeerSession> peers;
    /**
     * Bound to the main looper, so pollTask, the delayed steps in placeCall and start, and
     * incoming messages all run on one thread in posting order.
     */
    private Handler handler;
    private List<Listener> listeners;
    /**
     * Register frames keyed by device id, filled once by createRoom with ids PEER_ID_1 to
     * PEER_ID_9. placeCall looks peers up here, so only these ids connect, and a frame outlives
     * its session, so a new call resumes the same state.
     */
    private Map<String, DeviceDataModel> frames;
    private TemperatureAdjuster compensator;
    private Pairable transport;

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Each session is handled by state: UNCONNECTED ones wait for placeCall's delayed
            // step, AWAITING ones get the full dump and CONNECTED ones get only changes.
            Iterator<PeerSession> i = peers.values().iterator();
            while (i.hasNext()) {
                PeerSession s = i.next();
                if (s.state == ConnectionState.UNCONNECTED) {
                    // wait until the callback has been set
                } else if (s.state == ConnectionState.AWAITING_INITIAL_PACKET) {
                    sendInitialPacket(s);
                } else if (s.state == ConnectionState.CONNECTED) {
                    DeviceDataModel frame = s.frame;
                    // The scheduler runs before encoding so that a mode switch or temperature step
                    // made on this tick is part of the same update.
                    syncScheduler(frame);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // Records are written back to back for the values forEachValid reports, and
                    // clear() then resets them so the next tick starts from an empty set.
                    frame.forEachValid(createWriter(out));
                    frame.clear();
                    byte[] update = out.toByteArray();
                    // Listeners hear nothing on a tick where no value was reported.
                    if(update.length > 0) {
                        for(Listener l : listeners) {
                            l.onPeerDataReceived(s.callback, update);
                        }
                    }
                }
            }

            // The task reposts itself after each pass, so it runs about once a second until stop
            // removes it.
            handler.postDelayed(pollTask, 1000);
        }
    };

    /**
     * Only id, identifier, hardware version and zone name are copied; every other field of the copy is
     * left as the constructor sets it.
     */
    public List<Thermostat> copyRooms() {
        // Callers get new Thermostat objects, so changing them leaves the shared rooms list
        // untouched.
        ArrayList<Thermostat> result = new ArrayList<Thermostat>(rooms.size());
        for(Thermostat source : rooms) {
            Thermostat copy = new Thermostat(source.getId(), source.getIdentifier(), source.getHardwareVersion());
            copy.setZone(source.getZone());
            result.add(copy);
        }

        return result;
    }

    /**
     * A session moves from UNCONNECTED to AWAITING_INITIAL_PACKET in placeCall's delayed step,
     * then to CONNECTED once sendInitialPacket has run; nothing moves it back.
     */
    private enum ConnectionState {
        UNCONNECTED, AWAITING_INITIAL_PACKET, CONNECTED
    }

    private class PeerSession {
        public String peerId;
        public PeerCallback callback;
        public ConnectionState state;
        /**
         * Same object as the entry in frames, so changes made during a session persist after it
         * closes.
         */
        public DeviceDataModel frame;
    }

    /**
     * Returned to the caller of placeCall. Its peerId stays null until placeCall's delayed step
     * sets it, so a message parsed before then finds no session and is dropped.
     */
    private class PeerCallback implements PeerConnection {
        private String peerId;
        public PeerCallback(String peerId) {
            this.peerId = peerId;
        }

        @Override
        public void sendMessage(MessageBuilder message) {
            // Parsing is posted to the handler so it runs on the same thread as pollTask and never
            // interleaves with an update being encoded.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PeerSession session = peers.get(peerId);
                    if(session != null) {
                        DeviceDataModel values = session.frame;
                        if (values != null) {
                            byte[] data = message.toByteArray();
                            int offset = 0;
                            while (offset < data.length) {
                                // The buffer is a run of commands. Command 1 is a five-byte read:
                                // command, domain, register low byte, register high byte, and one
                                // ignored byte. Command 0 is followed by data that parseMessage
                                // consumes before returning the next offset.
                                int command = (0xFF & data[offset]);
                                if(command == 1) { // read
                                    int domain = (0xFF & data[offset + 1]);
                                    // The register id is little-endian: bytes 0x12 then 0x01 give
                                    // 0x0112, which is 274.
                                    int register = (0xFF & data[offset + 2]) | ((0xFF & data[offset + 3]) << 8);
                                    byte[] value = values.getValue(domain, register);
                                    if(value != null) {
                                        // No reply is built here; the current value is only stored
                                        // again under its own key, so any answer reaches listeners
                                        // through what the next poll reports.
                                        values.storeValue(domain, register, value, 0, value.length);
                                    }
                                    // don't care about the rest of the data
                                    offset+= 5;
                                } else if(command == 0) {
                                    offset++; // skip command
                                    offset = values.parseMessage(data, offset);
                                } else {
                                    // An unknown command has no known length, so parsing stops and
                                    // the rest of the buffer is dropped; commands already applied
                                    // stay applied.
                                    Log.d("DominionClientDemo", "Illegal command: " + command);
                                    return;
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void sendData(byte[] data, int offset, int length) {
        }

        @Override
        public void close() {
            // Removing the session stops polling for it, while its frame stays in frames.
            peers.remove(peerId);
        }

        @Override
        public String getPeerId() {
            return peerId;
        }
    }

    /**
     * Created on the first call and reused afterwards; the constructor builds the main-looper
     * Handler and all nine frames.
     */
    public static DominionClient getInstance() {
        if (ourInstance == null) {
            ourInstance = new DominionClient();
        }
        return ourInstance;
    }

    private DominionClient() {
        transport = new PairingOptions();
        compensator = new TemperatureAdjuster();
        handler = new Handler(Looper.getMainLooper());
        frames = new HashMap<String, DeviceDataModel>();
        // compensator and frames must already be set here, since createRoom stores into frames and
        // its syncScheduler call uses compensator.
        rooms = createRooms();
        peers = new HashMap<String, PeerSession>();
        listeners = new ArrayList<Listener>();
    }

    private ArrayList<Thermostat> createRooms() {
        ArrayList<Thermostat> rooms = new ArrayList<Thermostat>();
        // Ids 1 to 9 also give each room's position and its device id PEER_ID_1 to PEER_ID_9; the
        // third argument becomes the zone.
        rooms.add(createRoom(1, "Living room", "Living"));
        rooms.add(createRoom(2, "Kitchen", "Living"));
        rooms.add(createRoom(3, "Dining room", "Living"));
        rooms.add(createRoom(4, "Conservatory", "None"));
        rooms.add(createRoom(5, "Master bedroom", "None"));
        rooms.add(createRoom(6, "Marys room", "None"));
        rooms.add(createRoom(7, "Peters room", "None"));
        rooms.add(createRoom(8, "Bath", "None"));
        rooms.add(createRoom(9, "Garage", "None"));

        return rooms;
    }

    private Thermostat createRoom(int id, String roomName, String groupId) {
        // This id is both the Thermostat's identifier and the key of its frame, tying a room to
        // the peer id passed to placeCall.
        String deviceId = "PEER_ID_" + id;
        Thermostat result = new Thermostat(id, deviceId, "");

        // Group wrapper
        result.setName(roomName);
        result.setZone(groupId);
        result.setPosition(id);

        // Random starting value from the Thermostat's own minimum up to, but not including, its
        // maximum, since Math.random() is below 1.
        result.setRoomTemperature(result.getMinimum() + (result.getMaximum() - result.getMinimum()) * Math.random());
        result.setMode(ThermostatMode.Away);
        result.setHomeTemperature(26.0);
        result.setAwayTemperature(17.0);
        result.setManualTemperature(23.0);

        // Bounds are written as hours times 60, and the one list is added for all seven days, so
        // every day shares the same instance.
        ModeSchedule schedule = new ModeSchedule(ThermostatMode.AtHome, 1 * 60, 11 * 60);
        List<ModeSchedule> timePeriodList = new ArrayList<ModeSchedule>();
        timePeriodList.add(schedule);

        List<List<ModeSchedule>> dominionWeek = new ArrayList<List<ModeSchedule>>();
        for (int day = 0; day < 7; day++) {
            dominionWeek.add(timePeriodList);
        }

        result.setBaseSchedule(dominionWeek);

        // Register frame for this device; the stores below give its initial values, keyed by
        // domain and attribute id.
        DeviceDataModel values = new DeviceDataModel();

        // brand id
        values.storeValue(CommandType.Domain.DEVICEGLOBAL.id, CommandType.Attribute.GLOBAL_BRANDID.id, new byte[]{0}, 0, 1);

        // pairing
        values.storeValue(CommandType.Domain.MDG.id, CommandType.Attribute.MDG_PAIRING_COUNT.id, new byte[]{4}, 0, 1);

        // setBytes prefixes the length, so each text value is stored as one length byte followed
        // by its UTF-8 bytes.
        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_1_DESCRIPTION, "David".getBytes(Charset.forName("UTF-8")));
        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_2_DESCRIPTION, "Alice".getBytes(Charset.forName("UTF-8")));
        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_3_DESCRIPTION, "Robert".getBytes(Charset.forName("UTF-8")));

        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_1_ID, new byte[]{1});
        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_2_ID, new byte[]{2});
        setBytes(values, CommandType.Domain.MDG, CommandType.Attribute.MDG_PAIRING_3_ID, new byte[]{3});

        // system info

        // relay count
        setIntValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_RUNTIME_INFO_RELAY_COUNT, 741);

        setIntValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, 2575380);

        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_TIME_ISVALID, 1);

        setDate(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_TIME, new Date());

        // time zone offset
        {
            Calendar cal = Calendar.getInstance();
            // ZONE_OFFSET plus DST_OFFSET is the current offset from UTC in milliseconds, stored
            // in minutes: 7,200,000 ms becomes 120.
            int offsetInMillis = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            setShortValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_TIME_OFFSET, offsetInMillis / 1000 / 60);
        }

        // default wizard settings as part of system info
        setBytes(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_WIZARD_INFO, SettingsHelper.encodeSettings(SetupActivity.DEFAULT_SETTINGS));

        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_HEATING_INFO, 0);
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_ALARM_INFO, 0);

        // UI info
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_WINDOW_OPEN, 0);
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_INFO_FORECAST_ENABLED, 0);
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_INFO_BREAKOUT, 0);
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_INFO_WINDOW_OPEN_DETECTION, 0);

        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_UI_SAFETY_LOCK, 0);
        setByteValue(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_UI_BRIGTHNESS, 100);

        setBytes(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_ROOM_NAME, roomName.getBytes(Charset.forName("UTF-8")));
        setBytes(values, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_ZONE_NAME, groupId.getBytes(Charset.forName("UTF-8")));

        // scheduler
        setByteValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_INFO, 2);
        setByteValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, 0);

        // nextInt(10) gives 0 to 9 and each step adds 50, so the start is 1500 to 1950 in
        // hundredths of a degree, 15.00 to 19.50; both sensors below begin at this value.
        int avgTemperature = 1500 + new Random().nextInt(10) * 100 / 2;

        // heating
        setShortValue(values, CommandType.Domain.DOMINION_HEATING, CommandType.Attribute.HEATING_TEMPERATURE_FLOOR, avgTemperature);
        setShortValue(values, CommandType.Domain.DOMINION_HEATING, CommandType.Attribute.HEATING_TEMPERATURE_ROOM, avgTemperature);

        // Setpoints are stored in hundredths of a degree, so 21 * 100 is 21.00, the form
        // decodeTemperature reads back in syncScheduler.
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_COMFORT, 21 * 100);
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_ECONOMY, 18 * 100);
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_MANUAL, 22 * 100);
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_AWAY, 15 * 100);
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_FROST_PROTECTION, 7 * 100); //Fixed Frost Temperature

        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_FLOOR_COMFORT, 20 * 100);
        setByteValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, 0);
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_MAX_FLOOR, 32 * 100);

        // temp override
        setShortValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_TEMPORARY, 21 * 100);

        // away planned
        setByteValue(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_AWAY_ISPLANNED, 0);
        // Fourteen zero bytes plus the length byte from setBytes give the 15-byte layout that
        // isAwayActive checks for, with no start or end date set.
        setBytes(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_AWAY, new byte[14]);

        // logs
        setIntValue(values, CommandType.Domain.DOMINION_LOGS, CommandType.Attribute.LOG_ENERGY_CONSUMPTION_TOTAL, 2575380);
        setIntValue(values, CommandType.Domain.DOMINION_LOGS, CommandType.Attribute.LOG_ENERGY_CONSUMPTION_30DAYS, 18420);
        setIntValue(values, CommandType.Domain.DOMINION_LOGS, CommandType.Attribute.LOG_ENERGY_CONSUMPTION_7DAYS, 4980);

        // weekly schedule
        setBytes(values, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_WEEK, SettingsHelper.buildWeeklySchedule());

        // clear() is the call the poll makes after each update, so the stores above are not
        // reported as changes; the first packet sends them through forEachStored instead.
        values.clear();
        frames.put(deviceId, values);

        // One scheduler pass sets the initial control info and may take a first temperature step
        // before any peer connects.
        syncScheduler(values);

        return result;
    }

    /**
     * Only the low 8 bits are kept, so 256 would be stored as 0.
     */
    private void setByteValue(DeviceDataModel frame, CommandType.Domain domain, CommandType.Attribute attribute, int value) {
        byte[] data = new byte[]{(byte) (value & 0xFF)};
        frame.storeValue(domain.id, attribute.id, data, 0, 1);
    }

    /**
     * Two bytes, low byte first: 2100 (0x0834) is stored as 0x34, 0x08, and any bits above 16 are
     * dropped.
     */
    private void setShortValue(DeviceDataModel frame, CommandType.Domain domain, CommandType.Attribute attribute, int value) {
        byte[] data = new byte[2];
        data[0] = (byte) (value & 0xFF);
        data[1] = (byte) ((value >> 8) & 0xFF);
        frame.storeValue(domain.id, attribute.id, data, 0, data.length);
    }

    /**
     * Four bytes, low byte first: 300 (0x012C) is stored as 0x2C, 0x01, 0x00, 0x00.
     */
    private void setIntValue(DeviceDataModel frame, CommandType.Domain domain, CommandType.Attribute attribute, int value) {
        byte[] data = new byte[4];
        data[0] = (byte) (value & 0xFF);
        data[1] = (byte) ((value >> 8) & 0xFF);
        data[2] = (byte) ((value >> 16) & 0xFF);
        data[3] = (byte) ((value >> 24) & 0xFF);
        frame.storeValue(domain.id, attribute.id, data, 0, data.length);
    }

    /**
     * Variable-length layout of one length byte and then the raw bytes, so three bytes become
     * four, the first being 3.
     */
    private void setBytes(DeviceDataModel frame, CommandType.Domain domain, CommandType.Attribute attribute, byte[] rawBytes) {
        byte[] data = new byte[rawBytes.length + 1];
        data[0] = (byte) rawBytes.length;
        System.arraycopy(rawBytes, 0, data, 1, rawBytes.length);
        frame.storeValue(domain.id, attribute.id, data, 0, data.length);
    }

    /**
     * Stored exactly as encodeDateTime returns it, with no length byte added.
     */
    private void setDate(DeviceDataModel frame, CommandType.Domain domain, CommandType.Attribute attribute, Date date) {
        byte[] temp = DominionMapping.encodeDateTime(date);
        frame.storeValue(domain.id, attribute.id, temp, 0, temp.length);
    }

    @Override
    public void addListener(Listener listener) {
        // Listeners are called in the order added; the list keeps duplicates, so one added twice
        // is called twice, and remove drops only one copy.
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void enablePairing(int seconds) {
        // Pairing, local calls and remote pairing only log; none of them changes any state here.
        Log.d("DominionClientDemo", "Ignoring call to enable pairing mode");
    }

    @Override
    public void disablePairing() {
        Log.d("DominionClientDemo", "Ignoring call to disablePairingMode");
    }

    @Override
    public void placeLocalCall(String peerId, String service, String address, int port, int timeoutSeconds) {
        Log.d("DominionClientDemo", "Ignoring local call");
    }

    @Override
    public void pairRemote(String mdgId) {
        Log.d("DominionClientDemo", "Ignoring remote pair");
    }

    @Override
    public PeerConnection placeCall(String peerId, String peerService, int timeoutSeconds) {
        // The callback starts with a null peerId and gets the real one only in the delayed step,
        // after listeners have heard the routing state.
        final PeerCallback callback = new PeerCallback(null);
        final PeerSession session = new PeerSession();
        session.peerId = peerId;
        session.callback = callback;
        session.state = ConnectionState.UNCONNECTED;
        // Null when peerId is not one of the PEER_ID_n ids built in createRoom.
        session.frame = frames.get(peerId);

        // Stored even when frame is null, so pollTask sees the session as UNCONNECTED until the
        // delayed step removes or advances it.
        peers.put(peerId, session);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RoutingState state = RoutingState.routing_connected;
                // No frame means an unknown peer: listeners get routing_peer_not_available and the
                // session is dropped, so the state change below no longer reaches pollTask.
                if (session.frame == null) {
                    state = RoutingState.routing_peer_not_available;
                    peers.remove(peerId);
                }
                for (Listener l : listeners) {
                    l.onPeerStateChanged(callback, state);
                }

                callback.peerId = peerId;
                // From here the next pollTask tick sends the full state dump.
                session.state = ConnectionState.AWAITING_INITIAL_PACKET;
            }
        }, 200);

        return callback;
    }

    @Override
    public String getLocalName() {
        return "01234567890123456789012345678901";
    }

    @Override
    public void start() {
        // The poll starts after 500 ms and control_connected is reported after 200 ms; sessions
        // placed before start wait in AWAITING_INITIAL_PACKET until polling begins.
        handler.postDelayed(pollTask, 500);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (Listener l : listeners) {
                    l.onControlStateChanged(ControlState.control_connected);
                }
            }
        }, 200);
    }

    // Control info values: 1 manual, 2 comfort, 3 economy, 4 away, 6 frost protection, 7 off, 8 temporary
    private void syncScheduler(DeviceDataModel frame) {
        try {
            // Control info is read first; a missing value makes this index fail, and the catch
            // below skips the whole pass.
            byte oldMode = frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_INFO.id)[0];

            byte currentMode;

            if (frame.hasValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id)) {
                byte controlModeValue = frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_CONTROL_MODE.id)[0];
                // The stored byte is used as an ordinal of ControlMode, so a value outside its
                // range throws and is caught below; any constant not listed maps to 2.
                DominionRequest.ControlMode controlMode = DominionRequest.ControlMode.values()[controlModeValue];
                switch (controlMode) {
                    case WEEKLY_SCHEDULE_OFF:
                        currentMode = 1;
                        break;

                    case OFF_STATE_ON:
                        currentMode = 7;
                        break;

                    case FROST_PROTECTION_ON:
                        currentMode = 6;
                        break;

                    case TEMPORARY_HOME_ON:
                        currentMode = 8;
                        break;

                    default:
                        currentMode = 2;
                        break;
                }
            } else {
                // Without a control mode register, the last stored control info is kept.
                currentMode = oldMode;
            }

            // Only the schedule-driven values 2, 3 and 4 are recomputed: an active away period
            // gives 4, otherwise the weekly schedule picks 2 or 3.
            if (currentMode == 2 || currentMode == 3 || currentMode == 4) {
                if (isAwayActive(frame)) {
                    currentMode = 4;
                } else {
                    currentMode = computeScheduleMode(frame);
                }
            }

            // Written only when it differs, so an unchanged mode is not stored again.
            if(oldMode != currentMode) {
                setByteValue(frame, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_INFO, currentMode);
            }

            // Mode 7 and any unlisted value leave this null, so adjustTemperature is not called
            // and neither temperatures nor the heating flag change.
            CommandType.Attribute temperatureAttribute = null;
            switch (currentMode) {
                case 2:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_COMFORT;
                    break;
                case 3:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_ECONOMY;
                    break;
                case 4:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_AWAY;
                    break;
                case 1:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_MANUAL;
                    break;
                case 6:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_FROST_PROTECTION;
                    break;
                case 8:
                    temperatureAttribute = CommandType.Attribute.SCHEDULER_SETPOINT_TEMPORARY;
                    break;
            }

            if (temperatureAttribute != null) {
                // Example: mode 2 picks the comfort setpoint, stored as 2100, which
                // adjustTemperature then approaches from the current room value.
                Double temperature = DominionMapping.decodeTemperature(frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, temperatureAttribute.id));
                if (temperature != null) {
                    compensator.adjustTemperature(frame, temperature);
                }
            }
        } catch (Exception e) {
            // A failure ends only this pass; anything written before it stays in the frame, and
            // the next tick tries again.
            Log.d("DominionClientDemo", "Error while trying to do update. Ignoring.", e);
        }
    }

    private boolean isAwayActive(final DeviceDataModel frame) {
        Date now = new Date();
        {
            // Index 0 is read without a length check, so a missing value fails here and ends up in
            // syncScheduler's catch.
            boolean isPlanned = frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_AWAY_ISPLANNED.id)[0] == 1;
            if (isPlanned) {
                byte[] rawData = frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_AWAY.id);
                boolean hasStarted = true;
                boolean hasFinished = true;
                // Only a 15-byte value is decoded: byte 0 is the length prefix from setBytes, a
                // zero at byte 1 or 8 means no start or no end, and the dates begin at bytes 2 and
                // 9. Any other length leaves both flags true, which clears the plan below.
                if (rawData.length == 15) {
                    Date start = rawData[1] == 0 ? null : DominionMapping.decodeDateTime(rawData, 2);
                    Date end = rawData[8] == 0 ? null : DominionMapping.decodeDateTime(rawData, 9);
                    // No start counts as started and no end as never finished, so a planned away
                    // with neither date set stays active until the flag is cleared.
                    hasStarted = start == null || !start.after(now);
                    hasFinished = end != null && !end.after(now);
                }
                // Started and unfinished means away now; started and finished clears the planned
                // flag so later passes stop checking; not yet started leaves the flag for a later
                // pass.
                if (hasStarted && !hasFinished) {
                    return true;
                } else if (hasStarted && hasFinished) {
                    // Away has been superceded. Clear flag.
                    setByteValue(frame, CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_AWAY_ISPLANNED, 0);
                }
            }
        }
        return false;
    }

    private byte computeScheduleMode(final DeviceDataModel frame) {
        Calendar nowCal = Calendar.getInstance();
        // Minute of the day: 14:30 gives 60 * 14 + 30 = 870.
        int currentMinuteRasterized = ((60 * nowCal.get(Calendar.HOUR_OF_DAY)) + nowCal.get(Calendar.MINUTE));
        // Monday becomes 0 and Sunday 6: Sunday is DAY_OF_WEEK 1 and MONDAY is 2, so (1 - 2 + 7) %
        // 7 = 6.
        int currentWeekday = (nowCal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        List dominionWeek = DominionMapping.decodeWeek(frame.getValue(CommandType.Domain.DOMINION_SCHEDULER.id, CommandType.Attribute.SCHEDULER_WEEK.id), 2);
        // The decoded list is indexed with that value, so its entries are taken as Monday first.
        List<ModeSchedule> timePeriodsToday = (List<ModeSchedule>) dominionWeek.get(currentWeekday);
        boolean wantHeating = false;
        for (ModeSchedule timePeriod : timePeriodsToday) {
            if (timePeriod.containsMinute(currentMinuteRasterized)) {
                wantHeating = true;
                break;
            }
        }
        // A period containing the current minute gives 2, which syncScheduler maps to the comfort
        // setpoint; otherwise 3, the economy setpoint.
        return wantHeating ? (byte) 2 : (byte) 3;
    }

    private void sendInitialPacket(final PeerSession session) {
        // Unlike the poll's updates, this dump goes out unconditionally, and the state becomes
        // CONNECTED only after every listener has been called, so later ticks send changes only.
        byte[] update = encodeState(session);
        for(Listener l : listeners) {
            l.onPeerDataReceived(session.callback, update);
        }

        session.state = ConnectionState.CONNECTED;
    }

    @Override
    public void stop() {
        // Only the poll loop is cancelled; sessions and frames stay, and a delayed step already
        // posted by placeCall or start still runs.
        handler.removeCallbacks(pollTask);
    }

    private byte[] encodeState(PeerSession session) {
        DeviceDataModel values = session.frame;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The leading 0 is the update command that sendMessage also parses, and every stored value
        // follows, not just changed ones.
        out.write(0); // update command
        values.forEachStored(createWriter(out));
        return out.toByteArray();
    }

    private DeviceDataModel.ValueConsumer createWriter(final ByteArrayOutputStream out) {
        return new DeviceDataModel.ValueConsumer() {
            @Override
            public void accept(int domain, int attribute, byte[] data) {
                // Each record is the domain byte, the attribute as two little-endian bytes, one
                // length byte, then the data: attribute 0x0112 with two data bytes writes domain,
                // 0x12, 0x01, 2 and the two bytes.
                out.write(domain);
                out.write(0xFF & attribute);
                out.write(0xFF & (attribute >> 8));
                out.write(data.length);
                out.write(data, 0, data.length);
            }
        };
    }

    /**
     * Moves the room and floor readings toward a setpoint in small random steps and keeps the
     * heating flag in line with the remaining gap.
     */
    public class TemperatureAdjuster {
        /**
         * Largest change per call, in degrees.
         */
        final double step = 0.03;

        public TemperatureAdjuster() {
        }

        public void adjustTemperature(DeviceDataModel frame, double targetTemperature) {
            Double temp = DominionMapping.decodeTemperature(frame.getValue(CommandType.Domain.DOMINION_HEATING.id, CommandType.Attribute.HEATING_TEMPERATURE_ROOM.id));
            if (temp == null)
                return;

            double diff = targetTemperature - temp;
            // A move happens on about three calls in ten, since Math.random() must exceed 0.7, and
            // capping at step keeps a move from passing the target.
            if (diff != 0 && Math.random() > 0.7) {
                double d = Math.min(Math.abs(diff), step) * Math.signum(diff);
                Log.d("DominionClientDemo", "update: changeDegrees=" + Math.min(Math.abs(diff), step) + ", signum=" + Math.signum(diff) + ", diff=" + diff);
                // Example: room 19.50 and target 21.00 give diff 1.50, so d is +0.03 and 19.53 is
                // stored in both registers as hundredths; the int cast truncates toward zero.
                temp += d;

                setShortValue(frame, CommandType.Domain.DOMINION_HEATING, CommandType.Attribute.HEATING_TEMPERATURE_ROOM, (int) (temp * 100));
                setShortValue(frame, CommandType.Domain.DOMINION_HEATING, CommandType.Attribute.HEATING_TEMPERATURE_FLOOR, (int) (temp * 100));
            }

            byte heating;
            // Heating is on only while the target is more than 0.1 above the room value: 21.00
            // against 20.95 leaves 0.05, so it is off.
            if (targetTemperature - temp > 0.1) {
                heating = 1;
            } else {
                heating = 0;
            }
            // The flag is written only when it differs from the stored byte.
            if(frame.getValue(CommandType.Domain.DOMINION_SYSTEM.id, CommandType.Attribute.SYSTEM_HEATING_INFO.id)[0] != heating) {
                setByteValue(frame, CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_HEATING_INFO, heating);
            }
        }
    }
}
