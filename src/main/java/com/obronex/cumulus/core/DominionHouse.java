/*
 * Holds one house's rooms as Thermostat objects and answers house-wide questions from them.
 * registerDevices loads the rooms from AccountManager and installs them through setRooms, which
 * points each room back at this house, then adds one ConnectManager peer per room; removeRoom
 * later swaps in a shorter list and drops that room's peer. The house clock and time zone come
 * from findActiveRoom, which picks the first ready room that the HouseManager room filter accepts.
 * getStateAt and the program getters take the first ready room regardless of the filter. Until
 * registerDevices runs the room list is empty, so every lookup misses.
 */
package com.obronex.cumulus.core;

import android.util.Log;

import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.util.ScheduleController;
import com.obronex.cumulus.util.ScheduleControllerBase;
import com.obronex.shared.time.TimeInterval;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * A house and its rooms. The room list is replaced as a whole and never edited in place, and
 * houseId alone decides identity.
 */
public class DominionHouse implements House {

    /**
     * This is set only by the constructor, and the account store passes its enabled column here.
     */
    private boolean enabled;

    /**
     * This mirrors the house row's mode column, which the account store reads and writes as this
     * mask.
     */
    private int notificationMask;

    /**
     * equals and hashCode rely on this id never changing.
     */
    final int houseId;

    private String name;

    final String tag = "DominionHouse";

    @Override
    public Device getRoomById(int id) {
        return findRoomById(id);
    }

    public DominionHouse(int houseId, String name, int notificationMask, boolean enabled) {
        this.houseId = houseId;
        this.name = name;
        this.notificationMask = notificationMask;
        this.enabled = enabled;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getHouseId() {
        return houseId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * removes a room from the system
     *
     * @param selectedRoom the room to remove
     */
    @Override
    public void removeRoom(Device selectedRoom) {
        // A copy is needed because after setRooms the rooms list is unmodifiable. Any Device that
        // is not a Thermostat, or that is not in the list, is ignored silently.
        List<Thermostat> list = new ArrayList<>(rooms);
        if (selectedRoom instanceof Thermostat) {
            if (list.remove(selectedRoom)) {
                Thermostat thermostat = (Thermostat) selectedRoom;
                // The list is swapped before the account and the connection drop the peer.
                // setRooms also sets this house as the system of every room that remains.
                setRooms(list);
                AccountManager.getInstance().removeRoom(thermostat.getIdentifier());

                ConnectManager.getInstance().removePeer(thermostat.getIdentifier());

                Log.d(tag, "Removed room " + selectedRoom.getId());
            }
        }
    }

    /**
     * Update the data received from server for the room
     *
     * @param room A room with up to date data
     */
    @Override
    public void updateRoom(Device room) {
        // Only the time zone offset, brightness and serial number are copied onto the stored room.
        // Name, zone and position go to the database through AccountManager, which writes the
        // passed room's values to the row with its id and skips the database in demo mode.
        Thermostat persistentRoom = findRoomById(room.getId());

        if (persistentRoom != null) {
            persistentRoom.setTimeZoneOffset(room.getTimeZoneOffset());
            persistentRoom.setBrightness(room.getBrightness());
            persistentRoom.setSerialNumber(room.getSerialNumber());

            AccountManager.getInstance().updateRoom(room);
        } else {
            Log.e(tag, "no existing room " + room.getId());
        }
    }

    /**
     * Returns the first room with a matching id. When there is none, it logs an error and returns
     * null.
     */
    public Thermostat findRoomById(int id) {
        // isRemovable and isMonitored also call this, so a missing room logs an error through them
        // as well.
        Thermostat room = null;
        for (Thermostat next : rooms) {
            if (next.getId() == id) {
                room = next;
                break;
            }
        }
        if (room == null) {
            Log.e(tag, "getRoom: no room for id " + id);
        }
        return room;
    }

    /**
     * No break here, so with duplicate identifiers the last match is returned. Returns null when
     * nothing matches.
     */
    public Thermostat findRoomByPeerId(String peerId) {
        Thermostat room = null;
        for (Thermostat next : rooms) {
            // No room may return a null identifier, because equals is called on it. A null peerId
            // simply matches nothing.
            if (next.getIdentifier().equals(peerId)) {
                room = next;
            }
        }
        if (room == null) {
            Log.e(tag, "getRoom: no room for peerId " + peerId);
        }
        return room;
    }

    @Override
    public List<Device> getRoomList() {
        // A copy, so callers can change it. getRooms returns the live list itself.
        return new ArrayList<Device>(getRooms());
    }


    private List<Thermostat> rooms = new ArrayList<>();

    /**
     * This returns the live list. It is read-only once setRooms has run, and before that it is the
     * initial empty, mutable ArrayList.
     */
    public List<Thermostat> getRooms() {
        return rooms;
    }

    /**
     * Every room is pointed at this house before the list is published. The caller gives up the
     * list, because any later edit to it would show through the read-only view.
     */
    private void setRooms(List<Thermostat> result) {
        for (Thermostat thermostat : result) {
            thermostat.setSystem(this);
        }
        // This is a read-only view of the passed list, not a copy.
        rooms = Collections.unmodifiableList(result);
    }

    /**
     * Only houseId counts for equality, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o != null && o instanceof DominionHouse) {
            isEqual = this.houseId == ((DominionHouse) o).houseId;
        }
        return isEqual;
    }

    @Override
    public int getNotificationMask() {
        return notificationMask;
    }

    @Override
    public int hashCode() {
        // getHouses collects houses in a LinkedHashSet, so two objects with the same id count only
        // once.
        return houseId;
    }

    @Override
    public List<TimeInterval> getActiveSlots() {
        // Yields today's at-home periods from the first ready room that has a schedule, or an
        // empty list when no room qualifies.
        List<ModeSchedule> todayProgram = getTodayProgram();
        List<TimeInterval> timeIntervals = toHomeIntervals(todayProgram);
        return timeIntervals;
    }

    /**
     * Uses the first ready room that has weekly programs, indexed Monday = 0. Returns an empty
     * list if no such room exists, while getWeeklyPrograms returns null in the same case.
     */
    public List<ModeSchedule> getTodayProgram() {
        for (Thermostat next : rooms) {
            if (next.isReady()) {
                List<List<ModeSchedule>> weeklyPrograms = next.getSchedule();
                if (weeklyPrograms != null) {
                    // The schedule must hold seven day lists, or get throws for the higher day
                    // indexes. The day comes from the active room's clock and zone, and that can
                    // be a different room from the one whose schedule is read here.
                    return weeklyPrograms.get(getDayIndex());
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * This uses the same room choice as getTodayProgram but returns the whole week.
     */
    public List<List<ModeSchedule>> getWeeklyPrograms() {
        for (Thermostat next : rooms) {
            if (next.isReady()) {
                List<List<ModeSchedule>> weeklyPrograms = next.getSchedule();
                if (weeklyPrograms != null) {
                    return weeklyPrograms;
                }
            }
        }
        return null;
    }

    /**
     * Keeps only AtHome entries. Each interval starts at the start time and lasts end - start, so
     * start 420 and end 480 give length 60.
     */
    public List<TimeInterval> toHomeIntervals(List<ModeSchedule> modeSchedules) {
        List<TimeInterval> intervals = new ArrayList<TimeInterval>();
        // Entries keep their order, so intervals come out in the order the schedule lists them,
        // and an empty schedule gives an empty list.
        for (int index = 0; index < modeSchedules.size(); index++) {
            ModeSchedule schedule = modeSchedules.get(index);
            if (schedule.getMode() == ThermostatMode.AtHome) {
                TimeInterval interval = new TimeInterval(schedule.getStart(),
                        schedule.getEnd() - schedule.getStart());
                intervals.add(interval);
            }
        }
        return intervals;
    }


    /**
     * A week always starts on Monday.
     *
     * @return a zero based index.
     */
    private int getDayIndex() {
        // The time is set first. Changing the zone afterwards keeps the instant and recomputes the
        // weekday in the room's zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTimeMillis());
        calendar.setTimeZone(getTimeZone());
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Monday 2 maps to 0, and Sunday gives
        // (1 - 2 + 7) % 7 = 6.
        return (calendar.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    /**
     * Computes the mode of the house at the given time
     *
     * @param time the time to look up
     * @return mode of the first ready room, or Off if there is none
     */
    @Override
    public ThermostatMode getStateAt(int time) {
        // Takes the first ready room even if the room filter rejects it, unlike findActiveRoom.
        Iterator<Thermostat> iterator = rooms.iterator();
        while (iterator.hasNext()) {
            Thermostat thermostat = iterator.next();
            if (thermostat.isReady()) {
                return thermostat.getModeAt(time);
            }
        }
        // An empty house, or one whose rooms are all still Configuring, reports Off.
        return ThermostatMode.Off;
    }

    /**
     * @return the time in ms of the active room, or the local clock if there is none
     */
    @Override
    public long getTimeMillis() {
        // Because this depends on the room filter, the house clock can change when the filter
        // changes, even if the rooms do not.
        Thermostat primary = findActiveRoom();
        if (primary != null) {
            return primary.getCurrentTime();
        }
        return System.currentTimeMillis();
    }

    @Override
    public TimeZone getTimeZone() {
        Thermostat primaryRoom = findActiveRoom();
        if (primaryRoom != null) {
            return primaryRoom.getTimeZone();
        }
        // A fixed GMT-08:00 zone is used when no room is active, not the device default zone.
        return TimeZone.getTimeZone("GMT-08:00");
    }

    /**
     * A room is active only when the room filter accepts it and it is ready. The first such room
     * in list order wins.
     */
    private Thermostat findActiveRoom() {
        Iterator<Thermostat> iterator = rooms.iterator();
        while (iterator.hasNext()) {
            Thermostat thermostat = iterator.next();
            // The filter is fetched again for every room, so each call sees the current filter.
            if (HouseManager.getInstance().getRoomFilter().accepts(thermostat) && thermostat.isReady()) {
                return thermostat;
            }
        }
        return null;
    }

    @Override
    public void setNotificationMask(int notificationMask) {
        this.notificationMask = notificationMask;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isRemovable(Device selectedRoom) {
        Thermostat room = findRoomById(selectedRoom.getId());
        // A room that cannot be found counts as removable. Otherwise it is removable only while
        // its peer is connected.
        return room == null || ConnectManager.getInstance().isConnected(room.getIdentifier());
    }

    /**
     * Reloads the rooms of this house and registers them with the connection manager.
     * @param connectManager The connection manager to use.
     */
    @Override
    public void registerDevices(ConnectManager connectManager) {
        // The local list shadows the field. Each call replaces the rooms and registers one peer
        // per room.
        List<Thermostat> rooms = AccountManager.getInstance().loadRooms(houseId);
        // Replacing the list drops rooms that are no longer in the account. Peers are added for
        // every loaded room on each call, whether or not they were added before.
        setRooms(rooms);
        List<Thermostat> thermostats = getRooms();
        for (Thermostat thermostat : thermostats) {
            // Each peer gets a DominionMapping built from its room.
            connectManager.addPeer(new DeviceConnection(thermostat.getIdentifier(), new DominionMapping(thermostat)));
        }
    }

    @Override
    public boolean isMonitored(Device selectedRoom) {
        // Unlike isRemovable, a room that cannot be found gives false here, and a found room
        // counts only while its peer is paired.
        Thermostat room = findRoomById(selectedRoom.getId());
        return room != null && ConnectManager.getInstance().isPeerPaired(room.getIdentifier());
    }

    @Override
    public ScheduleControllerBase createScheduleController() {
        // Each call creates a new controller that wraps this house.
        return new ScheduleController(this);
    }

}
