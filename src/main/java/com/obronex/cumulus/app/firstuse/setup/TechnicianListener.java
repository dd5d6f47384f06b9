/*
 * Callbacks a setup step raises toward its host: step actions, house creation or choice, Wi-Fi
 * name and password, room and name edits, and finishing.
 */
package com.obronex.cumulus.app.firstuse.setup;

public interface TechnicianListener extends CreateGroupListener
{
    public enum SetupAction {
        ADD_HOUSE,
        MANUAL_WIFI
    }

    void onSetupAction(SetupAction action);

    int createHouse(String name);

    void setHouseId(Integer houseId);

    void onPasswordChanged(String password);

    void onSsidBytes(byte[] ssid);

    void onFinish();

    void onNameChanged(String name);

    void onRoomNameChanged(String roomName);
}
