/*
 * Applies register values reported by a thermostat to the matching Thermostat object in the
 * selected house, and holds the byte codecs those values need. A static table pairs each domain
 * and attribute with a PayloadMatcher that checks the payload's shape, decodes it and calls one or
 * more setters on the Thermostat. onModelChanged resolves the room by id, hands every valid value
 * to the first table entry whose domain and register ids both match, and ORs the matchers'
 * results. If any matcher returned true, it refreshes StatusModel once, then clears the model. A
 * per-instance list of pending attribute ids is emptied as values arrive, and once it is empty
 * SessionTracker.finish is called. Multi-byte numbers are little-endian, and temperatures are
 * signed hundredths of a degree.
 */
package com.obronex.cumulus.core;

import android.util.Log;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.core.DeviceDataModel.ValueConsumer;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.diagnostics.impl.SessionTracker;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.obronex.cumulus.core.CommandType.Attribute.*;

/**
 * Each instance is bound to one room through the id of the Thermostat given to its constructor.
 * The mapping table is static and shared by all instances.
 */
public class DominionMapping extends ModelUpdateHandler
{
    // { how to find value in payload, how to convert it }
    private static final MappingEntry[] MAPPINGS = {
            // Temperatures
            new MappingEntry(Domain.DOMINION_HEATING, HEATING_TEMPERATURE_ROOM, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Every temperature entry follows this pattern. decodeTemperature yields null
                // unless the payload is exactly two bytes, and a matcher returns true only when it
                // stored a value, which is what makes onModelChanged refresh StatusModel.
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setRoomTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_HEATING, HEATING_TEMPERATURE_FLOOR, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setFloorTemperature(temp);
                    return true;
                }
                return false;
            } }),

            // Warnings, low temperature warning
            new MappingEntry(Domain.DOMINION_HEATING, HEATING_LOW_TEMPERATURE_WARNING, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setWarningTemperature(temp);
                    return true;
                }
                return false;
            } }),

            // Wizard first use fields
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_HEATING_INFO, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // One-byte flags count as true only for the value 1, so 2 or 0xFF store false. Any
                // other length is ignored and returns false.
                if (payload != null && payload.length == 1) {
                    target.setHeatingActive(payload[0] == 1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_INFO_BREAKOUT, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setBoostActive(payload[0] == 1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_WIZARD_INFO, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 7) {
                    // byte 0 is skipped, decoding starts at index 1
                    target.setFloorSpec(FirstUseState.fromBytes(payload, 1));
                    return true;
                }
                return false;
            } }),

            // Temperature thresholds
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_ECONOMY, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setAwayTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_COMFORT, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setHomeTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MANUAL, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setManualTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_AWAY, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setVacationTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FROST_PROTECTION, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setPauseTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_TEMPORARY, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setTemporaryHomeTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT, new PayloadMatcher<Thermostat>() {
                @Override
                public boolean matches(Thermostat target, byte[] payload) {
                    Double temp = decodeTemperature(payload);
                    if (temp != null) {
                        target.setMinFloorTemperature(temp);
                        return true;
                    }
                    return false;
                }
            }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_MAX_FLOOR, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Double temp = decodeTemperature(payload);
                if (temp != null) {
                    target.setMaxFloorTemperature(temp);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Same one-byte flag rule: only 1 is true, and a payload that is not exactly one
                // byte changes nothing.
                if (payload != null && payload.length == 1) {
                    target.setFloorLimitEnabled(payload[0] == 1);
                    return true;
                }
                return false;
            } }),

            // List of schedules for each day of week
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_WEEK, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // decodeWeek returns null for a short payload, which leaves the schedule as it is.
                List<List<ModeSchedule>> periods = decodeWeek(payload, 2);
                // With two periods per day the payload must be at least 1 + 4 * 7 = 29 bytes long.
                if (periods != null) {
                    target.setBaseSchedule(periods);
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_WEEK_2, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Three periods per day need at least 1 + 6 * 7 = 43 bytes; a shorter payload
                // leaves the override schedule untouched.
                List<List<ModeSchedule>> periods = decodeWeek(payload, 3);
                if (periods != null) {
                    target.setOverrideSchedule(periods);
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),

            // Backlight value
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_UI_BRIGTHNESS, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Brightness is taken as an unsigned byte, so 0xFF becomes 255 rather than -1.
                Integer value = decodeUnsignedByte(payload);
                if (value != null) {
                    target.setBrightness(value);
                    return true;
                }
                return false;
            } }),

            // Scheduler mode (manual, at home, away, vacation, pause, etc)
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_CONTROL_INFO, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                Integer value = decodeUnsignedByte(payload);
                if (value != null) {
                    // A code outside 0 to 8 leaves the mode unchanged, yet the matcher still
                    // schedules a sync and returns true because a byte was decoded.
                    switch (value) {
                        case 0: target.setMode(ThermostatMode.Configuring); break;
                        case 1: target.setMode(ThermostatMode.Manual); break;
                        case 2: target.setMode(ThermostatMode.AtHome); break;
                        case 3: target.setMode(ThermostatMode.Away); break;
                        case 4: target.setMode(ThermostatMode.Vacation); break;
                        case 5: target.setMode(ThermostatMode.Fatal); break;
                        case 6: target.setMode(ThermostatMode.Pause); break;
                        case 7: target.setMode(ThermostatMode.Off); break;
                        case 8: target.setMode(ThermostatMode.AtHomeOverride); break;
                    }
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),

            // Dates
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_AWAY, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // The 15-byte layout is: byte 0 not read here, byte 1 start flag, bytes 2 to 7
                // start date, byte 8 end flag, bytes 9 to 14 end date. A zero flag passes null for
                // that end of the window, so both ends can be cleared independently.
                if (payload != null && payload.length == 15) {
                    Date dateFrom = null;
                    Date dateTo = null;
                    if (payload[1] != 0) {      // byte 1 tells whether a start date is present
                        dateFrom = decodeDateTime(payload, 2);
                    }
                    if (payload[8] != 0) {      // byte 8 tells whether an end date is present
                        dateTo = decodeDateTime(payload, 9);
                    }

                    target.setOverrideWindow(dateFrom, dateTo);
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SCHEDULER, SCHEDULER_AWAY_ISPLANNED, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setScheduled(payload[0] == 1);
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),

            // Window open detection
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_INFO_WINDOW_OPEN_DETECTION, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setWindowOpenDetection(payload[0]==1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_WINDOW_OPEN, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setWindowOpen(payload[0]==1);
                    return true;
                }
                return false;
            } }),

            // Enable/disable weather forecast
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_INFO_FORECAST_ENABLED, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setForecastEnabled(payload[0] == 1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_SWITCH_MODE, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setSwitchMode(payload[0] == 1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_UI_SAFETY_LOCK, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    target.setSafetyLock(payload[0] == 1);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_TIME, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Six bytes pass decodeDateTime's length check at index 0, so the date handed to
                // setClock is not null here. Other lengths are ignored.
                if (payload != null && payload.length == 6) {
                    // The system time does not count as an update
                    Date date = decodeDateTime(payload, 0);
                    target.setClock(date);
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_TIME_OFFSET, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 2) {
                    // The offset is a signed 16-bit value. For example, bytes {0xC4, 0xFF} give
                    // 65476, which is above 32767 and becomes 65476 - 65536 = -60.
                    int sign = decodeUnsignedShort(payload);
                    target.setTimeZoneOffset(sign>32767 ? sign - 65536 : sign);
                    LivingZoneSync.scheduleSync();
                    return true;
                }
                return false;
            } }),

            // Revision information
            new MappingEntry(Domain.DEVICEGLOBAL, GLOBAL_REVISION, new PayloadMatcher<Thermostat>() {
                @Override
                public boolean matches(Thermostat target, byte[] payload) {
                    // Two revisions, each stored as (minor, major) and shown as "major.minor"
                    if (payload != null && payload.length == 4) {
                        // For example, payload {3, 1, 0, 2} gives firmware "1.3" and hardware
                        // "2.0". Masking with 0xff keeps bytes above 127 positive.
                        target.setFirmwareVersion((payload[1] & 0xff) + "." + (payload[0] & 0xff));
                        target.setHardwareVersion((payload[3] & 0xff) + "." + (payload[2] & 0xff));
                        return true;
                    }
                    return false;
                } }),
            new MappingEntry(Domain.DEVICEGLOBAL, GLOBAL_SOFTWAREBUILDREVISION, new PayloadMatcher<Thermostat>() {
                @Override
                public boolean matches(Thermostat target, byte[] payload) {
                    if (payload != null && payload.length == 2) {
                        // The build number is an unsigned little-endian 16-bit value from 0 to
                        // 65535.
                        target.setBuildNumber(decodeUnsignedShort(payload));
                        return true;
                    }
                    return false;
                } }),
            new MappingEntry(Domain.DEVICEGLOBAL, GLOBAL_SERIALNUMBER, new PayloadMatcher<Thermostat>() {
                @Override
                public boolean matches(Thermostat target, byte[] payload) {
                    if (payload != null && payload.length == 4) {
                        // decodeUnsignedInt returns a long, so serials with the top bit set stay
                        // positive. For example, {0x01, 0, 0, 0x80} gives 2147483649.
                        target.setSerialNumber(decodeUnsignedInt(payload));
                        return true;
                    }
                    return false;
                } }),

            new MappingEntry(Domain.DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_7DAYS, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 4) {
                    target.setConsumption7Days(decodeUnsignedInt(payload));
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_LOGS, LOG_ENERGY_CONSUMPTION_30DAYS, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 4) {
                    target.setConsumption30Days(decodeUnsignedInt(payload));
                    return true;
                }
                return false;
            } }),

            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_COUNT, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 4) {
                    target.setRelayCount(decodeUnsignedInt(payload));
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_RELAY_ON_TIME, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 4) {
                    // The one decoded counter is stored twice, as relay on-time and as total
                    // consumption.
                    long value = decodeUnsignedInt(payload);
                    target.setRelayOnTime(value);
                    target.setConsumptionTotal(value);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_RUNTIME_INFO_SYSTEM_RUNTIME, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 4) {
                    target.setSystemRuntime(decodeUnsignedInt(payload));
                    return true;
                }
                return false;
            } }),


            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_ALARM_INFO, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Bit n of the byte selects the AlarmType with ordinal n, so only the first eight
                // ordinals can be reported. For example, 0x05 yields the alarms with ordinals 0
                // and 2. A zero byte stores an empty array rather than null.
                if (payload != null && payload.length == 1) {
                    if (payload[0] != 0) {
                        long flags = payload[0] & 0xff;
                        final ArrayList<Device.AlarmType> alarms = new ArrayList<Device.AlarmType>();
                        for (Device.AlarmType di : Device.AlarmType.values()) {
                            if (((flags >> di.ordinal()) & 1) == 1) {
                                alarms.add(di);
                            }
                        }
                        target.setAlarms(alarms.toArray(new Device.AlarmType[alarms.size()]));
                    } else {
                        target.setAlarms(new Device.AlarmType[0]);
                    }
                    return true;
                }
                return false;
            } }),

            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_LOCAL_CONFIRM_RESPONSE, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                if (payload != null && payload.length == 1) {
                    // When fromCode gives null for the byte, nothing is stored and the value does
                    // not count as an update.
                    Thermostat.RequestStatus status = Thermostat.RequestStatus.fromCode(payload[0]);
                    if (status != null) {
                        target.setRequestStatus(status);
                        return true;
                    }
                }

                return false;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_ZONE_NAME, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Only "Living" or "None", in any letter case, are stored as the zone. Any other
                // name, or a payload that decodeString turns into null, is ignored for the zone,
                // but the matcher still schedules a sync and returns true.
                String zoneName = decodeString(payload);
                if ("Living".equalsIgnoreCase(zoneName) || "None".equalsIgnoreCase(zoneName)) {
                    target.setZone(zoneName);
                    // Update list if zone is changed
                    AccountManager.getInstance().updateRoom(target);
                }
                LivingZoneSync.scheduleSync();
                return true;
            } }),
            new MappingEntry(Domain.DOMINION_SYSTEM, SYSTEM_ROOM_NAME, new PayloadMatcher<Thermostat>() { @Override public boolean matches(Thermostat target, byte[] payload) {
                // Returning false for an unchanged, empty or undecodable name keeps repeated name
                // reports from triggering a status refresh or a room list update.
                String newName = decodeString(payload);
                // Only update if the room name has really changed
                if (newName != null && !newName.isEmpty() && !newName.equals(target.getName())) {
                    target.setName(newName);

                    // Update list if room name is changed
                    AccountManager.getInstance().updateRoom(target);
                    return true;
                }
                return false;
            } }),
            new MappingEntry(Domain.WIFI, WIFI_CONNECTED_STRENGTH, new PayloadMatcher<Thermostat>() {
                @Override
                public boolean matches(Thermostat target, byte[] payload) {
                    if (payload != null && payload.length == 2) {
                        // The strength is read as signed 16-bit in the same way as the time-zone
                        // offset, so {0xC4, 0xFF} becomes -60.
                        int signedStrength = decodeUnsignedShort(payload);
                        target.setWifiStrength(signedStrength > 32767 ? signedStrength - 65536 : signedStrength);
                        return true;
                    }
                    return false;
                } }),

    };

    /**
     * Only the id is kept. onModelChanged looks the room up again in the currently selected house
     * on every call.
     */
    private final int roomId;

    /**
     * pendingIds is filled by its field initializer before this body runs, even though it is
     * declared further down, so the adds here act on an existing list.
     */
    public DominionMapping(Thermostat device) {
        // Attributes that must be received before the session for this room is finished
        pendingIds.add(Attribute.SCHEDULER_WEEK.id);
        pendingIds.add(Attribute.SCHEDULER_WEEK_2.id);
        pendingIds.add(Attribute.SCHEDULER_CONTROL_INFO.id);
        pendingIds.add(Attribute.WIFI_CONNECTED_STRENGTH.id);

        roomId = device.getId();
    }

    /**
     * The list holds register ids only, without domains. A value from any domain whose register id
     * matches removes that entry.
     */
    private List<Integer> pendingIds = new ArrayList<Integer>();

    // Decode string
    public  static String decodeString(byte[] payload) {
        // byte 0 holds the string length, followed by the UTF-8 bytes of the string
        if (payload != null && payload.length >1 && payload[0] != 0 && payload[1] != 0) {
            // A payload of one byte, a zero length byte, or a first character byte of zero all
            // give null. For example, {3, 'a', 'b', 'c'} gives "abc", while {5, 'a', 'b'} is too
            // short for the stated length and gives null.
            int len = payload[0] & 0xff;
            if (payload.length >= len + 1) {
                return new String(payload, 1, len, Charset.forName("UTF-8"));
            }
        }
        return null;
    }

    /**
     * Called with a batch of received values. Nothing is cleared when no house is selected or the
     * room is missing, so those values stay in the model.
     */
    @Override
    public void onModelChanged(final DeviceDataModel model) {
        House house = HouseManager.getInstance().getSelectedHouse();
        if (house == null) {
            Log.d("DominionMapping", "Ignoring mapping call since no house is selected");
            return;
        }
         final Device device = house.getRoomById(roomId);
        if (device != null && device instanceof Thermostat) {
            // A one-element array is used because the anonymous consumer can only capture final
            // locals, yet it must report back whether any matcher stored a value.
            final boolean[] processUpdateSet = new boolean[1];
            model.forEachValid(new ValueConsumer() {
                @Override
                public void accept(int domain, int register, byte[] value) {
                    // This is a linear scan that stops at the first entry matching both ids, so a
                    // later entry with the same pair would never run. Values with no entry are
                    // skipped but still reach the pending-id removal below.
                    for (int i=0;i<MAPPINGS.length;i++) {
                        MappingEntry entry = MAPPINGS[i];
                        if (domain == entry.domain.id && register == entry.register.id) {
                            // OR-assignment keeps the flag true once any value in the batch has
                            // been applied.
                            processUpdateSet[0] |= entry.converter.matches((Thermostat)device, value);
                            break;
                        }
                    }

                    // Boxing with Integer.valueOf selects List.remove(Object). A plain int would
                    // call remove(int index) and remove by position instead.
                    pendingIds.remove(Integer.valueOf(register));
                    // The list stays empty after the last required id arrives, so from then on
                    // each received value reaches SessionTracker.finish again.
                    if (pendingIds.size() == 0) {
                        SessionTracker.finish(((Thermostat) device).getIdentifier());
                    }
                }
            });

            // Refresh the status model when any mapped value changed
            if (processUpdateSet[0])
            {
                // The refresh runs once per batch, however many values were applied.
                StatusModel statusModel = StatusModel.getInstance();
                statusModel.updateMode();
                statusModel.refresh();
            }

            // The model is cleared only after the whole batch has gone through the consumer.
            model.clear();
        } else {
            // A missing room and a room that is not a Thermostat both end here.
            Log.d("DominionMapping", "Ignoring mapping call since room wasn't found, roomId=" + roomId);
        }
    }

    /**
     * Returns null unless the payload is exactly two bytes; otherwise gives the signed value
     * divided by 100.
     */
    public static Double decodeTemperature(byte[] payload) {
        return parseTemperature(payload);
    }

    /**
     * Decodes schedule for a single week
     *
     * @param payload the byte values
     * @param periods number of periods each day, 2 for SCHEDULER_WEEK and 3 for SCHEDULER_WEEK_2
     * @return list with seven elements, one per day, each containing a list of available periods, may be empty;
     *         null if the payload is missing or too short
     */
    public static List<List<ModeSchedule>> decodeWeek(byte[] payload, int periods) {
        // Each period takes two bytes, a start slot and an end slot. For periods = 2 a day uses 4
        // bytes, so 29 bytes are needed. periods = 0 needs only 1 byte and yields seven empty
        // lists. A negative count returns null.
        int numbersOfBytesForWeek = 2*periods;
        if (payload == null || periods < 0 || payload.length < 1 + numbersOfBytesForWeek * 7) {
            return null;
        }
        List<List<ModeSchedule>> period = new ArrayList<List<ModeSchedule>>(7);
        // For each day of the week
        for (int day=0;day<7;day++)
        {
            // Read the items
            final int startIndex =  1 + numbersOfBytesForWeek * day; // +1 skips the leading byte
            List<ModeSchedule> schedule = new ArrayList<ModeSchedule>(periods);


            for (int i=0;i<periods;i++) {
                // Each period occupies two bytes representing start and stop values
                final int offset = startIndex + 2 * i;

                // Each slot decodes to minutes since midnight, or to 0 when its enable bit is
                // clear.
                int start = decodeTimeSlot(payload[offset]);
                int end = decodeTimeSlot(payload[offset +1]);

                // Skip periods that are unset or whose start is not before their end
                if (end != 0 && start < end) {
                    // Every kept period is tagged AtHome, whichever week list it comes from. A
                    // disabled end slot decodes to 0, so it drops the period, and so does an end
                    // that is not after the start.
                    schedule.add(new ModeSchedule(ThermostatMode.AtHome, start, end));
                }
            }
            // Set to empty list if no periods were decoded, avoid too many allocations
            if (schedule.isEmpty()) {
                // The shared empty list cannot be modified, so code receiving a day's list must
                // not add to it.
                schedule = Collections.emptyList();
            }

            // Days are added in order 0 to 6, so inserting at index day is the same as appending.
            period.add(day, schedule);
        }

        return period;
    }

    private static int decodeTimeSlot(byte payload) {
        // The byte is signed, but shifting right by 7 and masking with 1 still reads the top bit
        // correctly for negative values.
        boolean enabled = ((payload >> 7) & 1) == 1;                          // If bit 7 is 1 we are enabled, if it is 0 then it is not set
        // For example, 0xA7 has bit 7 set, bits 5 and 6 equal to 1 and bits 0 to 4 equal to 7,
        // giving 7 * 60 + 1 * 15 = 435 minutes. The hour field is not clamped, so values up to 31
        // * 60 + 45 can come out.
        return  enabled ? (payload & 0x1f) * 60 + ((payload >> 5) & 3) * 15 : 0;    // Bits 0-4 are hours and bits 5 and 6 denote qh, set to zero if not enabled
    }


    private static Double parseTemperature(byte[] payload) {
        if (payload == null || payload.length != 2) {
            return null;
        }

        // For example, {0x34, 0x08} gives 0x0834 = 2100, which is 21.0, while {0x18, 0xFC} gives
        // 64536, which becomes -1000 and then -10.0.
        int sign = decodeUnsignedShort(payload);
        return (double)(sign>32767 ? sign-65536 : sign)/100.0;

    }
    /**
     * Reads a little-endian 16-bit value with no length check. Every caller checks the payload
     * length first, because fewer than two bytes would throw ArrayIndexOutOfBoundsException.
     */
    private static int decodeUnsignedShort(byte[] payload)
    {
        return (payload[0] & 0xff) | (payload[1] & 0xff)<<8;
    }
    private static long decodeUnsignedInt(byte[] payload)
    {
        // Masking with 0xffL keeps the arithmetic in long, so shifting the top byte left by 24
        // cannot sign-extend. For example, {0xFF, 0xFF, 0xFF, 0xFF} gives 4294967295 instead of
        // -1.
        return (payload[0] & 0xffL) | (payload[1] & 0xffL)<<8 | (payload[2] & 0xffL)<<16 | (payload[3] & 0xffL)<<24;
    }

    /**
     * Returns null unless there is exactly one byte; otherwise gives 0 to 255, so 0xFF becomes
     * 255.
     */
    private static Integer decodeUnsignedByte(byte[] payload) {
        if (payload == null || payload.length != 1) {
            return null;
        }
        return payload[0] & 0xff;
    }


    /**
     * Decodes a date+time from six bytes as following (sec, min, hour, date, month, year since 2000)
     *
     * @param bytes      array of bytes to decode
     * @param startIndex starting index of decoding
     * @return date
     */
    public static Date decodeDateTime(byte[] bytes, int startIndex) {
        // Returns null when fewer than six bytes remain after startIndex.
        if (bytes == null || bytes.length < startIndex + 6) {
            return null;
        }
        int s = bytes[startIndex + 0] & 0xff;
        int m = bytes[startIndex + 1] & 0xff;
        int h = bytes[startIndex + 2] & 0xff;
        // The day byte is masked to five bits because writeDateTime packs the weekday into bits 5
        // to 7. For example, 0x4F gives day 15.
        int dayOfMonth = bytes[startIndex + 3] & 0x1f;
        int month = bytes[startIndex + 4] & 0xff;
        // The year byte covers 2000 to 2255.
        int year = (2000 + (bytes[startIndex + 5] & 0xff));
        Calendar cal = Calendar.getInstance();
        // clear() unsets every field, milliseconds included, so two equal byte sequences produce
        // equal Dates. The fields are then read as UTC.
        cal.clear();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The hour is masked to six bits, matching the layout writeDateTime produces. The month
        // byte is 1-based, while Calendar months are 0-based.
        cal.set(year, month - 1, dayOfMonth, h & 0x3f, m, s);
        return cal.getTime();
    }

    /**
     * Produces the same six-byte layout that decodeDateTime reads, apart from the weekday bits,
     * which the decoder drops.
     */
    public static byte[] encodeDateTime(Date date) {
        byte[] b = new byte[6];
        writeDateTime(date, b, 0);
        return b;
    }

    public static void writeDateTime(Date date, byte[] output, int index) {

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar keeps the instant set by setTime and recomputes its fields in the new zone, so
        // every field read below is in UTC.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Only the low eight bits of year - 2000 survive the cast to byte, so years after 2255
        // wrap around.
        int year = cal.get(Calendar.YEAR) - 2000;
        // Calendar.MONTH is 0-based, which is why month + 1 is written below.
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int dayOfWeek = gregorianToIsoWeekday(cal.get(Calendar.DAY_OF_WEEK));
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int m = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);

        output[index + 0] = (byte) (s);
        output[index + 1] = (byte) (m);
        // The hour goes in the low six bits; the top two bits are always written as zero.
        output[index + 2] = (byte) ((h & 0x3f) | (0 << 6));
        // The ISO weekday from 1 to 7 fits in bits 5 to 7 above the day of month.
        output[index + 3] = (byte) ((dayOfMonth & 0x1f) | (dayOfWeek << 5));
        output[index + 4] = (byte) (month + 1);
        output[index + 5] = (byte) (year);
    }

    private static int gregorianToIsoWeekday(int greg) {
        // Maps Calendar's SUNDAY = 1 to SATURDAY = 7 onto Monday = 1 to Sunday = 7. For example,
        // Sunday gives (1 - 2 + 7) % 7 + 1 = 7, Monday gives 1, and Saturday gives 6.
        return (greg-2 + 7) % 7 + 1;
    }


    /**
     * Lookups in onModelChanged compare domain.id and register.id with the received numbers;
     * converter applies the payload to the Thermostat.
     */
    private static class MappingEntry {
        final Domain domain;
        final Attribute register;
        final PayloadMatcher<Thermostat> converter;

        public MappingEntry(Domain domain, Attribute register, PayloadMatcher<Thermostat> converter) {
            this.domain = domain;
            this.register = register;
            this.converter = converter;
        }
    }

}
