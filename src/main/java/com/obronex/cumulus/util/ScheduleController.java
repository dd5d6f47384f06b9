/*
 * Applies house-wide scheduling changes by looping over the rooms of one DominionHouse and queuing
 * writes on the shared DominionRequest under each room's identifier. Some operations touch only
 * living-zone rooms and others every room, and several hand per-room work to the room's own
 * controller. Because all writes share DominionRequest's per-target batching, changes for many
 * rooms made in one call go out as one packet per room.
 */
package com.obronex.cumulus.util;

import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.DominionMapping;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.Thermostat;

import java.util.Date;
import java.util.List;

public class ScheduleController extends ScheduleControllerBase {
    private final DominionRequest dominionRequest;
    private final PacketBuilder packetBuilder;
    /**
     * The only state besides the shared request and packet helpers; every method reads rooms from
     * it at call time.
     */
    private DominionHouse thermostats;

    public ScheduleController(DominionHouse thermostats) {
        this.dominionRequest = DominionRequest.getInstance();
        this.packetBuilder = new PacketBuilder();
        this.thermostats = thermostats;
    }

    @Override
    public void setWeeklySchedule(boolean enabled) {
        for (Thermostat t : thermostats.getRooms()) {
            if (t.isLivingZone()) {
                // Only living-zone rooms get this, the ones RoomController.setWeeklyScheduleMode
                // leaves to checkSupported.
                DominionRequest.ControlMode mode = enabled ? DominionRequest.ControlMode.WEEKLY_SCHEDULE_OFF : DominionRequest.ControlMode.WEEKLY_SCHEDULE_ON;
                dominionRequest.setByte(t.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
            }
        }
    }

    @Override
    public void setFrostProtection(boolean enabled) {
        for (Thermostat t : thermostats.getRooms()) {
            // Unlike the weekly schedule, frost protection goes to every room, in the living zone
            // or not.
            DominionRequest.ControlMode mode = enabled ? DominionRequest.ControlMode.FROST_PROTECTION_ON : DominionRequest.ControlMode.FROST_PROTECTION_OFF;
            dominionRequest.setByte(t.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
        }
    }

    @Override
    public void setTimeSlots(List<ModeSchedule> newTimeSlots, List<Integer> days) {
        // Each living-zone room rebuilds its own week from its current schedule through its adapter.
        for (Thermostat t : thermostats.getRooms()) {
            if (t.isLivingZone()) {
                t.createRoomController().setTimeSlots(newTimeSlots, days);
            }
        }
    }

    @Override
    public void setSchedule(List<List<ModeSchedule>> newWeeklyPrograms) {
        for (Thermostat t : thermostats.getRooms()) {
            if (t.isLivingZone()) {
                // Updates each thermostat's schedule through Thermostat.setSchedule; this class
                // queues no message for it.
                t.setSchedule(newWeeklyPrograms);
            }
        }
    }

    @Override
    public void setAwayPeriod(boolean isPlanned, Date from, Date until) {
        // Two 7-byte halves: a presence flag at 0 with the from date written from offset 1, and a
        // flag at 7 with the until date written from offset 8. A null date leaves its flag and
        // date bytes zero.
        byte[] data = new byte[14];
        if (from != null) {
            data[0] = 1;
            DominionMapping.writeDateTime(from, data, 1);
        }
        if (until != null) {
            data[7] = 1;
            DominionMapping.writeDateTime(until, data, 8);
        }
        for (Thermostat t : thermostats.getRooms()) {
            // Every room, living zone or not, gets the same away data, queued with size 15,
            // followed by the planned flag.
            dominionRequest.setBytes(t.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_AWAY, data);
            dominionRequest.setByte(t.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_AWAY_ISPLANNED, (byte) (isPlanned ? 1 : 0));
        }
    }

    @Override
    public void setTemporaryHome(boolean value) {
        for (Thermostat r : thermostats.getRooms()) {
            if (value) {
                // The setpoint goes through a room controller, which maps TEMPORARY_AT_HOME for
                // any room. The mode byte is then written directly, bypassing
                // RoomController.setTemporaryHomeMode, which would only call checkSupported for
                // living-zone rooms.
                r.createRoomController().setSetpoint(Mode.TEMPORARY_AT_HOME, r.getHomeTemperature());
            }
            DominionRequest.ControlMode mode = value ? DominionRequest.ControlMode.TEMPORARY_HOME_ON : DominionRequest.ControlMode.TEMPORARY_HOME_OFF;
            dominionRequest.setByte(r.getIdentifier(), CommandType.Domain.DOMINION_SCHEDULER, CommandType.Attribute.SCHEDULER_CONTROL_MODE, (byte) mode.ordinal());
        }
    }
}
