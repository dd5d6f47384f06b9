/*
 * Lists, renames and removes the devices of the currently selected house, one item per device,
 * through the location-editing interface. Each item holds only a name and id snapshot. Every
 * operation fetches the selected house again from HouseManager and finds the device by that id.
 * Renaming is gated by validateName, and findConflicts turns the same checks into string resource
 * ids for display. The no-argument constructor leaves the id at zero and the name null;
 * loadLocations still works on such an instance because it reads no fields.
 */
package com.obronex.cumulus.app.settings;

import com.obronex.cumulus.app.settings.SettingsEditLocationsActivity.LocationSource;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class DeviceItem implements LocationSource {

    private String name;
    private int deviceId;

    DeviceItem() { }

    DeviceItem(String name, int id) {
        this.name = name;
        this.deviceId = id;
    }

    @Override
    public List<LocationSource> loadLocations() {
        // Builds one new item per device in room-list order, copying name and id, so later changes
        // to a device do not show in these items.
        List<LocationSource> items = new ArrayList<LocationSource>();
        House selectedHouse = HouseManager.getInstance().getSelectedHouse();
        List<Device> devices = selectedHouse.getRoomList();
        for (Device device : devices) {
            items.add(new DeviceItem(device.getName(), device.getId()));
        }

        return items;
    }

    @Override
    public void discard() {
        // Removal happens only while the id still resolves in the selected house; otherwise the
        // call does nothing.
        Device currentDevice = currentDevice();
        if (currentDevice != null) {
            House selectedHouse = HouseManager.getInstance().getSelectedHouse();
            selectedHouse.removeRoom(currentDevice);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Null and invalid names are ignored. The name goes to the device, the account and its
     * thermostat, then the status model is refreshed. The local name changes even when the device
     * is gone.
     */
    @Override
    public void setName(String name) {
        if (name == null) return;

        if ((validateName(name).isEmpty())) {
            this.name = name;
            Device device = currentDevice();
            if (device != null) {
                device.setName(name);
                AccountManager.getInstance().updateRoom(device);
                device.createRoomController().setRoomName(name);
                StatusModel.getInstance().refresh();
            }
        }
    }

    /**
     * Collects every rule the name breaks. Length is counted in UTF-8 bytes, not characters: 32
     * ASCII letters pass, but 12 three-byte characters make 36 bytes and fail.
     */
    private EnumSet<NameError> validateName(String name) {
        final boolean isEmpty = name.length() == 0;
        final boolean isTooLong = name.getBytes(Charset.forName("UTF-8")).length > 32;

        boolean isDuplicate = false;
        // The duplicate scan runs only for a name that passed the other checks, so an empty or
        // too-long name never also reports Duplicate.
        if (!isEmpty && !isTooLong) {
            House selectedHouse = HouseManager.getInstance().getSelectedHouse();
            List<Device> devices = selectedHouse.getRoomList();
            for (Device device : devices) {
                // The device with this item's own id is skipped, so keeping the current name is
                // not a conflict; matching is exact and case-sensitive.
                if (name.equals(device.getName()) && device.getId() != deviceId) {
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
        // A null name is checked as empty, so it yields the must-be-supplied message rather than
        // failing.
        if (name == null) name = "";

        // Empty and TooLong exclude each other, since an empty name has zero bytes, and both
        // suppress the duplicate scan, so this list holds at most one message id.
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

    /**
     * Resolves the id against whichever house is selected at call time; callers null-check the
     * result because the device may no longer be in it.
     */
    private Device currentDevice() {
        House selectedHouse = HouseManager.getInstance().getSelectedHouse();
        return selectedHouse.getRoomById(deviceId);
    }

    private enum NameError { Empty, TooLong, Duplicate }
}
