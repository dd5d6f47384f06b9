/*
 * Supplies the rows of the edit-mode drag list: a header for every zone, Living and None among
 * them, and one row per room, living-zone rooms included. reload rebuilds the rows from a copy of
 * the selected house's room list and sorts them with ScheduleItem.ORDER, so each header lands just
 * ahead of the rooms in its zone. ScheduleActivity moves rows on drop through remove and insert,
 * then reads them back in order to save positions and zones.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

class ScheduleDragAdapter extends ArrayAdapter<ScheduleItem> {

    private final int roomsType = 2;
    private final int roomType = 1;
    private final int zoneType = 0;

    /**
     * Fetched once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;

    public ScheduleDragAdapter(Context ctx) {
        super(ctx, R.layout.schedule_drag_list_item, new ArrayList<ScheduleItem>());
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void reload() {
        ArrayList<ScheduleItem> items = new ArrayList<>();
        List<Device> rooms = new ArrayList<Device>(HouseManager.getInstance().getSelectedHouse().getRoomList());
        items.addAll(createRoomItems(rooms));
        items.addAll(createZoneItems(rooms));

        // ORDER puts the Living header first and each zone's header ahead of that zone's rooms,
        // which is the layout saveRoomOrder expects.
        Collections.sort(items,ScheduleItem.ORDER);

        clear();
        addAll(items);
    }

    private Collection<? extends ScheduleItem> createZoneItems(final List<Device> rooms) {
        final List<ScheduleItem> zoneList = new ArrayList<>();

        // The Living and None headers are added even when no room uses them, so rooms can be
        // dragged into either. A room whose zone is one of these adds no second header.
        zoneList.add(new ScheduleItem("Living"));
        zoneList.add(new ScheduleItem("None"));

        if (rooms != null) {
            for (Device d : rooms) {
                boolean contains = false;

                for (ScheduleItem zoneItem : zoneList) {
                    if (zoneItem.zone != null&& zoneItem.zone.equals(d.getZone())) {
                        contains = true;
                    }
                }
                if (!contains) {
                    zoneList.add(new ScheduleItem(d.getZone()));
                }
            }
        }
        return zoneList;
    }

    /**
     * Unlike the normal list, rooms are not grouped here, so each living-zone room can be moved on
     * its own.
     */
    private Collection<? extends ScheduleItem> createRoomItems(final List<Device> rooms) {
        List<ScheduleItem> roomItems = new ArrayList<>();
        if (rooms != null) {
            for (Device d : rooms) {
                roomItems.add(new ScheduleItem(d));
            }
        }
        return roomItems;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScheduleItem item = getItem(position);
        // reload makes only header and single-room items, so the last branch, which returns null,
        // does not arise from it.
        return (item.zone != null) ? bindZoneView(item.zone, convertView, parent) :
                (item.room != null)? bindRoomView(item.room, convertView, parent): null;
    }

    private View bindRoomView(Device item, View convertView, ViewGroup parent) {
        View roomView = inflater.inflate(R.layout.schedule_drag_list_item, parent, false);
        TextView roomNameView = (TextView) roomView.findViewById(R.id.textView);
        roomNameView.setText(item.getName());
        return roomView;
    }

    private View bindZoneView(String item, View convertView, ViewGroup parent) {
        View zoneView = inflater.inflate(R.layout.settings_group_item, parent, false);
        TextView textView = (TextView) zoneView.findViewById(R.id.textView);
        if ("Living".equals(item)) {
            textView.setText(textView.getResources().getString(R.string.schedule_living_room_header));
        } else if ("None".equals(item)) {
            textView.setText(textView.getResources().getString(R.string.individual_rooms));
        } else {
            textView.setText(item);
        }
        zoneView.setEnabled(false);
        return zoneView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return (getItem(position).zone != null) ? zoneType : (getItem(position).room != null ? roomType : roomsType);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
