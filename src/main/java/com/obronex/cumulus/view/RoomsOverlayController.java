/*
 * Shows the selected house's rooms in a ListView, sorted by RoomSelectionAdapter.ROOM_ORDER, and
 * opens IndividualRoomActivity for a tapped room. The constructor registers with StatusModel and
 * then loads once. Every Rooms update rebuilds the list from HouseManager. The controller stays
 * registered until release is called. close and onCircleReached return the list to its top.
 */
package com.obronex.cumulus.view;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.individualroom.IndividualRoomActivity;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.view.mainscreen.RoomSelectionAdapter;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The ROOMS screen of the main screen: the selected house's rooms in their order. Tapping one opens
 * that room's own screen. It follows the status model until release().
 */
public class RoomsOverlayController implements StatusModel.StatusListener {

    private final MainActivity activity;
    private final ListView roomsList;
    /**
     * The adapter's backing list. reload clears and refills it in place, so the adapter always
     * reads this same object.
     */
    private final List<Device> rooms = new ArrayList<>();

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are room ids, the same value that openRoom sends as the "id" extra.
            return rooms.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Uses the platform one-line layout, and only its text1 view is filled.
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(rooms.get(position).getName());
            return convertView;
        }
    };

    public RoomsOverlayController(MainActivity activity, RootNavigationView navigation) {
        this.activity = activity;
        roomsList = (ListView) navigation.findViewById(R.id.roomoverview_listview);
        roomsList.setAdapter(adapter);
        roomsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The room is looked up at tap time, so the current contents of rooms decide what
                // a position means.
                openRoom(rooms.get(position));
            }
        });
        // Registers before the first load, so a Rooms update arriving from then on triggers a
        // reload.
        StatusModel.getInstance().addListener(this);
        reload();
    }

    /**
     * IndividualRoomActivity reads the room from its "id" extra.
     */
    private void openRoom(Device room) {
        activity.startActivity(new Intent(activity, IndividualRoomActivity.class).putExtra("id", room.getId()));
    }

    private void reload() {
        rooms.clear();
        House house = HouseManager.getInstance().getSelectedHouse();
        // With no selected house the list is left empty rather than still showing the previous
        // house.
        if (house != null) {
            rooms.addAll(house.getRoomList());
            // Only the rooms list is sorted. The elements are copied in by addAll, so the order of
            // the house's own list is not changed.
            Collections.sort(rooms, RoomSelectionAdapter.ROOM_ORDER);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStatusChanged(UpdateType type) {
        // Every other update type is ignored.
        if (type == UpdateType.Rooms) {
            reload();
        }
    }

    /**
     * Another house may have been chosen: its rooms are shown, from the top.
     */
    public void close() {
        reload();
        roomsList.setSelection(0);
    }

    /**
     * Back on the circle, the list starts from the top again.
     */
    public void onCircleReached() {
        roomsList.setSelection(0);
    }

    public void release() {
        // Without this call StatusModel keeps a reference to the controller, along with its
        // activity.
        StatusModel.getInstance().removeListener(this);
    }
}
