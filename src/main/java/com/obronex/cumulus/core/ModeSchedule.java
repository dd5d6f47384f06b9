/*
 * Holds one period of a day schedule: a thermostat mode from minute start, inclusive, to minute
 * end, exclusive, with equality over all three fields and ordering by start alone.
 */
package com.obronex.cumulus.core;

public class ModeSchedule implements Comparable {
    private final ThermostatMode mode;
    private final int start;
    private final int end;

    @Override
    public int compareTo(Object object) {
        // Any other type throws ClassCastException. Because only start is compared, two periods
        // with the same start compare as 0 even when equals is false.
        return this.compareStart((ModeSchedule)object);
    }

    public ModeSchedule(ThermostatMode mode, int start, int end) {
        this.mode = mode;
        // A start equal to end is allowed and gives an empty period that containsMinute never
        // matches.
        if(end < start) {
            throw new IllegalArgumentException("end must be after start");
        } else {
            this.start = start;
            this.end = end;
        }
    }

    public ThermostatMode getMode() {
        return this.mode;
    }

    public int getStart() {
        return this.start;
    }

    public int getEnd() {
        return this.end;
    }

    @Override
    public String toString() {
        return "ModeSchedule{mode=" + this.mode + ", start=" + this.start + ", end=" + this.end + '}';
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            ModeSchedule that = (ModeSchedule)o;
            if(this.end != that.end) {
                return false;
            } else if(this.start != that.start) {
                return false;
            } else {
                return this.mode == that.mode;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = this.mode != null?this.mode.hashCode():0;
        result = 31 * result + this.start;
        result = 31 * result + this.end;
        return result;
    }

    public int compareStart(ModeSchedule otherMode) {
        // Example: starts of 480 and 1020 give -540, so the first sorts earlier.
        return this.start - otherMode.start;
    }

    public boolean containsMinute(int timeInMin) {
        // The end is exclusive: a period from 480 to 600 contains 599 but not 600, so back-to-back
        // periods never both match one minute.
        return timeInMin >= this.start && timeInMin < this.end;
    }
}
