/*
 * Supplies default room-setting methods that only call checkSupported: debug builds throw
 * UnsupportedOperationException, and other builds ignore the call. Subclasses override the
 * settings their hardware handles and must implement requestWifiUpdate. Because checkSupported is
 * package-private, a subclass can also route individual cases, such as living-zone rooms, to the
 * same behavior.
 */
package com.obronex.cumulus.util;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.Mode;
import com.obronex.cumulus.core.ModeSchedule;

import java.util.List;

public abstract class RoomControllerBase {

    /**
     * Makes unhandled calls fail loudly in debug builds and return quietly in release builds, so
     * callers can't rely on an exception to learn that a setting was not applied.
     */
    void checkSupported() {
        if (CumulusApplication.isDebugBuild()) {
            throw new UnsupportedOperationException("Not supported in this configuration.");
        }
    }

    public void setRoomName(String newname) {
        checkSupported();
    }

    public void setZoneName(String newzonename) {
        checkSupported();
    }

    public void setSetpoint(Mode mode, double temperature) {
        checkSupported();
    }

    public void setForecastEnabled(boolean enabled) {
        checkSupported();
    }

    public void setWindowOpen(boolean open) {
        checkSupported();
    }

    public void setSafetyLock(boolean locked) {
        checkSupported();
    }

    public void setFloorComfortEnabled(boolean enable) {
        checkSupported();
    }

    public void setWeeklyScheduleMode(boolean value) {
        checkSupported();
    }

    public void setFrostProtectionMode(boolean value) {
        checkSupported();
    }

    public void setOffState(boolean value) {
        checkSupported();
    }

    public void setTimeSlots(List<ModeSchedule> newTimeSlots, List<Integer> days) {
        checkSupported();
    }

    public void setTemporaryHomeMode(boolean value) {
        checkSupported();
    }

    public void setSwitchMode(boolean value) {
        checkSupported();
    }

    /**
     * The only method with no default behavior.
     */
    public abstract void requestWifiUpdate();
}
