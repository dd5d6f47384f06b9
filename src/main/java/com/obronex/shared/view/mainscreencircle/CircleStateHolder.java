/*
 * Carries the circle's values as one unit for ScheduleCircleView.setNextState, which reads all
 * four and redraws; the setters check nothing, so keeping quarterHour in range is up to the
 * caller.
 */
package com.obronex.shared.view.mainscreencircle;

import com.obronex.shared.time.TimeInterval;

import java.util.Collections;
import java.util.List;

/**
 * The state the circle is to show: the house's state, the current quarter hour of the day
 * (0..95), today's at-home intervals and whether every room is off. UNKNOWN until first set.
 */
public class CircleStateHolder {

    private CircleState activeState = CircleState.UNKNOWN;
    private int quarterHour;
    private boolean allRoomsOff;
    /**
     * The default is empty rather than null, so a view drawing before setIntervals loops over
     * nothing; the given list itself is kept, and the view holds that same list.
     */
    private List<TimeInterval> intervals = Collections.emptyList();

    public CircleState getActiveState() {
        return activeState;
    }

    public void setActiveState(CircleState activeState) {
        this.activeState = activeState;
    }

    public int getQuarterHour() {
        return quarterHour;
    }

    public void setQuarterHour(int quarterHour) {
        this.quarterHour = quarterHour;
    }

    public boolean isAllRoomsOff() {
        return allRoomsOff;
    }

    public void setAllRoomsOff(boolean allRoomsOff) {
        this.allRoomsOff = allRoomsOff;
    }

    public List<TimeInterval> getIntervals() {
        return intervals;
    }

    public void setIntervals(List<TimeInterval> intervals) {
        this.intervals = intervals;
    }
}
