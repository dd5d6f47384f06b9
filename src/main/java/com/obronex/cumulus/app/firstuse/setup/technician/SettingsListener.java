/*
 * Adds one callback to BaseSetupListener: onSettingSelected, whose SettingType names which of the
 * six installation settings, from control mode to timer, was tapped.
 */
package com.obronex.cumulus.app.firstuse.setup.technician;

import com.obronex.cumulus.app.firstuse.setup.BaseSetupListener;

/**
 * A host of the settings overview: it takes the changed settings and opens the list of the row
 * that was tapped.
 */
public interface SettingsListener extends BaseSetupListener {

    enum SettingType {
        CONTROL_MODE, SENSOR, FLOOR, ROOM, OUTPUT, TIMER
    }

    void onSettingSelected(SettingType type);
}
