/*
 * Besides onSetupTarget for a tapped row, the host also receives the chosen Wi-Fi network name
 * through onSsidChanged.
 */
package com.obronex.cumulus.app.firstuse.setup;

/**
 * A host that opens the step of an overview row that was tapped.
 */
public interface SetupStepListener {

    enum SetupTarget {
        WIFI, HOUSE_NAME, ROOM_NAME
    }

    void onSetupTarget(SetupTarget target);

    void onSsidChanged(String ssid);
}
