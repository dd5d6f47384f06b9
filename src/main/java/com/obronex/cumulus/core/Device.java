/*
 * Abstract room device that holds the state every subclass shares: id, name, reported mode, zone,
 * list position and schedule. It leaves the clock, brightness, serial number, owning house and
 * controller creation to subclasses. The mode starts as Configuring, and isReady stays false until
 * setMode stores some other state.
 */
package com.obronex.cumulus.core;

import com.obronex.cumulus.util.RoomControllerBase;

import java.util.List;

/**
 * A room's device: its id and name, the state it reports, its zone and its place in the list.
 */
public abstract class Device {

    /**
     * Alarm bits as the device reports them: bit n is the constant with ordinal n.
     */
    public enum AlarmType {
        /**
         * Reordering or inserting constants moves the bit each one stands for. OVERHEAT is bit 0
         * (mask 1) and UNRECOVERABLE is bit 3 (mask 8).
         */
        OVERHEAT,
        DISCONNECTED,
        SHORT_CIRCUITED,
        UNRECOVERABLE
    }

    /**
     * The id is fixed at construction, and the account store uses it as the row id when it saves
     * the room.
     */
    private final int id;
    private String name;
    private ThermostatMode mode = ThermostatMode.Configuring;
    private String zone;
    private int position;
    private boolean windowOpenDetection;
    /**
     * The getter and setter hand over this list itself, not a copy.
     */
    private List<List<ModeSchedule>> schedule;

    public Device(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ThermostatMode getThermostatMode() {
        return mode;
    }

    public void setMode(ThermostatMode mode) {
        this.mode = mode;
    }

    /**
     * "Living" or "None".
     */
    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public boolean isLivingZone() {
        // The comparison ignores case, so "living" also counts. A null zone gives false rather
        // than throwing.
        return "Living".equalsIgnoreCase(zone);
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Ready once the device has reported a state; until then it counts as Configuring.
     */
    public boolean isReady() {
        return mode != ThermostatMode.Configuring;
    }

    public void setWindowOpenDetection(boolean windowOpenDetection) {
        this.windowOpenDetection = windowOpenDetection;
    }

    /**
     * Seven days, Monday first, each with its at-home periods; null until known.
     */
    public List<List<ModeSchedule>> getSchedule() {
        return schedule;
    }

    public void setSchedule(List<List<ModeSchedule>> schedule) {
        this.schedule = schedule;
    }

    public abstract boolean isOn();

    public abstract int getTimeZoneOffset();

    public abstract int getBrightness();

    public abstract Long getSerialNumber();

    public abstract House getHouse();

    public abstract RoomControllerBase createRoomController();
}
