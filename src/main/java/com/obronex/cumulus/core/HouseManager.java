/*
 * Holds the one selected house, picked from the houses the account store returns, and saves its id
 * in shared preferences so the constructor can restore it. House changes (add, set up, rename,
 * notification mask, remove) are written to the store, and rename and mask are also copied onto
 * the held selection when it is the same house. Reconnecting drops every peer from ConnectManager,
 * reselects from the store, registers the selected house's devices and refreshes StatusModel, so
 * the connected devices follow the selection.
 */
package com.obronex.cumulus.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.core.account.AccountStore;
import com.obronex.cumulus.mdg.ConnectManager;

import java.util.Set;

public class HouseManager {
    final String tag = "HouseManager";
    private House selectedHouse = null;
    private final SharedPreferences preferences;
    private static HouseManager instance;

    private HouseManager() {
        final Context appContext = CumulusApplication.getAppContext();
        preferences = appContext.getSharedPreferences("preferences", 0);
        // Mode 0 is Context.MODE_PRIVATE. With no stored id, -1 is passed, so selectHouse keeps
        // the first house the store yields unless one has that id; with an empty store the
        // selection stays null.
        selectHouse(preferences.getInt("selectedHouse", -1));
    }

    public static HouseManager getInstance() {
        // Built on the first call and reused after that; the constructor reads preferences and the
        // store, so the application context must already be available.
        if(instance == null) {
            instance = new HouseManager();
        }

        return instance;
    }

    public void selectHouse(final int id) {
        House newHouse = null;

        // The first house yielded becomes the fallback, and a later house with a matching id
        // replaces it and ends the loop. If the first house has the id it stays chosen, since it
        // is already newHouse. Example: houses 4, 7, 9 in that order with id 7 select 7; id 12
        // selects 4.
        for(final House house : getHouses()) {
            if(newHouse == null) {
                newHouse = house;
            } else if(house.getHouseId() == id) {
                newHouse = house;
                break;
            }
        }

        if(newHouse != null) {
            selectedHouse = newHouse;
            saveSelection();
            Log.d("HouseManager", "Selected house was set to house " + selectedHouse.getHouseId() + ": " + selectedHouse.getName());
        } else {
            Log.d("HouseManager", "No houses available, clear selection");
            // saveSelection is not called here, so the stored id is left as it was.
            selectedHouse = null;
        }

    }

    public void reconnectSelectedHouse() {
        final ConnectManager deviceManager = ConnectManager.getInstance();
        // Every peer is removed before reselecting, so the devices registered afterwards are those
        // added by the new selection's registerDevices, and none are added when no house is left.
        deviceManager.removeAllPeers();
        reselectHouse();
        if(selectedHouse != null) {
            selectedHouse.registerDevices(deviceManager);
            StatusModel.getInstance().refresh();
        }
    }

    private void reselectHouse() {
        // Reselecting with the current id reloads that house from the store's set; when the id is
        // gone, or nothing was selected (-1), the first house is taken instead.
        selectHouse(selectedHouse != null?selectedHouse.getHouseId():-1);
    }

    private void saveSelection() {
        final SharedPreferences.Editor editor = preferences.edit();
        // clear() removes every other key in this preferences file before the id is written, so
        // after apply the file holds only selectedHouse; apply writes asynchronously.
        editor.clear();
        editor.putInt("selectedHouse", selectedHouse.getHouseId());
        editor.apply();
    }

    public House getSelectedHouse() {
        return selectedHouse;
    }

    public Set<House> getHouses() {
        return AccountManager.getStore().getHouses();
    }

    public Set<House> getAllHouses() {
        return AccountManager.getStore().getHouses();
    }

    public int findHouseId(final String name) {
        return AccountManager.getStore().findHouseId(name);
    }

    public void addHouse(final String no, final String uid, final int boardId, final String name) {
        final AccountStore accountManager = AccountManager.getStore();
        // The entry is created under the key no before its uid, board id and name are set on it,
        // each looked up by the same key.
        accountManager.addHouse(no);
        accountManager.setUid(no, uid);
        accountManager.setBoardId(no, boardId);
        accountManager.setName(no, name, 1);
    }

    /**
     * @return the new house's id
     */
    public Integer addHouse(final String name) {
        return AccountManager.getStore().createHouse(name, true);
    }

    /**
     * Registers a set-up thermostat in the house, after its other rooms.
     */
    public void setupHouse(final String peerId, final String roomName, final Integer houseId, final String zoneName) {
        final AccountStore store = AccountManager.getStore();
        // The thermostat gets its id from the store's lookup by peer, its zone and a position from
        // nextPosition before addThermostat; it is then assigned to houseId by its peer id.
        final Thermostat thermostat = new Thermostat(store.getThermostatId(peerId), peerId, roomName);
        thermostat.setZone(zoneName);
        thermostat.setPosition(store.nextPosition(houseId));
        store.addThermostat(thermostat);
        store.assignThermostat(peerId, houseId);
    }

    /**
     * Decides which rooms may give the house its time: those whose thermostat is connected.
     */
    public interface RoomFilter {
        boolean accepts(Thermostat room);
    }

    /**
     * Shared by every caller of getRoomFilter; it asks ConnectManager on each call, so the answer
     * follows the current connection state.
     */
    private final RoomFilter roomFilter = new RoomFilter() {
        @Override
        public boolean accepts(Thermostat room) {
            return ConnectManager.getInstance().isConnected(room.getIdentifier());
        }
    };

    public RoomFilter getRoomFilter() {
        return roomFilter;
    }

    public void renameHouse(final int id, final String name) {
        AccountManager.getStore().renameHouse(id, name);
        // Updating the held selection as well lets getSelectedHouse show the new value without a
        // reselect.
        if(selectedHouse != null && selectedHouse.getHouseId() == id) {
            selectedHouse.setName(name);
        }

    }

    public void setNotificationMask(final int id, final int mask) {
        Log.d("HouseManager", "Setting notification mask: id=" + id + ", mask=" + mask);
        AccountManager.getStore().setNotificationMask(id, mask);
        if(selectedHouse != null && selectedHouse.getHouseId() == id) {
            selectedHouse.setNotificationMask(mask);
        }

    }

    public void removeHouse(final int id) {
        // The store entry goes first, so reselecting cannot find the removed id and falls back to
        // the first remaining house, whose rooms are then connected.
        AccountManager.getStore().removeHouse(id);
        // Removing any other house leaves the selection and the connected peers unchanged.
        if(selectedHouse != null && selectedHouse.getHouseId() == id) {
            reconnectSelectedHouse();
        }

    }
}
