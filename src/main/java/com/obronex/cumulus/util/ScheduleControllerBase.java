/*
 * Supplies default house-wide schedule methods that only call a private checkSupported: they throw
 * UnsupportedOperationException in debug builds and do nothing otherwise. ScheduleController
 * overrides each of them.
 */
package com.obronex.cumulus.util;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.ModeSchedule;

import java.util.Date;
import java.util.List;

public abstract class ScheduleControllerBase {
    /**
     * Private, unlike RoomControllerBase's, so subclasses can't call it and can reach this
     * behavior only through the defaults below.
     */
    private void checkSupported() {
        if (CumulusApplication.isDebugBuild()) {
            throw new UnsupportedOperationException("Not supported in this configuration.");
        }
    }

    public void setWeeklySchedule(boolean value) {
        checkSupported();
    }

    public void setFrostProtection(boolean value) {
        checkSupported();
    }

    public void setTimeSlots(List<ModeSchedule> newTimeSlots, List<Integer> days) {
        checkSupported();
    }

    public void setSchedule(List<List<ModeSchedule>> newWeeklyPrograms) {
        checkSupported();
    }

    public void setAwayPeriod(boolean isPlanned, Date from, Date until) {
        checkSupported();
    }

    public void setTemporaryHome(boolean value) {
        checkSupported();
    }
}
