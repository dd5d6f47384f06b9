/*
 * Lists the selected house's rooms for a selection overlay. Position 0 is one combined row for all
 * living-zone rooms, and positions 1 onward are the other rooms; both groups are sorted by their
 * position value. A boolean array holds the checked state per row. One click listener, shared by
 * rows and checkboxes, flips that state unless the row is in manual mode. Construction and every
 * change report whether anything is checked through the abstract onSelectionChanged. Callers read
 * the result with isLivingZoneChecked and getCheckedRooms.
 */
package com.obronex.cumulus.view.mainscreen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class RoomSelectionAdapter extends BaseAdapter {

    @Override
    public Object getItem(int position) {
        return getRoom(position);
    }

    /**
     * Orders devices ascending by getPosition.
     */
    public static final Comparator<Device> ROOM_ORDER = new Comparator<Device>() {

        @Override
        public int compare(Device r1, Device r2) {
            return r1.getPosition() - r2.getPosition();
        }
    };


    private final LayoutInflater inflater;

    // Rooms outside the living zone, and the rooms that make up the living zone.
    private final List<Device> rooms = new ArrayList<Device>();
    /**
     * Both lists are filled once in the constructor; the adapter does not follow later changes to
     * the house.
     */
    private final List<Device> livingZoneRooms = new ArrayList<Device>();

    /**
     * Rows and checkboxes carry their adapter position as a tag. Position 0 is locked while the
     * model reports all rooms manual, and any other row while its room is manual. Otherwise the
     * state flips, the checkbox found in the clicked view is updated (findViewById also matches
     * the view's own id, so a clicked checkbox finds itself), and the subclass is told.
     */
    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final int position = (Integer) v.getTag();

            // Do not allow toggling the checkbox selection unless it's in Auto-mode!!!
            if (position == 0) {
                if (StatusModel.getInstance().isAllManual()) {
                    return;
                }
            } else {
                Device r = rooms.get(position - 1);
                if (StatusModel.isManualMode(r)) {
                    return;
                }
            }

            checkedStates[position] = !checkedStates[position];

            CheckBox selected = (CheckBox) v.findViewById(R.id.item_checked);
            selected.setChecked(checkedStates[position]);
            onSelectionChanged(hasAnyChecked());
        }
    };

    /**
     * Index 0 is the living zone and index i + 1 belongs to rooms.get(i); the array length also
     * serves as the item count.
     */
    private final boolean[] checkedStates;

    public RoomSelectionAdapter(LayoutInflater inflater) {
        this.inflater = inflater;

        // Load up the places
        House selectedHouse = HouseManager.getInstance().getSelectedHouse();
        // With no selected house both lists stay empty, and the adapter holds only the living-zone
        // row.
        if (selectedHouse != null) {
            List<Device> sortedDevices = selectedHouse.getRoomList();
            for (int i = 0; i < sortedDevices.size(); i++) {
                Device place = sortedDevices.get(i);
                if (place.isLivingZone()) {
                    livingZoneRooms.add(place);
                } else {
                    rooms.add(place);
                }
            }
        }

        Collections.sort(livingZoneRooms, ROOM_ORDER);
        Collections.sort(rooms, ROOM_ORDER);

        // One slot for the living zone plus one per room
        checkedStates = new boolean[rooms.size() + 1];

        // From the status model, ask if the living zone is selected
        checkedStates[0] = !StatusModel.getInstance().isAllManual();
        // Rooms start unchecked; for example, 2 living-zone rooms and 3 others give 4 rows. The
        // subclass hook already runs here, before any subclass constructor body has run.
        onSelectionChanged(hasAnyChecked());
    }

    boolean isLivingZoneChecked() {
        return checkedStates[0];
    }

    /**
     * Returns only rooms outside the living zone; the living zone is read separately through
     * isLivingZoneChecked.
     */
    List<Device> getCheckedRooms() {
        List<Device> checked = new ArrayList<Device>();
        for (int i = 0; i < rooms.size(); i++) {
            boolean isChecked = checkedStates[1 + i];
            if (isChecked) {
                checked.add(rooms.get(i));
            }
        }
        return checked;
    }

    private boolean hasAnyChecked() {
        for (boolean state : checkedStates) {
            if (state) return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return checkedStates.length;
    }

    // Includes the LivingZone place at position=0, null when the house has no living-zone rooms
    public Device getRoom(int position) {
        if (position == 0) {
            return livingZoneRooms.isEmpty() ? null : livingZoneRooms.get(0);
        }
        return rooms.get(position - 1);
    }

    /**
     * Falls back to the position when there is no living-zone room, since getRoom(0) then returns
     * null.
     */
    @Override
    public long getItemId(int position) {
        Device room = getRoom(position);
        return room != null ? room.getId() : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return getLivingZoneView(convertView, parent);
        }

        return getRoomView(position,convertView,parent);
    }

    /**
     * A recycled view is reused only if it is already a living-zone row. The name lines are built
     * only when the row is inflated, one per living-zone room; child i is the line just inflated
     * as long as the container starts empty.
     */
    private View getLivingZoneView(View convertView, ViewGroup parent) {
        if ((convertView == null) || (convertView.getId() != R.id.overlay_room_livingzone)) {

            convertView = inflater.inflate(R.layout.overlay_room_livingzone, parent, false);

            convertView.setOnClickListener(itemClickListener);
            convertView.setTag(0);

            CheckBox checkedbox = (CheckBox) convertView.findViewById(R.id.item_checked);
            checkedbox.setOnClickListener(itemClickListener);
            checkedbox.setTag(0);

            ViewGroup names = (ViewGroup) convertView.findViewById(R.id.item_room_names);

            // Add a line for every living-zone room
            for (int i = 0; i < livingZoneRooms.size(); i++) {
                inflater.inflate(R.layout.overlay_room_livingzone_name, names, true);
                final View child = names.getChildAt(i);
                final TextView labelnameView = (TextView) child.findViewById(R.id.item_name);

                labelnameView.setText(livingZoneRooms.get(i).getName());
            }
        }

        // Set the selected/enabled label
        ViewSwitcher checkboxSwitcher = (ViewSwitcher) convertView.findViewById(R.id.checkboxswitcher);
        // A ViewSwitcher holds two children, so one showNext always reaches the wanted one: child
        // 1 when all rooms are manual, child 0 otherwise.
        int wantedChildNumber = (StatusModel.getInstance().isAllManual()) ? 1 : 0;
        if ((wantedChildNumber) != (checkboxSwitcher.getDisplayedChild())) {
            checkboxSwitcher.showNext();
        }

        // Set the checked if the living zone is auto-mode.
        CheckBox livingZone = (CheckBox) convertView.findViewById(R.id.item_checked);
        livingZone.setChecked(checkedStates[0]);
        return convertView;
    }

    /**
     * Recycles only views that are already room rows; the room for position p is rooms.get(p - 1).
     */
    private View getRoomView(int position, View convertView, ViewGroup parent) {
        if ((convertView == null) || (convertView.getId() != R.id.overlay_room_item)) {

            convertView = inflater.inflate(R.layout.overlay_room_item, parent, false);

            convertView.setOnClickListener(itemClickListener);

            CheckBox checkedbox = (CheckBox) convertView.findViewById(R.id.item_checked);
            checkedbox.setOnClickListener(itemClickListener);
            // Tag the checkbox with the position - on Click get the location of the checkbox and send that in for the check.
            checkedbox.setTag(position);
        }

        Device r = rooms.get(position - 1);

        // Set the selected/enabled label
        ViewSwitcher checkboxSwitcher = (ViewSwitcher) convertView.findViewById(R.id.checkboxswitcher);

        boolean isManual = StatusModel.isManualMode(r);
        boolean isnextImageVisible = checkboxSwitcher.getDisplayedChild() == 1;
        // Child 1 stands for manual mode; the switcher is flipped only when the shown child does
        // not match the room's mode.
        if ((isManual) != (isnextImageVisible)) {
            checkboxSwitcher.showNext();
        }

        // The row and checkbox tags are reset on every bind so the click listener reads the
        // current position.
        convertView.setTag(position);
        ((TextView) convertView.findViewById(R.id.item_name)).setText(r.getName());

        // Set the checked if the room is auto-mode.
        CheckBox roomCheckBox = (CheckBox) convertView.findViewById(R.id.item_checked);
        roomCheckBox.setTag(position);
        roomCheckBox.setChecked(checkedStates[position]);
        return convertView;
    }

    protected abstract void onSelectionChanged(boolean anySelected);
}
