/*
 * Seven house states; ScheduleCircleView draws its schedule arcs red only for AT_HOME, AWAY and
 * ASLEEP.
 */
package com.obronex.shared.view.mainscreencircle;

/**
 * What the main screen's circle shows the house doing.
 */
public enum CircleState {
    AT_HOME, AWAY, VACATION, PAUSE, ASLEEP, MANUAL, UNKNOWN
}
