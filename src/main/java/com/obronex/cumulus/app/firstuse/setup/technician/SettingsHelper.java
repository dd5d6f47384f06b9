/*
 * Builds the thermostat setup message from the wizard settings. buildSettingsFor packs the
 * settings into a six-byte record, then adds the current time and a time-zone offset table. When a
 * schedule is requested it also adds the scheduler setpoints, a fixed weekly schedule and, if the
 * timer is on, the weekly-schedule control mode. The offset table is computed once per process by
 * scanning future local time in quarter-hour steps for daylight-saving changes, and is cached in a
 * volatile static field. prepareOffsetTableAsync lets that scan run on a background thread before
 * the first message needs it.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import android.util.Log;

import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;
import com.obronex.cumulus.app.firstuse.FirstUseState.TimerType;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.CommandType.Domain;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.cumulus.mdg.MessageBuilder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class SettingsHelper {
    private static final String TAG = "SettingsHelper";

    /* Cached offset table, created on first use */
    private static volatile byte[] offsetTable;

    /**
     * The encoded settings record goes to the wizard-info attribute of the system domain.
     */
    public static MessageBuilder buildSettings(SetupSettings settings, boolean schedule) {
        return buildSettingsFor(settings, schedule, Attribute.SYSTEM_WIZARD_INFO, Domain.DOMINION_SYSTEM);
    }

    /**
     * The write order is fixed: settings record, system time, offset table, then the scheduler
     * attributes only when schedule is true. The control mode is written only when schedule is
     * true and the timer is ON.
     */
    public static MessageBuilder buildSettingsFor(SetupSettings settings, boolean schedule, Attribute attr, Domain domain) {
        MessageBuilder builder = new MessageBuilder();
        byte[] data = encodeSettings(settings);

        builder.writeBytes(domain.id, attr.id, data);

        // The clock value is captured here, when the message is built.
        builder.writeDateTime(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_TIME.id, new Date());
        // On the first use this may block while the table is computed, including while a thread
        // started by prepareOffsetTableAsync holds the lock.
        builder.writeBytes(Domain.DOMINION_SYSTEM.id, Attribute.SYSTEM_TIME_OFFSET_TABLE.id, getOffsetTable());

        if(schedule) {
            writeSetpoints(builder, settings);
            builder.writeBytes(Domain.DOMINION_SCHEDULER.id, Attribute.SCHEDULER_WEEK.id, buildWeeklySchedule());
            if(settings.timer == TimerType.ON) {
                builder.writeByte(Domain.DOMINION_SCHEDULER.id, Attribute.SCHEDULER_CONTROL_MODE.id, DominionRequest.ControlMode.WEEKLY_SCHEDULE_ON.ordinal());
            }
        }

        return builder;
    }

    /**
     * Returns 28 bytes, four entries per day for days 0 to 6. Days 0 to 4 get 06:00, 08:00, 16:00
     * and 22:30. Days 5 and 6 get only 07:00 and 22:45, and their last two entries stay 0, with no
     * marker bit set.
     */
    public static byte[] buildWeeklySchedule() {
        final byte[] schedule = new byte[4 * 7];
        for(int day = 0; day < 5; day++) {
            schedule[day*4 + 0] = encodeScheduleEntry(6, 0);
            schedule[day*4 + 1] = encodeScheduleEntry(8, 0);
            schedule[day*4 + 2] = encodeScheduleEntry(16, 0);
            schedule[day*4 + 3] = encodeScheduleEntry(22, 30);
        }
        for(int day = 5; day < 7; day++) {
            schedule[day*4 + 0] = encodeScheduleEntry(7, 0);
            schedule[day*4 + 1] = encodeScheduleEntry(22, 45);
        }
        return schedule;
    }
    /**
     * Packs a time into one byte: the hour in bits 0 to 4, the quarter of the hour in bits 5 and
     * 6, and bit 7 set as a marker. For 22:30 that is 0x16 | (2 << 5) | 0x80 = 0xD6.
     */
    private static byte encodeScheduleEntry(int hour, int minute) {
        byte b = 0;
        b = (byte) (b | hour);
        // Division binds tighter than the shift, and minutes are truncated to whole quarters, so
        // 44 gives quarter 2. Hours of 32 or more would spill into the quarter bits.
        b = (byte) (b | (minute / 15) << 5);
        b = (byte) (b | 0x80);
        return b;
    }

    /**
     * The synchronized method and the null check together make concurrent callers build the table
     * only once. The volatile field publishes the finished array to the unlocked read in
     * getOffsetTable.
     */
    private static synchronized byte[] createOffsetTable() {
        if (offsetTable == null) {
            Log.d(TAG, "Creating offset table for use with thermostat");
            // The scan starts at the top of the current local hour plus one second, so every
            // 15-minute step samples one second past a quarter-hour boundary.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // The standard zone offset is read once. Later steps compare only DST_OFFSET, so a
            // change in the standard offset inside the window adds no entry.
            int baseOffset = cal.get(Calendar.ZONE_OFFSET);
            // The loop stops after 15 years or at 32 entries, whichever comes first, which caps
            // the table at 160 bytes.
            int untilYear = cal.get(Calendar.YEAR) + 15;
            int lastOffset = cal.get(Calendar.DST_OFFSET);
            List<byte[]> list = new ArrayList<>();
            // Offsets are counted in quarter hours: a base of +1 h plus DST of +1 h is 7,200,000
            // ms, which divides down to 8.
            int offsetQuarters = (baseOffset + lastOffset) / 1000 / 60 / 15;
            // The first entry carries a fixed date marker (year 10, month 1, day 1, time 0) and
            // holds the offset in force now.
            byte[] entry = new byte[] {
                    10,        // y
                    1,         // m
                    1,         // d
                    0,
                    (byte) offsetQuarters //off-q
            };
            list.add(entry);
            Log.d(TAG, "Offset table: init  y=10 m=1 d=1 at-q=0 off-q=" + offsetQuarters);
            while (list.size() < 32 && cal.get(Calendar.YEAR) < untilYear) {
                int dstOffset = cal.get(Calendar.DST_OFFSET);
                // An entry is added only when the DST offset changes. It is dated at the first
                // quarter-hour sample that shows the new offset.
                if (lastOffset != dstOffset) {
                    // Date fields are read in UTC, with the year stored as years since 2000 and
                    // the month 1-based.
                    utcCal.setTimeInMillis(cal.getTimeInMillis());
                    int y = utcCal.get(Calendar.YEAR) - 2000;
                    int m = utcCal.get(Calendar.MONTH) + 1;
                    int d = utcCal.get(Calendar.DAY_OF_MONTH);
                    int h = utcCal.get(Calendar.HOUR_OF_DAY);
                    // This is the time of day in quarter hours since UTC midnight: 01:45 gives (1
                    // << 2) + 3 = 7.
                    int atQuarters = (h << 2) + ((utcCal.get(Calendar.MINUTE) / 15) & 3) ;
                    int quarters = (baseOffset + dstOffset) / 1000 / 60 / 15;
                    entry = new byte[] {
                            (byte) y,
                            (byte) m,
                            (byte) d,
                            (byte) atQuarters,
                            (byte) quarters

                    };
                    list.add(entry);
                    Log.d(TAG, "Offset table: added y=" + y + " m=" + m + " d=" + d + " at-q=" + atQuarters + " off-q=" + quarters);
                    lastOffset = dstOffset;
                }
                // There are about 35,000 steps per year, so a full 15-year scan runs roughly half
                // a million iterations.
                cal.add(Calendar.MINUTE, 15);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 * 5);
            // Entries are written newest first, so the fixed initial entry ends up last in the
            // array.
            for (int idx = list.size()-1; idx >= 0; idx--) {
                bytes.write(list.get(idx), 0, 5);
            }
            offsetTable = bytes.toByteArray();
            Log.d(TAG, "Offset table successfully created.");
            Log.d(TAG, "OffsetTable: " + CumulusUtils.toHexString(offsetTable));
        }

        return offsetTable;
    }

    /**
     * Starts a plain thread that fills the cache. The caller does not wait, and a later
     * getOffsetTable call either finds the array or waits on the lock.
     */
    public static void prepareOffsetTableAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                getOffsetTable();
            }
        }).start();
    }

    /**
     * Once the table exists this reads it without locking. Otherwise it falls back to the
     * synchronized builder, which checks the field again.
     */
    public static byte[] getOffsetTable() {
        return offsetTable != null ? offsetTable : createOffsetTable();
    }

    /**
     * Writes the scheduler setpoints: taken from the settings in breakout mode,
     * otherwise derived from control mode, room type and floor type.
     */
    private static void writeSetpoints(MessageBuilder builder, SetupSettings settings) {
        // All temperature unit 0.01C
        int comfort;
        int economy;
        int manual;
        int frostProtection;

        int floorComfort;
        int maxFloor;


        // In breakout mode the settings values are in half-degree steps, so comfort 43 becomes 43
        // * 100 / 2 = 2150, that is 21.50 C.
        if(settings.breakout) {
            comfort = settings.comfort * 100 / 2;
            economy = settings.economy * 100 / 2;
            // The manual setpoint reuses the comfort value in breakout mode.
            manual = settings.comfort * 100 / 2;
            frostProtection = settings.frost * 100 / 2;

            floorComfort = settings.floorComfort * 100 / 2;
            maxFloor = settings.maxFloor * 100 / 2;
        } else {
            comfort = getComfortSetpoint(settings);
            economy = getEconomySetpoint(settings);
            manual = 2000; // special handling -> set to 20 degrees
            // 500 is 5.00 C.
            frostProtection = 500;

            floorComfort = getFloorComfortSetpoint(settings);
            maxFloor = getMaxFloorSetpoint(settings);
        }

        int dominionSchedulerDomain = Domain.DOMINION_SCHEDULER.id;

        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_COMFORT.id, comfort);
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_ECONOMY.id, economy);
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_MANUAL.id, manual);
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_FROST_PROTECTION.id, frostProtection);
        // The away setpoint is 15.00 C in both modes.
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_AWAY.id, 1500);

        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_FLOOR_COMFORT.id, floorComfort);
        // The temporary setpoint is always the same as comfort.
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_TEMPORARY.id, comfort);
        builder.writeShort(dominionSchedulerDomain, Attribute.SCHEDULER_SETPOINT_MAX_FLOOR.id, maxFloor);
    }

    /**
     * Floor control picks comfort by floor type, and the room modes pick it by room type. Any
     * other mode or unlisted type falls back to 2100 (21.00 C).
     */
    private static int getComfortSetpoint(SetupSettings settings) {
        switch(settings.controlMode) {
            case FLOOR:
                switch(settings.floorType) {
                    case TILES:
                        return 2700;
                    case HARDWOOD:
                        return 2500;
                    case LAMINATE:
                        return 2400;
                    case CARPET:
                        return 2300;
                    default:
                        return 2100;
                }
            case ROOM:
            case ROOM_AND_FLOOR:
                switch (settings.roomType) {
                    case LIVINGROOM:
                        return 2100;
                    case BATHROOM:
                        return 2300;
                    case BEDROOM:
                        return 1900;
                    case KITCHEN:
                        return 2000;
                    default:
                        return 2100;
                }
            default:
                break;
         }
        return 2100;
    }

    /**
     * The room modes give 17.00 C and floor mode gives 20.00 C. Any other control mode reaches the
     * 1700 fallback.
     */
    private static int getEconomySetpoint(SetupSettings settings) {
        switch(settings.controlMode) {
            case ROOM:
            case ROOM_AND_FLOOR:
                return 1700;
            case FLOOR:
                return 2000;
        }
        return 1700;
    }

    /**
     * Floor mode always gives 23.00 C. The room modes vary by floor type, from 23.00 C for tiles
     * down to 20.00 C for carpet, with 2100 as the fallback.
     */
    private static int getFloorComfortSetpoint(SetupSettings settings) {
        switch(settings.controlMode) {
            case FLOOR:
                return 2300;
            case ROOM:
            case ROOM_AND_FLOOR:
                switch (settings.floorType) {
                    case TILES:
                        return 2300;
                    case HARDWOOD:
                        return 2200;
                    case LAMINATE:
                        return 2100;
                    case CARPET:
                        return 2000;
                    default:
                        return 2100;
                }
            default:
                break;
        }

        return 2100;
    }

    /**
     * The result depends only on floor type, whatever the control mode: 35.00 C for tiles and
     * carpet, 33.00 C otherwise.
     */
    private static int getMaxFloorSetpoint(SetupSettings settings) {
        switch(settings.floorType) {
            case TILES:
            case CARPET:
                return 3500;
            case HARDWOOD:
            case LAMINATE:
                return 3300;
        }
        return 3300;
    }

    /**
     * Produces six bytes: the ordinals of sensor type, control mode, floor type and room type,
     * then the output code, then a constant 0x01. Reordering any of those enums changes the bytes
     * sent.
     */
    public static byte[] encodeSettings(SetupSettings settings) {
        // Output is coded in steps of 25, with truncation, so both 150 and 160 give 6. Quotients
        // above 127 wrap negative in the byte cast.
        byte outputCode = (byte) (settings.output / 25);
        return new byte[]{(byte) settings.sensorType.ordinal(),
                (byte) settings.controlMode.ordinal(),
                (byte) settings.floorType.ordinal(),
                (byte) settings.roomType.ordinal(),
                outputCode,
                (byte) 0x01};
    }
}
