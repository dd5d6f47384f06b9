/*
 * Gives the start and end of a time window as two dates.
 */
package com.obronex.cumulus.core;

import java.util.Date;

public interface OverrideWindow {
    Date getStartTime();

    Date getEndTime();
}
