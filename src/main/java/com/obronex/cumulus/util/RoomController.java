/*
 * Turns room-level settings for one thermostat into attribute writes queued on the shared
 * DominionRequest under that thermostat's identifier, so calls made in one main-thread turn go out
 * in one packet. Settings that living-zone rooms do not take on their own, and setpoint modes it
 * has no mapping for, fall back to the base class's checkSupported. Weekly schedules are sorted
 * per day and packed by PacketBuilder into one or two week attributes, depending on how many
 * periods per day the thermostat supports.
 */
package com.obronex.cumulus.util;

import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.Thermostat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RoomController extends RoomControllerBase {
    /**
     * Always the process-wide singleton, so every RoomController feeds the same pending-packet
     * map.
     */
    private DominionRequest dominionRequest;
    private final PacketBuilder packetBuilder;
    private final Thermostat thermostat;

    public RoomController(Thermostat thermostat) {
        this.dominionRequest = DominionRequest.getInstance();
        this.packetBuilder = new PacketBuilder();
        this.thermostat = thermostat;
    }

    @Override
    public void requestWifiUpdate() {
        dominionRequest.setByte(thermostat.getIdentifier(), CommandType.Domain.WIFI, CommandType.Attribute.WIFI_UPDATE_CONNECTED_STRENGTH, (byte) 1);
    }

    @Override
    public void setRoomName(String newname) {
        dominionRequest.setString(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_ROOM_NAME, newname);
    }

    @Override
    public void setZoneName(String newzonename) {
        // The match is exact and case-sensitive. On a match, the system's weekly programs are
        // queued before the zone name, so both land in the same packet for this thermostat in that
        // order; a null program list skips the schedule but still sends the name.
        if (newzonename.equals("Living")) {
            final List<List<ModeSchedule>> weeklyPrograms = thermostat.getSystem().getWeeklyPrograms();
            if (null != weeklyPrograms) {
                sendWeeklySchedule(weeklyPrograms);
            }
        }
        dominionRequest.setString(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_ZONE_NAME, newzonename);
    }

    @Override
    public void setSetpoint(Mode mode, double temperature) {
        CommandType.Attribute attribute;
        CommandType.Domain domain = CommandType.Domain.DOMINION_SCHEDULER;
        // Each mode maps to its own scheduler setpoint attribute, except TEMPERATURE_WARNING,
        // which also switches to the heating domain. Modes not listed go to the base, which throws
        // in debug builds and does nothing otherwise.
        switch (mode) {
            case PAUSE:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_FROST_PROTECTION;
                break;
            case AWAY:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_ECONOMY;
                break;
            case AT_HOME:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_COMFORT;
                break;
            case VACATION:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_AWAY;
                break;
            case MANUAL:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_MANUAL;
                break;
            case TEMPORARY_AT_HOME:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_TEMPORARY;
                break;
            case MIN_FLOOR:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_FLOOR_COMFORT;
                break;
            case MAX_FLOOR:
                attribute = CommandType.Attribute.SCHEDULER_SETPOINT_MAX_FLOOR;
                break;
            case TEMPERATURE_WARNING:
                attribute = CommandType.Attribute.HEATING_LOW_TEMPERATURE_WARNING;
                domain = CommandType.Domain.DOMINION_HEATING;
                break;
            default:
                super.setSetpoint(mode, temperature);
                return;
        }
        // setDouble sends hundredths, so 20.5 degrees goes out as 2050.
        dominionRequest.setDouble(thermostat.getIdentifier(), domain, attribute, temperature);
    }

    @Override
    public void setForecastEnabled(boolean enabled) {
        dominionRequest.setBoolean(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_INFO_FORECAST_ENABLED, enabled);
    }

    @Override
    public void setWindowOpen(boolean open) {
        dominionRequest.setBoolean(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_WINDOW_OPEN, open);
    }

    @Override
    public void setSafetyLock(boolean locked) {
        dominionRequest.setBoolean(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_UI_SAFETY_LOCK, locked);
    }

    @Override
    public void setSwitchMode(boolean value) {
        dominionRequest.setBoolean(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM, CommandType.Attribute.SYSTEM_SWITCH_MODE, value);
    }

    @Override
    public void setFloorComfortEnabled(boolean enable) {
        dominionRequest.setBoolean(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_SETPOINT_FLOOR_COMFORT_ENABLED, enable);
    }

    @Override
    public void setWeeklyScheduleMode(boolean value) {
        // Living-zone rooms are switched together through ScheduleController, so here they only
        // reach checkSupported.
        if (thermostat.isLivingZone()) {
            checkSupported();
        } else {
            DominionRequest.ControlMode mode = value ? DominionRequest.ControlMode.WEEKLY_SCHEDULE_OFF : DominionRequest.ControlMode.WEEKLY_SCHEDULE_ON;
            dominionRequest.setByte(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
        }
    }

    @Override
    public void setFrostProtectionMode(boolean value) {
        if (thermostat.isLivingZone()) {
            checkSupported();
        } else {
            // true sends FROST_PROTECTION_ON (ordinal 4), false sends FROST_PROTECTION_OFF
            // (ordinal 5).
            DominionRequest.ControlMode mode = value ? DominionRequest.ControlMode.FROST_PROTECTION_ON : DominionRequest.ControlMode.FROST_PROTECTION_OFF;
            dominionRequest.setByte(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
        }
    }

    @Override
    public void setOffState(boolean value) {
        // Not gated by zone: living-zone rooms also get their off state set one room at a time.
        DominionRequest.ControlMode mode = value ? DominionRequest.ControlMode.OFF_STATE_ON : DominionRequest.ControlMode.OFF_STATE_OFF;
        dominionRequest.setByte(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
    }

    @Override
    public void setTimeSlots(List<ModeSchedule> newTimeSlots, List<Integer> days) {
        List<List<ModeSchedule>> schedule = thermostat.getSchedule();
        // Without a current schedule there is nothing to merge into, so nothing is sent.
        if (schedule == null) {
            return;
        }
        // Only the outer list is copied, so replacing days here leaves the thermostat's own
        // schedule list unchanged. Each entry in days is an index into the week and must be within
        // it. For days [0, 6], the first and last days get newTimeSlots, and both share that one
        // list object.
        List<List<ModeSchedule>> weeklyPrograms = new ArrayList<>(schedule);
        for (Integer day : days) {
            weeklyPrograms.set(day, newTimeSlots);
        }
        sendWeeklySchedule(weeklyPrograms);
    }

    @Override
    public void setTemporaryHomeMode(boolean value) {
        if (thermostat.isLivingZone()) {
            checkSupported();
        } else {
            if (value) {
                // The temporary setpoint is queued before the control mode, so the device receives
                // the temperature ahead of the mode switch in the same packet.
                setSetpoint(Mode.TEMPORARY_AT_HOME, thermostat.getHomeTemperature());
            }
            DominionRequest.ControlMode mode = value ? DominionRequest.ControlMode.TEMPORARY_HOME_ON : DominionRequest.ControlMode.TEMPORARY_HOME_OFF;
            dominionRequest.setByte(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
        }
    }

    /**
     * Each day is sorted by start minute into a new list, so the caller's lists are not reordered.
     * buildWeekPackets reads seven days, so weeklyPrograms must hold at least seven.
     */
    private void sendWeeklySchedule(List<List<ModeSchedule>> weeklyPrograms) {
        // ensure sorted by starting time
        List<List<ModeSchedule>> sortedWeeklyPrograms = new ArrayList<>(7);
        for (List<ModeSchedule> weeklyProgram : weeklyPrograms) {
            ArrayList<ModeSchedule> sorted = new ArrayList<>(weeklyProgram);
            Collections.sort(sorted, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((ModeSchedule) o1, (ModeSchedule) o2);
                }

                public int compareByTime(ModeSchedule q1, ModeSchedule q2) {
                    return Integer.valueOf(q1.getStart()).compareTo(q2.getStart());
                }
            });
            sortedWeeklyPrograms.add(sorted);
        }
        // When getMaxPeriodsPerDay() returns 5, slots 2..4 of each day (42 bytes) go out as
        // SCHEDULER_WEEK_2. They are queued before slots 0..1 (28 bytes) in SCHEDULER_WEEK.
        if (thermostat.getMaxPeriodsPerDay() == 5) {
            // Three periods starting at slot 2 give 7 × 6 = 42 bytes, queued with size 43.
            final byte[] week2Data = packetBuilder.buildWeekPackets(sortedWeeklyPrograms, 3, 2);
            dominionRequest.setBytes(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_WEEK_2, week2Data);
        }

        {
            // Two periods from slot 0 give 7 × 4 = 28 bytes. Days with fewer periods leave the
            // rest as zero.
            final byte[] data = packetBuilder.buildWeekPackets(sortedWeeklyPrograms, 2, 0);
            dominionRequest.setBytes(thermostat.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_WEEK, data);
        }
    }
}
