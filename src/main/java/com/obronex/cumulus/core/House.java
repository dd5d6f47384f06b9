/*
 * Declares a house's contract: its id, name, enabled flag and int notification mask, and its rooms
 * held as Device objects, with lookup by id, update, removal and checks for monitoring and
 * removability. It also covers a ThermostatMode per int slot, the active time intervals, the
 * current time and zone, device registration with a ConnectManager, and creation of a schedule
 * controller.
 */
package com.obronex.cumulus.core;

import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.util.ScheduleControllerBase;
import com.obronex.shared.time.TimeInterval;

import java.util.List;
import java.util.TimeZone;

/**
 * Implemented by DominionHouse. LivingZoneSync checks only DominionHouse instances and skips any other
 * implementation of this interface.
 */
public interface House {
    int getHouseId();
    void registerDevices(final ConnectManager manager);
    void removeRoom(final Device room);
    ThermostatMode getStateAt(final int slot);
    int getNotificationMask();
    void setNotificationMask(int notificationMask);
    Device getRoomById(int id);
    boolean isMonitored(Device room);
    String getName();
    void setName(String name);
    void updateRoom(final Device room);
    boolean isRemovable(final Device room);
    List<Device> getRoomList();
    List<TimeInterval> getActiveSlots();
    long getTimeMillis();
    TimeZone getTimeZone();
    boolean isEnabled();
    ScheduleControllerBase createScheduleController();
}
