/*
 * Lists, renames and deletes the houses known to HouseManager, through the same location-editing
 * interface used for devices. Items snapshot a house name and id, and each operation goes back to
 * HouseManager by that id. Name checks follow the device rules but compare against all houses.
 * Deleting removes the house's devices first; reaching another house's devices requires selecting
 * it briefly, and the selection is then restored or, if the selected house itself was deleted,
 * replaced.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class LocationItem implements SettingsEditLocationsActivity.LocationSource {
    private String name;
    private int locationId;

    LocationItem() {
    }

    LocationItem(String name, int id) {
        this.name = name;
        this.locationId = id;
    }

    @Override
    public List<SettingsEditLocationsActivity.LocationSource> loadLocations() {
        List<SettingsEditLocationsActivity.LocationSource> items = new ArrayList<>();
        // Iterates a copy of the house collection, so the loop walks a snapshot.
        List<House> houses = new ArrayList<>(HouseManager.getInstance().getHouses());
        for (House house : houses) {
            items.add(new LocationItem(house.getName(), house.getHouseId()));
        }
        return items;
    }

    @Override
    public void discard() {
        HouseManager houseManager = HouseManager.getInstance();
        House currentHouse = houseManager.getSelectedHouse();
        // Remembers the current selection so it can be put back after reading another house's
        // devices.
        int currentLocationId = currentHouse.getHouseId();

        List<Device> devices;
        House selectedHouse;

        if (currentLocationId == locationId) {
            selectedHouse = currentHouse;
            devices = selectedHouse.getRoomList();
        } else {
            // Another house's device list is reached by selecting it, reading the list, then
            // reselecting the original; the list obtained in between is still used below.
            houseManager.selectHouse(locationId);
            selectedHouse = houseManager.getSelectedHouse();
            devices = selectedHouse.getRoomList();
            houseManager.selectHouse(currentLocationId);
        }

        // Each device is removed from its house before the house itself is removed.
        for (Device device : devices) {
            selectedHouse.removeRoom(device);
        }

        houseManager.removeHouse(locationId);
        // When the selected location was removed, select another one
        if (currentLocationId == locationId) {
            // The first remaining house in HouseManager's order becomes selected; if no other
            // house is left, no selection call is made.
            List<House> houses = new ArrayList<>(houseManager.getHouses());
            for (House house : houses) {
                if (house.getHouseId() != locationId) {
                    houseManager.selectHouse(house.getHouseId());
                    break;
                }
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        if (name == null) return;

        if ((validateName(name).isEmpty())) {
            this.name = name;
            // The local name and the stored house are both updated only after validation passed.
            HouseManager.getInstance().renameHouse(locationId, name);
        }
    }

    /**
     * Same rules as for devices: empty, over 32 UTF-8 bytes, or equal to another house's name,
     * ignoring the house with this item's own id.
     */
    private EnumSet<NameError> validateName(String name) {
        final boolean isEmpty = name.length() == 0;
        final boolean isTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;

        boolean isDuplicate = false;
        // Skipped for an empty or too-long name, so those never also report Duplicate.
        if (!isEmpty && !isTooLong) {
            List<House> houses = new ArrayList<>(HouseManager.getInstance().getHouses());
            for (House house : houses) {
                if (name.equals(house.getName()) && house.getHouseId() != locationId) {
                    isDuplicate = true;
                    break;
                }
            }
        }

        EnumSet<NameError> nameErrors = EnumSet.noneOf(NameError.class);

        if (isEmpty) {
            nameErrors.add(NameError.Empty);
        }

        if (isTooLong) {
            nameErrors.add(NameError.TooLong);
        }

        if (isDuplicate) {
            nameErrors.add(NameError.Duplicate);
        }

        return nameErrors;
    }

    @Override
    public List<Integer> findConflicts(String name) {
        // A null name is treated as empty and reported as must-be-supplied.
        if (name == null) name = "";

        // At most one message id results, because the three errors never occur together.
        final List<Integer> issues = new ArrayList<Integer>();
        final Set<NameError> errors = validateName(name);

        if (errors.contains(NameError.Empty))
            issues.add(R.string.setup_name_must_be_supplied);
        if (errors.contains(NameError.TooLong))
            issues.add(R.string.setup_name_max_length);
        if (errors.contains(NameError.Duplicate))
            issues.add(R.string.setup_name_already_exists);

        return issues;
    }

    private enum NameError {Empty, TooLong, Duplicate}
}
