/*
 * Models one thermostat room: the state reported by the device, such as temperatures per mode,
 * floor limits, alarms, clock, time zone, consumption and firmware, plus rules derived from it.
 * The setpoint range for each mode depends on the floor spec, boost and floor-limit settings, and
 * the measured temperature comes from the floor or room sensor according to control mode. Base and
 * override week schedules are set separately and merged into the inherited schedule, which
 * getModeAt reads for the clock's weekday. The override window and schedule activity are judged
 * against the device clock last given to setClock, not the phone's current time.
 */
package com.obronex.cumulus.core;

import com.obronex.cumulus.app.firstuse.FirstUseState.ControlModeType;
import com.obronex.cumulus.app.firstuse.FirstUseState.FloorType;
import com.obronex.cumulus.app.firstuse.FirstUseState.SetupSettings;
import com.obronex.cumulus.metrics.Activatable;
import com.obronex.cumulus.metrics.Reading;
import com.obronex.cumulus.metrics.Switchable;
import com.obronex.cumulus.util.RoomController;
import com.obronex.cumulus.util.RoomControllerBase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Thermostat extends Device implements Activatable, Reading, Switchable, OverrideWindow {
    public enum RequestStatus {
        UNKNOWN_REQUEST(),
        TIMED_OUT(),
        INTERRUPTED(),
        IDLE(),
        IN_PROGRESS(),
        CONFIRMED();

        // Status codes start at -3.
        public static RequestStatus fromCode(final byte b) {
            // Example: b = -3 gives index 0, UNKNOWN_REQUEST; b = 0 gives IDLE; b = 2 gives
            // CONFIRMED; b = 3 or -4 falls outside the six values and gives null.
            final int index = b + 3;
            return index >= 0 && index < values().length ? values()[index] :null;
        }
    }
    /**
     * Peer identifier under which ConnectManager addresses this thermostat.
     */
    private final String identifier;
    private String firmwareVersion;
    private int buildNumber;
    /**
     * Snapshot of the device clock taken by setClock, which does not advance by itself; until then
     * it holds the phone time at construction in the phone's default time zone.
     */
    private Calendar clock = Calendar.getInstance();
    /**
     * Device time minus phone time in milliseconds, kept so getCurrentTime can estimate the device
     * time now.
     */
    private long clockOffset = 0L;
    /**
     * The raw offset starts at -8 hours (-480 minutes) until setTimeZoneOffset changes it in
     * place.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("GMT-08:00");
    private long consumption7Days;
    private long consumptionTotal;
    private long consumption30Days;
    private long relayCount;
    private long relayOnTime;
    private boolean forecastEnabled;
    private Thermostat.RequestStatus requestStatus;
    private Long serialNumber;
    private int brightness;
    private long systemRuntime;
    private double warningTemperature;
    private DominionHouse system;
    private int wifiStrength;
    /**
     * Kept apart so rebuildSchedules can merge them; each is an unmodifiable view of the outer
     * list passed in.
     */
    private List<List<ModeSchedule>> baseSchedule;
    private List<List<ModeSchedule>> overrideSchedule;
    private boolean heatingEnabled;
    private boolean boostActive;
    private SetupSettings floorSpec;
    private boolean locked;
    private String hardwareVersion;
    private double roomTemperature;
    private double floorTemperature;
    private double homeTemperature;
    private double awayTemperature;
    private double manualTemperature;
    private double vacationTemperature;
    private double pauseTemperature;
    private double temporaryHomeTemperature;
    private boolean windowOpen;
    private boolean safetyLock;
    private double minFloorTemperature;
    private double maxFloorTemperature;
    private boolean floorLimitEnabled;
    private Date overrideStart;
    private Date overrideEnd;
    private boolean scheduled;
    private Device.AlarmType[] alarms;
    private boolean switchMode;

    public Thermostat(final int roomId, final String peerIdentifier, final String shortName) {
        super(roomId, shortName);
        identifier = peerIdentifier;
    }

    @Override
    public double getMinimum() {
        // Modes that Mode.fromThermostatMode does not map fall back to the fixed range of 5 to 33.
        final Mode mode = Mode.fromThermostatMode(this.getThermostatMode());
        return mode != null ? this.getMinimumFor(mode) : 5.0D;
    }

    @Override
    public double getMaximum() {
        final Mode mode = Mode.fromThermostatMode(this.getThermostatMode());
        return mode != null ? this.getMaximumFor(mode) : 33.0D;
    }

    @Override
    public double getMinimumFor(final Mode mode) {
        // PAUSE and every mode without its own case, MANUAL among them, share the 5.0 default.
        switch(mode) {
            case AT_HOME:
            case TEMPORARY_AT_HOME:
            case AWAY:
                return 5.0D;
            case VACATION:
                return 10.0D;
            case TEMPERATURE_WARNING:
                return 0.0D;
            case PAUSE:
            default:
                return 5.0D;
            case MIN_FLOOR:
                return 7.0D;
            case MAX_FLOOR:
                // With the floor limit on, the maximum-floor setting cannot go below the current
                // minimum-floor setting.
                if(this.isFloorLimitEnabled()) {
                    return this.getMinFloorTemperature();
                }
                return 7.0D;
        }
    }

    @Override
    public double getMaximumFor(final Mode mode) {
        if(mode == Mode.PAUSE) {
            return 9.0D;
        } else if(mode == Mode.TEMPERATURE_WARNING) {
            return 10.0D;
        } else {
            // Without a floor spec every mode except PAUSE and TEMPERATURE_WARNING is capped at
            // 33.
            final SetupSettings floorSpec = this.getFloorSpec();
            if(floorSpec == null) {
                return 33.0D;
            } else {
                // Hardwood and laminate cap at 33 and other floors at 35; boost raises the cap to
                // 45 for any floor. Example: tile, no boost, FLOOR control and maxFloorTemperature
                // 28 give AT_HOME a maximum of 28 and MAX_FLOOR one of 35.
                final double dominantLimit = floorSpec.floorType != FloorType.HARDWOOD && floorSpec.floorType != FloorType.LAMINATE?35.0D:33.0D;
                final double upperLimit = this.isBoostActive()?45.0D:dominantLimit;
                if(floorSpec.controlMode == ControlModeType.FLOOR) {
                    if(mode == Mode.MAX_FLOOR) {
                        return upperLimit;
                    } else {
                        final double maxFloorTemperature = this.getMaxFloorTemperature();
                        return maxFloorTemperature < upperLimit?maxFloorTemperature:upperLimit;
                    }
                } else {
                    // In room control the comfort modes allow up to 35 whatever the floor,
                    // MIN_FLOOR is capped by the current maximum-floor setting so it cannot pass
                    // it, and the remaining modes get 33.
                    switch(mode) {
                        case AT_HOME:
                        case TEMPORARY_AT_HOME:
                        case AWAY:
                        case VACATION:
                        case MANUAL:
                            return 35.0D;
                        case MIN_FLOOR:
                            return this.getMaxFloorTemperature();
                        case MAX_FLOOR:
                            return upperLimit;
                        default:
                            return 33.0D;
                    }
                }
            }
        }
    }

    // Setpoint of the current mode, or null when the mode has none.
    @Override
    public Double getSetpoint() {
        // A null mode makes this switch throw NullPointerException.
        switch(this.getThermostatMode()) {
            case AtHome:
                return homeTemperature;
            case AtHomeOverride:
                return temporaryHomeTemperature;
            case Away:
                return awayTemperature;
            case Pause:
                return pauseTemperature;
            case Vacation:
                return vacationTemperature;
            case Manual:
                return manualTemperature;
        }

        return null;
    }

    public void setRoomTemperature(final double value) {
        roomTemperature = value;
    }

    @Override
    public double getMeasuredTemperature() {
        // Gives the floor reading only when a floor spec in FLOOR control mode is set. Otherwise,
        // including with no floor spec, it gives roomTemperature.
        return floorSpec != null && floorSpec.controlMode == ControlModeType.FLOOR?floorTemperature:roomTemperature;
    }

    /**
     * Unlike getSetpoint, this never returns null; modes without a setpoint give 0.
     */
    @Override
    public double getSetpointFor(final Mode mode) {
        switch(mode) {
            case AT_HOME:
                return homeTemperature;
            case TEMPORARY_AT_HOME:
                return temporaryHomeTemperature;
            case AWAY:
                return awayTemperature;
            case VACATION:
                return vacationTemperature;
            case MANUAL:
                return manualTemperature;
            case PAUSE:
                return pauseTemperature;
            case TEMPERATURE_WARNING:
                return warningTemperature;
            case MIN_FLOOR:
                return minFloorTemperature;
            case MAX_FLOOR:
                return maxFloorTemperature;
            default:
                return 0.0D;
        }
    }

    public double getRoomTemperature() {
        return roomTemperature;
    }

    public double getFloorTemperature() {
        return floorTemperature;
    }

    public void setHomeTemperature(double value) {
        this.homeTemperature = value;
    }

    public double getHomeTemperature() {
        return homeTemperature;
    }

    public void setAwayTemperature(double value) {
        this.awayTemperature = value;
    }

    public double getAwayTemperature() {
        return awayTemperature;
    }

    public void setManualTemperature(double manualTemperature) {
        this.manualTemperature = manualTemperature;
    }

    public double getVacationTemperature() {
        return vacationTemperature;
    }

    public void setVacationTemperature(double value) {
        this.vacationTemperature = value;
    }

    public boolean isWindowOpen() {
        return this.windowOpen;
    }

    public void setWindowOpen(boolean windowOpen) {
        this.windowOpen = windowOpen;
    }

    public boolean isSafetyLock() {
        return this.safetyLock;
    }

    public void setSafetyLock(boolean safetyLock) {
        this.safetyLock = safetyLock;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setPauseTemperature(double pauseTemperature) {
        this.pauseTemperature = pauseTemperature;
    }

    public double getPauseTemperature() {
        return pauseTemperature;
    }

    // timeSlot counts quarter hours; schedules are kept in minutes.
    public ThermostatMode getModeAt(int timeSlot) {
        // Example: slot 34 is minute 510, 08:30. Any period of that day containing the minute
        // yields AtHome, whatever mode the period holds; otherwise, or with no schedule, the
        // result is Away.
        int minute = timeSlot * 15;
        if(this.getSchedule() != null) {
            // The day comes from the stored device clock, so the schedule needs a list for each of
            // the 7 day indexes.
            for(ModeSchedule schedule : this.getSchedule().get(this.getDayIndex())) {
                if(schedule.containsMinute(minute)) {
                    return ThermostatMode.AtHome;
                }
            }
        }
        return ThermostatMode.Away;
    }

    public double getMinFloorTemperature() {
        return minFloorTemperature;
    }

    public double getMaxFloorTemperature() {
        return maxFloorTemperature;
    }

    public void setMinFloorTemperature(double minFloorTemperature) {
        this.minFloorTemperature = minFloorTemperature;
    }

    public void setMaxFloorTemperature(double maxFloorTemperature) {
        this.maxFloorTemperature = maxFloorTemperature;
    }

    public boolean isFloorLimitEnabled() {
        return floorLimitEnabled;
    }

    public void setFloorLimitEnabled(boolean floorLimitEnabled) {
        this.floorLimitEnabled = floorLimitEnabled;
    }

    public void setOverrideWindow(Date startTimeParam, Date endTimeParam) {
        overrideStart = startTimeParam;
        overrideEnd = endTimeParam;
    }

    @Override
    public Date getStartTime() {
        // The window is reported only while the device clock is before its end; once the clock
        // passes it, or with no end set, both getters give null.
        return overrideEnd != null && clock != null && clock.getTime().before(overrideEnd) ? overrideStart: null;
    }

    @Override
    public Date getEndTime() {
        return overrideEnd != null && clock != null && clock.getTime().before(overrideEnd) ? overrideEnd: null;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public boolean isScheduleActive() {
        // Scheduled with no end stays active indefinitely, and with an end only while the device
        // clock is before it; when not scheduled it is never active.
        if(scheduled) {
            if(overrideEnd == null) {
                return true;
            }

            if(clock != null) {
                return clock.getTime().before(overrideEnd);
            }
        }

        return false;
    }

    public void setFirmwareVersion(String string) {
        firmwareVersion = string;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    /**
     * Reports the flag written by setHeatingActive. setForecastEnabled and isForecastEnabled use a
     * separate field.
     */
    @Override
    public boolean isActive() {
        return heatingEnabled;
    }

    public void setHeatingActive(boolean heatingEnabled) {
        this.heatingEnabled = heatingEnabled;
    }

    public boolean isBoostActive() {
        return boostActive;
    }

    public void setBoostActive(boolean boostActive) {
        this.boostActive = boostActive;
    }

    public SetupSettings getFloorSpec() {
        return floorSpec;
    }

    public void setFloorSpec(SetupSettings floorSpec) {
        this.floorSpec = floorSpec;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * On unless the thermostat reports that it is switched off.
     */
    @Override
    public boolean isOn() {
        // A null mode also counts as on.
        return getThermostatMode() != ThermostatMode.Off;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setTemporaryHomeTemperature(double temporaryHomeTemperature) {
        this.temporaryHomeTemperature = temporaryHomeTemperature;
    }

    public void setFloorTemperature(double floorTemperature) {
        this.floorTemperature = floorTemperature;
    }

    public Device.AlarmType[] getAlarms() {
        return alarms;
    }

    public void setAlarms(Device.AlarmType[] alarms) {
        this.alarms = alarms;
    }

    public void setClock(Date date) {
        // Example: a device time of 12:00:30 read while the phone shows 12:00:00 gives an offset
        // of 30000, which getCurrentTime adds to later phone times. A null date throws
        // NullPointerException.
        this.clockOffset = date.getTime() - System.currentTimeMillis();
        this.clock.setTimeInMillis(date.getTime());
    }

    public void setTimeZoneOffset(int minutes) {
        // Example: 60 minutes gives 3600000 ms, and getTimeZoneOffset divides by 60000 to return
        // 60 again.
        timeZone.setRawOffset(minutes * 60 * 1000);
    }

    public long getCurrentTime() {
        // Before any setClock call the offset is 0, so this is simply the phone time.
        return System.currentTimeMillis() + this.clockOffset;
    }

    // Day of the week with Monday as 0.
    private int getDayIndex() {
        // Calendar numbers Sunday 1 and Monday 2, so Monday gives 0 and Sunday gives (1 - 2 + 7) %
        // 7 = 6; adding 7 keeps the value non-negative before the modulo.
        return (this.clock.get(Calendar.DAY_OF_WEEK) - 2 + 7) % 7;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    @Override
    public int getTimeZoneOffset() {
        return timeZone.getRawOffset() / 60000;
    }

    public void setConsumption7Days(long consumption7Days) {
        this.consumption7Days = consumption7Days;
    }

    public void setConsumption30Days(long consumption30Days) {
        this.consumption30Days = consumption30Days;
    }

    public void setConsumptionTotal(long consumptionTotal) {
        this.consumptionTotal = consumptionTotal;
    }

    public long getConsumption7Days() {
        return consumption7Days;
    }

    public long getConsumptionTotal() {
        return consumptionTotal;
    }

    public long getConsumption30Days() {
        return consumption30Days;
    }

    public void setRelayCount(long relayCount) {
        this.relayCount = relayCount;
    }

    public long getRelayCount() {
        return relayCount;
    }

    public void setRelayOnTime(long relayOnTime) {
        this.relayOnTime = relayOnTime;
    }

    public long getRelayOnTime() {
        return relayOnTime;
    }

    public void setForecastEnabled(boolean forecastEnabled) {
        this.forecastEnabled = forecastEnabled;
    }

    public boolean isForecastEnabled() {
        return forecastEnabled;
    }

    public void setRequestStatus(Thermostat.RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public Thermostat.RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public void setSerialNumber(Long serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Long getSerialNumber() {
        return serialNumber;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public void setSystemRuntime(long runtime) {
        systemRuntime = runtime;
    }

    public long getSystemRuntime() {
        return systemRuntime;
    }

    /**
     * OK in the schedule editor warns about periods under 2 hours apart; every thermostat does.
     */
    public boolean isScheduleGapWarningEnabled() {
        return true;
    }

    /**
     * True when the room is switched on and off instead of regulated by this thermostat.
     */
    public boolean isSwitchMode() {
        return switchMode;
    }

    public void setSwitchMode(boolean switchMode) {
        this.switchMode = switchMode;
    }

    public void setWarningTemperature(double warningTemperature) {
        this.warningTemperature = warningTemperature;
    }

    @Override
    public RoomControllerBase createRoomController() {
        return new RoomController(this);
    }

    public void setSystem(DominionHouse system) {
        this.system = system;
    }

    public DominionHouse getSystem() {
        return system;
    }

    public int getMaxPeriodsPerDay() {
        // Unknown firmware allows 5 periods; version 1.0 needs build 89 or later for 5, and an
        // earlier build or any other known version gets 2. Example: 1.0 with build 88 gives 2.
        if(firmwareVersion != null) {
            if("1.0".equals(firmwareVersion) && buildNumber >= 89) {
                return 5;
            }
            else {
                return 2;
            }
        }
        else {
            return 5;
        }
    }

    @Override
    public House getHouse() {
        // The DominionHouse given to setSystem, or null before that.
        return this.getSystem();
    }

    public int getWifiStrength() {
        return wifiStrength;
    }

    public void setWifiStrength(int wifiStrength) {
        this.wifiStrength = wifiStrength;
    }

    private void rebuildSchedules() {
        // When one half is missing the other becomes the whole schedule; with neither set,
        // setSchedule gets null.
        if(baseSchedule == null) {
            setSchedule(overrideSchedule);
        } else if(overrideSchedule == null) {
            setSchedule(baseSchedule);
        } else {
            // Both halves must hold 7 day lists. Each merged day lists the base periods followed
            // by the override periods, without sorting or merging by time; the capacity of 5 is
            // only an initial size.
            List<List<ModeSchedule>> merged = new ArrayList(7);
            for(int i = 0; i < 7; ++i) {
                List<ModeSchedule> ovDaySchedule = overrideSchedule.get(i);
                List<ModeSchedule> baseDaySchedule = baseSchedule.get(i);
                List<ModeSchedule> scheduleList = new ArrayList(5);
                scheduleList.addAll(baseDaySchedule);
                scheduleList.addAll(ovDaySchedule);
                merged.add(scheduleList);
            }

            setSchedule(merged);
        }
    }

    public void setBaseSchedule(List<List<ModeSchedule>> schedule) {
        // unmodifiableList throws NullPointerException on null, so once set, neither half can go
        // back to null; the inner day lists are not wrapped.
        baseSchedule = Collections.unmodifiableList(schedule);
        rebuildSchedules();
    }

    public void setOverrideSchedule(List<List<ModeSchedule>> schedule) {
        overrideSchedule = Collections.unmodifiableList(schedule);
        rebuildSchedules();
    }
}
