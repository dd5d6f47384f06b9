/*
 * Application-wide singleton that derives the heating mode, notifications and living-zone flags
 * from the rooms of HouseManager's selected house and tells registered listeners about changes.
 * getHouseMode, allRoomsOff and isAutoActive walk the room list on every call. mode and the
 * notification list are stored and change only when updateMode or the posted refresh task runs.
 * Work is posted to a main-looper Handler, so listeners are called on the main thread in posting
 * order.
 */
package com.obronex.cumulus.core;

import android.os.Handler;
import android.os.Looper;

import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatusModel {
    /**
     * Bound to the main looper in the constructor, so refreshTask and listener calls run on the
     * main thread whichever thread posts them.
     */
    private Handler handler;
    private HouseManager roomSource;
    private List<NotificationItem> notifications;
    private List<StatusListener> listeners;
    private static StatusModel instance;
    /**
     * Starts as UNKNOWN and changes only in updateMode; isAtHome reads it, so it stays stale until
     * updateMode is called again.
     */
    private HeatingMode mode;
    private boolean scheduleDiffers, vacationDiffers, stateDiffers;
    private int notificationCount;

    public static boolean isManualMode(Device room) {
        return room.getThermostatMode() == ThermostatMode.Manual;
    }

    private StatusModel() {
        roomSource = HouseManager.getInstance();
        notifications = new ArrayList<>();
        listeners = new ArrayList<>();
        handler = new Handler(Looper.getMainLooper());
        mode = HeatingMode.UNKNOWN;

    }

    /**
     * An empty room list gives false; rooms that are off are skipped, so a non-empty house with
     * every room off gives true.
     */
    public boolean isAllManual() {
        List<Device> roomList = roomSource.getSelectedHouse().getRoomList();
        boolean allManual = !roomList.isEmpty();
        for (Device room : roomList) {
            if (room.isOn() && !isManualMode(room)) {
                allManual = false;
                break;
            }
        }
        return allManual;
    }

    /**
     * Created on first call and then reused; the constructor takes HouseManager.getInstance at
     * that moment.
     */
    public static StatusModel getInstance() {
        if (instance == null) {
            instance = new StatusModel();
        }
        return instance;
    }

    public boolean isAvailable() {
        return true;
    }

    public int getNotificationCount() {
        return notificationCount;
    }

    private void updateNotificationCount() {
        this.notificationCount = getNotifications().size();
    }

    public HeatingMode getMode() {
        return mode;
    }

    public void clearNotifications() {
        notifications = new ArrayList<>();
        this.notificationCount = 0;
    }

    /**
     * Returns a copy, so callers cannot change the stored list, and an empty list if the field is
     * null.
     */
    public List<NotificationItem> getNotifications() {
        return notifications == null ? Collections.<NotificationItem>emptyList() : new ArrayList<NotificationItem>(notifications);
    }

    /**
     * Away maps to AUTO like AtHome; Configuring, Fatal and Off map to UNKNOWN; any ThermostatMode
     * not listed leaves mode unchanged.
     */
    public void updateMode() {
        switch (getHouseMode()) {
            case AtHome:
                mode = HeatingMode.AUTO;
                break;
            case AtHomeOverride:
                mode = HeatingMode.AT_HOME_OVERRIDE;
                break;
            case Configuring:
                mode = HeatingMode.UNKNOWN;
                break;
            case Fatal:
                mode = HeatingMode.UNKNOWN;
                break;
            case Off:
                mode = HeatingMode.UNKNOWN;
                break;
            case Manual:
                mode = HeatingMode.MANUAL;
                break;
            case Away:
                mode = HeatingMode.AUTO;
                break;
            case Vacation:
                mode = HeatingMode.VACATION;
                break;
            case Pause:
                mode = HeatingMode.PAUSE;
                break;
        }

    }

    public Device getRoom(int roomId) {
        return roomSource.getSelectedHouse().getRoomById(roomId);
    }

    public void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StatusListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final StatusListener.UpdateType type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listeners.size(); i++) {
                    StatusListener statusListener = listeners.get(i);
                    statusListener.onStatusChanged(type);
                }
            }
        });
    }

    public ThermostatMode getRoomStatus(int slot) {
        return roomSource.getSelectedHouse().getStateAt(slot);
    }


    public void refresh() {
        // Removing the pending task first means repeated refresh calls before the main thread runs
        // leave a single rebuild queued. refreshTask is queued ahead of the four updates below,
        // but the Notifications update it posts lands after them.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        notifyListeners(StatusListener.UpdateType.OverrideModes);
        notifyListeners(StatusListener.UpdateType.SystemInfo);
        notifyListeners(StatusListener.UpdateType.SystemSchedule);
        notifyListeners(StatusListener.UpdateType.Rooms);
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            // Rebuilds the list from scratch: a removable Thermostat adds one item per alarm, any
            // other Thermostat adds one room item only while ConnectManager reports its identifier
            // as paired, and non-Thermostat rooms add nothing.
            notifications.clear();
            for (Device room : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
                if (room instanceof Thermostat) {
                    Thermostat thermostat = (Thermostat) room;
                    if (HouseManager.getInstance().getSelectedHouse().isRemovable(room)) {
                        if (thermostat.getAlarms() != null) {
                            for (Device.AlarmType alarmType : thermostat.getAlarms()) {
                                notifications.add(new NotificationItem(room, alarmType));
                            }
                        }
                    } else {
                        if (ConnectManager.getInstance().isPeerPaired(thermostat.getIdentifier())) {
                            notifications.add(new NotificationItem(room));
                        }
                    }
                }
            }
            updateNotificationCount();
            notifyListeners(StatusListener.UpdateType.Notifications);
        }
    };

    public boolean isAtHome(int slot) {
        // AT_HOME_OVERRIDE answers true for every slot without reading the slot state.
        if (getMode() == HeatingMode.AT_HOME_OVERRIDE) {
            return true;
        }
        ThermostatMode status = getRoomStatus(slot);

        return status == ThermostatMode.AtHome;
    }

    public ThermostatMode getHouseMode() {
        // Only removable devices whose on state matches whether any room is on are considered.
        // Example: a removable room on in Away and another off in Manual give a flag of true, so
        // the off room is skipped and Away is returned. With every room off, the first removable
        // device in one of the six listed modes wins; otherwise the result is Off.
        boolean atLeastOneRemovableOn = !allRoomsOff();
        for (Device device : roomSource.getSelectedHouse().getRoomList()) {
            if (HouseManager.getInstance().getSelectedHouse().isRemovable(device) && device.isOn() == atLeastOneRemovableOn) {
                ThermostatMode mode = device.getThermostatMode();
                switch (mode) {
                    case AtHome:
                    case AtHomeOverride:
                    case Away:
                    case Pause:
                    case Vacation:
                    case Manual:
                        return mode;
                }
            }
        }
        return ThermostatMode.Off;
    }

    public boolean allRoomsOff() {
        for (Device room : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
            if (room.isOn()) {
                return false;
            }
        }
        return true;
    }

    public boolean hasVacationWindow() {
        return findVacationWindow() != null;
    }

    public String getVacationTemperatureText() {
        for (Device device : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
            if (device instanceof Thermostat) {
                Thermostat thermostat = (Thermostat) device;
                if (HouseManager.getInstance().getSelectedHouse().isRemovable(device) && device.isOn()) {
                    double vacationTemperature = thermostat.getVacationTemperature();
                    // A zero or negative value moves on to the next qualifying thermostat; the
                    // default-locale format keeps at most one fraction digit, so 21.0 becomes "21
                    // ºC".
                    if (vacationTemperature > 0) {
                        NumberFormat instance = DecimalFormat.getNumberInstance();
                        instance.setMaximumFractionDigits(1);
                        return instance.format(vacationTemperature) + " ºC";
                    }
                }
            }
        }
        return "? ºC";
    }

    /**
     * Unlike the temperature lookup, this ignores removability and on state; the first Thermostat
     * with an active schedule and both times set is returned as the window, otherwise null.
     */
    public OverrideWindow findVacationWindow() {
        for (Device device : HouseManager.getInstance().getSelectedHouse().getRoomList()) {

            if (device instanceof Thermostat) {
                Thermostat thermostat = (Thermostat) device;
                if (thermostat.isScheduleActive() && thermostat.getStartTime() != null && thermostat.getEndTime() != null) {
                    return thermostat;
                }
            }

        }
        return null;
    }

    public void setLivingZoneDifferences(boolean schedule, boolean vacation, boolean state) {
        // refresh runs only when at least one flag changes, so repeating the same three values
        // posts nothing.
        boolean changed = !(scheduleDiffers == schedule && vacationDiffers == vacation && stateDiffers == state);

        scheduleDiffers = schedule;
        vacationDiffers = vacation;
        stateDiffers = state;

        if (changed) refresh();
    }

    public boolean hasLivingZoneDifference() {
        return scheduleDiffers || vacationDiffers || stateDiffers;
    }

    public boolean isScheduleDifferent() {
        return scheduleDiffers;
    }

    public boolean isVacationDifferent() {
        return vacationDiffers;
    }

    public boolean isStateDifferent() {
        return stateDiffers;
    }

    public boolean isAutoActive() {
        // Without a control connection the result is false. Otherwise it is true when some
        // removable device's on state matches whether any room is on, so with every room off any
        // removable device suffices.
        if (!MdgProxy.isControlConnected())
            return false;
        boolean mode = !allRoomsOff();
        for (Device device : HouseManager.getInstance().getSelectedHouse().getRoomList()) {
            if (device.isOn() == mode && HouseManager.getInstance().getSelectedHouse().isRemovable(device)) {
                return true;
            }
        }
        return false;
    }

    public interface StatusListener {
        enum UpdateType {
            Notifications, OverrideModes, Rooms, SystemInfo, NO_CONNECTION, SystemSchedule
        }

        void onStatusChanged(UpdateType type);
    }
}
