/*
 * Stores houses and thermostats in two SQLite tables and keeps one DominionHouse object per house
 * id in memory, so getHouses returns the same objects on every call, with whatever rooms
 * registerDevices gave them. A house is either added by number and then filled through setUid,
 * setBoardId and setName, which all find it by number, or created by name in one step. A
 * thermostat row is created by getThermostatId from its peer id, filled by addThermostat or
 * updateRoom by row id, and linked to a house by assignThermostat. Only linked rows show up in
 * loadRooms and getPeerIds.
 */
package com.obronex.cumulus.core.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.MdgProxy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The account's houses and their thermostats, kept in a database on the phone. In demo mode the
 * account is one demo house.
 */
public class AccountStore extends SQLiteOpenHelper {

    /**
     * One DominionHouse object a house, so that a house keeps its rooms whichever call selects it.
     */
    private final Map<Integer, DominionHouse> houses = new HashMap<>();

    AccountStore(Context context) {
        super(context, "account.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The mode column holds the house's notification mask and starts at 1. enabled also starts
        // at 1 unless createHouse sets it.
        db.execSQL("CREATE TABLE house (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, uid TEXT, board_id INTEGER,"
                + " name TEXT, mode INTEGER NOT NULL DEFAULT 1, enabled INTEGER NOT NULL DEFAULT 1)");
        // peer_id is unique, so getThermostatId looks it up before inserting. house_id stays null
        // until assignThermostat runs.
        db.execSQL("CREATE TABLE thermostat (id INTEGER PRIMARY KEY AUTOINCREMENT, peer_id TEXT NOT NULL UNIQUE,"
                + " name TEXT, zone TEXT, position INTEGER NOT NULL DEFAULT 0, house_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * In the order they were added.
     */
    public Set<House> getHouses() {
        if (MdgProxy.isDemoActive()) {
            // Each call creates a new demo house with id 0 that is never cached, so it keeps no
            // rooms between calls.
            return Collections.<House>singleton(new DominionHouse(0, "Demo", 0, false));
        }
        Set<House> result = new LinkedHashSet<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT id, name, mode, enabled FROM house ORDER BY id", null);
        while (cursor.moveToNext()) {
            // The cached object for this id is reused. Name and mask are refreshed from the row on
            // each call, but enabled is read only when the object is first built.
            DominionHouse house = houses.get(cursor.getInt(0));
            if (house == null) {
                house = new DominionHouse(cursor.getInt(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3) == 1);
                houses.put(house.getHouseId(), house);
            }
            house.setName(cursor.getString(1));
            house.setNotificationMask(cursor.getInt(2));
            result.add(house);
        }
        cursor.close();
        return result;
    }

    /**
     * The id of the house with this name, or -1.
     */
    public int findHouseId(String name) {
        // When several houses share one name, SQLite decides which id comes back, because the
        // query has no ORDER BY.
        return queryInt("SELECT id FROM house WHERE name = ?", name);
    }

    public void addHouse(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // The new row id is not returned, and later calls find the row by this number.
        getWritableDatabase().insert("house", null, values);
    }

    public void setUid(String number, String uid) {
        updateHouse("number", number, "uid", uid);
    }

    public void setBoardId(String number, int boardId) {
        updateHouse("number", number, "board_id", boardId);
    }

    public void setName(String number, String name, int mode) {
        updateHouse("number", number, "name", name);
        // These are two separate updates. updateHouse writes text, and the INTEGER column's
        // affinity stores mode as a number again.
        updateHouse("number", number, "mode", mode);
    }

    /**
     * @param enabled whether the house's users may be edited from this phone
     * @return the new house's id
     */
    public int createHouse(String name, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("enabled", enabled ? 1 : 0);
        // insert gives -1 when the row cannot be added.
        return (int) getWritableDatabase().insert("house", null, values);
    }

    public void renameHouse(int id, String name) {
        updateHouse("id", id, "name", name);
    }

    public void setNotificationMask(int id, int mask) {
        updateHouse("id", id, "mode", mask);
    }

    /**
     * Removes the house and its thermostats.
     */
    public void removeHouse(int id) {
        String[] args = {String.valueOf(id)};
        getWritableDatabase().delete("thermostat", "house_id = ?", args);
        getWritableDatabase().delete("house", "id = ?", args);
        // Dropping the cached object keeps getHouses from returning it after the row is gone.
        houses.remove(id);
    }

    /**
     * The id of the thermostat with this peer id; a thermostat not known yet is added first.
     */
    public int getThermostatId(String peerId) {
        // A peer seen for the first time gets a row with only peer_id set. Its name, zone and
        // position stay null or default until addThermostat writes them.
        int id = queryInt("SELECT id FROM thermostat WHERE peer_id = ?", peerId);
        if (id == -1) {
            ContentValues values = new ContentValues();
            values.put("peer_id", peerId);
            id = (int) getWritableDatabase().insert("thermostat", null, values);
        }
        return id;
    }

    /**
     * Stores the thermostat's name, zone and position in the row that getThermostatId gave its id.
     */
    public void addThermostat(Thermostat thermostat) {
        // Call getThermostatId first: updateRoom matches by row id, so if there is no row nothing
        // is written.
        updateRoom(thermostat);
    }

    /**
     * The position after the last of the house's rooms.
     */
    public int nextPosition(int houseId) {
        // With no rooms, MAX is null and COALESCE yields 0. Positions 0, 1 and 4 give 5.
        return queryInt("SELECT COALESCE(MAX(position) + 1, 0) FROM thermostat WHERE house_id = ?", String.valueOf(houseId));
    }

    public void assignThermostat(String peerId, int houseId) {
        ContentValues values = new ContentValues();
        values.put("house_id", houseId);
        // This also moves a thermostat that already belongs to another house.
        getWritableDatabase().update("thermostat", values, "peer_id = ?", new String[]{peerId});
    }

    public void updateRoom(Device room) {
        ContentValues values = new ContentValues();
        values.put("name", room.getName());
        values.put("zone", room.getZone());
        values.put("position", room.getPosition());
        getWritableDatabase().update("thermostat", values, "id = ?", new String[]{String.valueOf(room.getId())});
    }

    public void removeRoom(String peerId) {
        getWritableDatabase().delete("thermostat", "peer_id = ?", new String[]{peerId});
    }

    /**
     * Rows are ordered by position and then by id, so rooms with equal positions keep the order in
     * which they were added.
     */
    List<Thermostat> loadRooms(int houseId) {
        List<Thermostat> rooms = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, peer_id, name, zone, position FROM thermostat WHERE house_id = ? ORDER BY position, id",
                new String[]{String.valueOf(houseId)});
        while (cursor.moveToNext()) {
            Thermostat thermostat = new Thermostat(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
            thermostat.setZone(cursor.getString(3));
            thermostat.setPosition(cursor.getInt(4));
            rooms.add(thermostat);
        }
        cursor.close();
        return rooms;
    }

    List<String> getPeerIds() {
        List<String> peerIds = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT peer_id FROM thermostat WHERE house_id IS NOT NULL", null);
        while (cursor.moveToNext()) {
            peerIds.add(cursor.getString(0));
        }
        cursor.close();
        return peerIds;
    }

    private int queryInt(String sql, String arg) {
        Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{arg});
        // -1 stands for no row, so a stored value of -1 cannot be told apart from a miss.
        int result = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return result;
    }

    private void updateHouse(String keyColumn, Object key, String column, Object value) {
        ContentValues values = new ContentValues();
        // Every value and key is sent as text, and the column affinity converts the numbers.
        values.put(column, String.valueOf(value));
        getWritableDatabase().update("house", values, keyColumn + " = ?", new String[]{String.valueOf(key)});
    }
}
