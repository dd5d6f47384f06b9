/*
 * Process-wide entry point to the account: it wraps one AccountStore and switches to demo data
 * whenever MdgProxy reports the demo as active.
 */
package com.obronex.cumulus.core.account;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.DominionClient;
import com.obronex.cumulus.mdg.MdgProxy;

import java.util.List;

/**
 * The phone's account: the houses it controls and their thermostats. The demo's rooms come from
 * the demo backend.
 */
public class AccountManager {

    private static AccountManager instance;

    private final AccountStore store;

    private AccountManager() {
        store = new AccountStore(CumulusApplication.getAppContext());
    }

    /**
     * The instance is created lazily on the first call and under the class lock, so concurrent
     * first calls still build only one store.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public static AccountStore getStore() {
        return getInstance().store;
    }

    /**
     * The peer ids of every thermostat in a house.
     */
    public List<String> getPeerIds() {
        return store.getPeerIds();
    }

    public List<Thermostat> loadRooms(int houseId) {
        // In demo mode the rooms come from DominionClient and houseId is ignored.
        return MdgProxy.isDemoActive() ? DominionClient.getInstance().copyRooms() : store.loadRooms(houseId);
    }

    /**
     * Registered once a thermostat has been set up in a house, or while the demo runs.
     */
    public boolean isRegistered() {
        // This counts only thermostats already assigned to a house, because the store's peer-id
        // query skips rows that have none.
        return MdgProxy.isDemoActive() || !store.getPeerIds().isEmpty();
    }

    public int getCount() {
        // In demo mode this is always 1, for the single demo house.
        return store.getHouses().size();
    }

    /**
     * The demo's rooms are not the account's: their ids would name other rows.
     */
    public void updateRoom(Device room) {
        if (!MdgProxy.isDemoActive()) {
            store.updateRoom(room);
        }
    }

    public void removeRoom(String peerId) {
        // Unlike updateRoom, this is not guarded by the demo check. An unknown peer id deletes
        // nothing.
        store.removeRoom(peerId);
    }
}
