/*
 * Lists the reported thermostat states; a Device starts in Configuring and counts as ready once it
 * leaves it.
 */
package com.obronex.cumulus.core;

/**
 * The state a thermostat reports, in the order of its control info code (0 Configuring .. 8
 * AtHomeOverride).
 */
public enum ThermostatMode {
    Configuring,
    Manual,
    AtHome,
    Away,
    Vacation,
    Fatal,
    Pause,
    Off,
    AtHomeOverride
}
