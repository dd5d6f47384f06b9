/*
 * Lists the setpoint kinds a room keeps and maps a reported thermostat state to the setpoint that
 * state runs on.
 */
package com.obronex.cumulus.core;

/**
 * The setpoints a room holds, one per mode or limit.
 */
public enum Mode {
    AT_HOME,
    TEMPORARY_AT_HOME,
    AWAY,
    VACATION,
    MANUAL,
    PAUSE,
    TEMPERATURE_WARNING,
    MIN_FLOOR,
    MAX_FLOOR;

    /**
     * The setpoint in use in a thermostat state, or null when the state has none.
     */
    public static Mode fromThermostatMode(ThermostatMode mode) {
        if (mode == null) {
            return null;
        }
        // Configuring, Fatal and Off have no setpoint and fall to default. TEMPERATURE_WARNING,
        // MIN_FLOOR and MAX_FLOOR are never returned.
        switch (mode) {
            case AtHome:
                return AT_HOME;
            case AtHomeOverride:
                return TEMPORARY_AT_HOME;
            case Away:
                return AWAY;
            case Vacation:
                return VACATION;
            case Manual:
                return MANUAL;
            case Pause:
                return PAUSE;
            default:
                return null;
        }
    }
}
