/*
 * Heating states; StatusModel.updateMode sets its mode from house thermostat modes.
 */
package com.obronex.cumulus.core;

public enum HeatingMode {
    AUTO,
    AT_HOME_OVERRIDE,
    AWAY_OVERRIDE,
    VACATION,
    PAUSE,
    BOOST,
    MANUAL,
    UNKNOWN
}
