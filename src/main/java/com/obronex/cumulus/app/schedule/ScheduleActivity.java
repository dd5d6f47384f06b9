/*
 * Shows the selected house's rooms grouped under zone headers. A tap on a room row opens the
 * schedule editor for that room, and an edit mode lets the user reorder rooms and move them
 * between zones. Two adapters build their rows from the same HouseManager room list.
 * ScheduleListAdapter, shown by default, folds rooms whose isLivingZone is true into one combined
 * row, while ScheduleDragAdapter lists every room on its own for editing. The Edit and OK menu
 * items swap which list sits in the glassPane container, and OK then walks the dragged order to
 * give rooms new positions and zones. A StatusModel listener, added in onCreate and removed in
 * onDestroy, reloads the normal list when rooms change or the connection drops.
 */
package com.obronex.cumulus.app.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.CumulusSpinnerActivity;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.devi.smartapp.R;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScheduleActivity extends CumulusSpinnerActivity implements Marker {

    /**
     * Read-only list shown outside edit mode; it is built in code rather than taken from the
     * layout, so the menu handlers can detach it and add it back to the container.
     */
    private ListView listView;
    private ScheduleListAdapter listAdapter;
    private MenuItem okMenuItem;
    private MenuItem editMenuItem;
    /**
     * The drag list and its adapter are created once in initDragList and are attached to the
     * container only while edit mode is on.
     */
    private ScheduleDragAdapter dragAdapter;
    private DragSortListView dragListView;
    /**
     * The glassPane view holds listView, or dragListView in edit mode; the menu handlers swap them
     * with removeAllViews followed by addView.
     */
    private ViewGroup container;
    /**
     * Kept in a field so onDestroy can remove the same instance that onCreate added to the
     * singleton StatusModel.
     */
    private StatusModel.StatusListener modelListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_list);
        setTitle(R.string.mainmenu_schedule);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        listView = new ListView(this);
        container = (ViewGroup) findViewById(R.id.glassPane);
        container.addView(listView);

        listAdapter = new ScheduleListAdapter();
        listView.setAdapter(listAdapter);

        // The drag list is built up front, so the Edit action only has to reload it and attach it.
        initDragList();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A zone header can also be tapped, but a header item has neither room nor rooms
                // set, so openEditor starts nothing for it.
                ScheduleItem item = listAdapter.getItem(position);
                Log.d("ScheduleActivity", "onItemClick: position=" + position + ", item=" + item);
                openEditor(item);
            }
        });

        // Fills the list once now; later reloads come only from the model listener below.
        listAdapter.reload();

        modelListener = new StatusModel.StatusListener() {
            @Override
            public void onStatusChanged(StatusModel.StatusListener.UpdateType type) {
                Log.d("ScheduleActivity", "modelUpdated: " + type);
                // Only room changes and loss of connection rebuild the list; any other update type
                // is logged and ignored.
                if (StatusModel.StatusListener.UpdateType.Rooms == type
                        || StatusModel.StatusListener.UpdateType.NO_CONNECTION == type) {
                    listAdapter.reload();
                }
            }

        };
        StatusModel.getInstance().addListener(modelListener);
    }

    @Override
    protected void onDestroy() {
        // Mirrors addListener in onCreate; without it the singleton model would keep calling into
        // this finished activity's adapter.
        StatusModel.getInstance().removeListener(modelListener);
        super.onDestroy();
    }

    @Override
    protected void onDisconnectedStateChanged(boolean connected) {
        super.onDisconnectedStateChanged(connected);
        // Closes the screen when the connection is lost; reconnecting does not reopen it.
        if (!connected) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the screen when it comes back to the front while the model is not available.
        if (!StatusModel.getInstance().isAvailable()) {
            finish();
        }
    }

    /**
     * Chooses the room whose id goes to EditScheduleActivity. For the combined living-zone row, it
     * takes the first room in the row's list that is still in the selected house's room list. For
     * a single-room row, that room must be in the list. If no room qualifies, as with a zone
     * header or a room no longer in the house, nothing is started.
     */
    private void openEditor(ScheduleItem item) {
        Device selectedRoom = null;
        if (item.rooms != null) {
            for (Device room : item.rooms) {
                if (HouseManager.getInstance().getSelectedHouse().getRoomList().contains(room)) {
                    selectedRoom = room;
                    break;
                }
            }
        } else if (item.room != null && HouseManager.getInstance().getSelectedHouse().getRoomList().contains(item.room)) {
            selectedRoom = item.room;
        }


        if (selectedRoom != null) {
            int roomId = selectedRoom.getId();
            Intent intent = new Intent(this, EditScheduleActivity.class);
            EditScheduleActivity.putRoomId(intent, roomId);
            startActivity(intent);
        }
    }

    // Drag-and-drop list used in edit mode to reorder rooms and move them between zones

    private void initDragList() {
        // DragSortListView is built with a null AttributeSet, so its drag behaviour comes only
        // from the controller and the setters called below.
        dragAdapter = new ScheduleDragAdapter(this);
        dragListView = new DragSortListView(this, null);
        DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Dropping an item where it started changes nothing. Otherwise the item is removed
                // and reinserted at the target index, and that adapter order is what saveRoomOrder
                // reads later.
                if (from != to) {
                    ScheduleItem item = (ScheduleItem) dragAdapter.getItem(from);
                    dragAdapter.remove(item);
                    dragAdapter.insert(item, to);
                }
            }
        };

        dragListView.setDropListener(onDrop);
        dragListView.setAdapter(dragAdapter);

        DragSortController controller = new DragSortController(dragListView) {
            @Override
            public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
                // keep the dragged item below the first row
                final int first = dragListView.getChildAt(0).getBottom();
                // Keeps the float view from rising above the bottom of the first visible child.
                // With the list scrolled to the top, that child is the Living header, which ORDER
                // sorts first, so a room cannot be placed ahead of every header, where
                // saveRoomOrder would pair it with a null zone.
                if (floatPoint.y < first) {
                    floatPoint.y = first;
                }
            }
        };

        // A drag starts only from the view with id drag_handle inside a row.
        controller.setDragHandleId(R.id.drag_handle);
        controller.setRemoveMode(0);

        dragListView.setFloatViewManager(controller);
        dragListView.setOnTouchListener(controller);
        dragListView.setFloatAlpha(0.6f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Both action items come from one menu resource; edit mode is off at first, so OK is
        // hidden and only Edit shows.
        getMenuInflater().inflate(R.menu.menu_edit_action, menu);

        okMenuItem = menu.findItem(R.id.action_ok);
        editMenuItem = menu.findItem(R.id.action_edit);
        okMenuItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // app icon in action bar clicked; go home
                this.finish();
                return true;
            case R.id.action_edit:
                // Entering edit mode rebuilds the drag rows from the current room list before
                // swapping them into the container and showing OK in place of Edit.
                dragAdapter.reload();
                container.removeAllViews();
                container.addView(dragListView);
                editMenuItem.setVisible(false);
                okMenuItem.setVisible(true);
                return true;

            case R.id.action_ok:
                // Leaving edit mode puts the normal list back before saving. That list is rebuilt
                // only when the model listener later reports a Rooms or NO_CONNECTION update.
                container.removeAllViews();
                container.addView(listView);
                okMenuItem.setVisible(false);
                editMenuItem.setVisible(true);
                saveRoomOrder();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Turns the dragged order into room positions and zones. Each zone header sets the zone for
     * the rooms after it, and pos counts rooms across the whole list, not within each zone.
     * Example: Living header, A, B, None header, C gives A 0/Living, B 1/Living, C 2/None. Only
     * rooms whose position or zone differs from these values are sent to
     * AccountManager.updateRoom.
     */
    private void saveRoomOrder() {
        int pos = 0;
        // Stays null until the first header is read, so any room before every header is compared
        // against, and given, a null zone.
        String zone = null;
        for (int i = 0; i < dragAdapter.getCount(); i++) {
            ScheduleItem it = dragAdapter.getItem(i);
            if (it.room != null) {
                Device r = it.room;
                if (r.getPosition() != pos || !r.getZone().equals(zone)) {
                    // The zone name goes through the room controller before the local Device
                    // fields change; updateRoom then receives the Device that already holds the
                    // new position and zone.
                    r.createRoomController().setZoneName(zone);
                    Log.d("ScheduleActivity", "updateChangedRooms: " + r.getId() + "/" + r.getName()+ "/"+pos+"/"+zone + "(" + r.getPosition()+"/"+r.getZone() +")");
                    r.setPosition(pos);
                    r.setZone(zone);
                    AccountManager.getInstance().updateRoom(r);
                }
                // Advances for every room, changed or not, so unchanged rooms still take their
                // slot in the numbering.
                pos++;
            } else {
                zone = it.zone;
            }
        }
        // The model is refreshed once, after every changed room has been sent.
        StatusModel.getInstance().refresh();
    }


    /**
     * Adapter for the normal list. Rooms with isLivingZone true share one combined row, and every
     * other room gets its own row under the header for its zone.
     */
    private class ScheduleListAdapter extends ArrayAdapter<ScheduleItem> {

        /**
         * View type ids. Android requires each getItemViewType result to lie between 0 and
         * getViewTypeCount minus 1, and these three values fit a count of 3.
         */
        private final int roomsType = 2;
        private final int roomType = 1;
        private final int zoneType = 0;

        public ScheduleListAdapter() {
            super(ScheduleActivity.this, R.layout.settings_list_item, new ArrayList<ScheduleItem>());
        }

        /**
         * Rebuilds every row from a copy of the selected house's room list, sorts the rows, then
         * replaces the adapter's contents with clear and addAll.
         */
        public void reload() {
            final ArrayList<ScheduleItem> items = new ArrayList<>();
            List<Device> rooms = new ArrayList<Device>(HouseManager.getInstance().getSelectedHouse().getRoomList());
            items.addAll(createRoomItems(rooms));
            // A header is made for the zone of every room, including rooms folded into the
            // combined row.
            items.addAll(createZoneItems(rooms));

            Collections.sort(items, new Comparator<ScheduleItem>() {
                @Override
                public int compare(ScheduleItem lhs, ScheduleItem rhs) {
                    return compareItems(lhs, rhs);
                }

                // Uses the same ordering as ScheduleItem.ORDER. Example: header Bedroom against a
                // Bedroom room gives compareTo 0, so the -1 puts the header first; header Bedroom
                // against an Attic room gives a positive result, so the Attic room comes first.
                public int compareItems(ScheduleItem lhs, ScheduleItem rhs) {

                    if (lhs.zone != null && "Living".equals(lhs.zone)) {
                        return -1;
                    }

                    if (rhs.zone != null && "Living".equals(rhs.zone)) {
                        return 1;
                    }


                    if (lhs.rooms != null) {
                        return -1;
                    }
                    if (rhs.rooms != null) {
                        return 1;
                    }

                    if (lhs.zone != null && rhs.zone == null) {
                        int result = lhs.zone.compareTo(rhs.room.getZone());
                        if (result != 0) {
                            return result;
                        }
                        return -1;
                    }

                    if (lhs.zone == null && rhs.zone != null) {
                        int result = lhs.room.getZone().compareTo(rhs.zone);
                        if (result != 0) {
                            return result;
                        }
                        return 1;
                    }

                    if (rhs.zone != null && lhs.zone != null) {
                        return lhs.zone.compareTo(rhs.zone);
                    }

                    int result = lhs.room.getZone().compareTo(rhs.room.getZone());
                    if (result != 0) {
                        return result;
                    }

                    // Plain int subtraction, so within a zone the lower position sorts first.
                    return lhs.room.getPosition() - rhs.room.getPosition();

                }
            });

            clear();
            addAll(items);
        }

        /**
         * Adds a header the first time a zone is seen; later rooms in the same zone find it
         * already in zoneItems and add nothing.
         */
        private Collection<? extends ScheduleItem> createZoneItems(final List<Device> rooms) {
            final List<ScheduleItem> zoneItems = new ArrayList<>();
            if (rooms != null) {
                for (Device d : rooms) {
                    boolean contains = false;

                    for (ScheduleItem zoneItem : zoneItems) {
                        if (zoneItem.zone != null && zoneItem.zone.equals(d.getZone())) {
                            contains = true;
                        }
                    }
                    if (!contains) {
                        zoneItems.add(new ScheduleItem(d.getZone()));
                    }
                }
            }
            return zoneItems;
        }

        /**
         * Splits rooms by isLivingZone. Other rooms each become a single-room row, and living
         * rooms are gathered into one combined row, which is added only if at least one such room
         * exists.
         */
        private Collection<? extends ScheduleItem> createRoomItems(final List<Device> rooms) {
            List<ScheduleItem> roomItems = new ArrayList<>();
            List<Device> livingRooms = new ArrayList<>();
            if (rooms != null) {
                for (Device d : rooms) {
                    if (!d.isLivingZone()) {
                        roomItems.add(new ScheduleItem(d));
                    } else {
                        livingRooms.add(d);
                    }
                }
            }
            if (!livingRooms.isEmpty()) {
                roomItems.add(new ScheduleItem(livingRooms));
            }
            return roomItems;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ScheduleItem item = getItem(position);
            // Each item is built with just one of zone, room or rooms set, and the checks run in
            // that order to pick the header, single-room or combined layout.
            return (item.zone != null) ? bindZoneView(item.zone, convertView, parent) :
                    (item.room != null) ?
                            bindRoomView(item.room, convertView, parent) :
                            bindRoomsView(item.rooms, convertView, parent);
        }

        /**
         * Inflates a new row on every call; convertView is not reused.
         */
        private View bindRoomView(Device item, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View roomView = inflater.inflate(R.layout.settings_list_item, parent, false);
            TextView roomNameView = (TextView) roomView.findViewById(R.id.textView);
            roomNameView.setText(item.getName());
            return roomView;
        }

        private View bindRoomsView(List<Device> items, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.schedule_livingzone_room_list, parent, false);

            // Sorts the row's own list in place by position each time the row is drawn, then adds
            // one TextView per room in that order.
            Collections.sort(items, new Comparator<Device>() {
                        @Override
                        public int compare(Device lhs, Device rhs) {
                            return compareRooms(lhs, rhs);
                        }

                        public int compareRooms(Device lhs, Device rhs) {
                            return lhs.getPosition() - rhs.getPosition();
                        }
                    }
            );

            for (Device item : items) {
                TextView roomView = (TextView) inflater.inflate(R.layout.schedule_livingzone_room_text, linearLayout, false);
                roomView.setText(item.getName());
                linearLayout.addView(roomView);
            }
            return linearLayout;
        }

        private View bindZoneView(String item, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View zoneView = inflater.inflate(R.layout.settings_group_item, parent, false);
            TextView textView = (TextView) zoneView.findViewById(R.id.textView);
            // The zone names Living and None map to string resources, and any other name is shown
            // as it is; the header view is then marked disabled.
            if ("Living".equals(item)) {
                textView.setText(getResources().getString(R.string.schedule_living_room_header));
            } else if ("None".equals(item)) {
                textView.setText(getResources().getString(R.string.individual_rooms));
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
            // Tests the fields in the same order as getView, so the type reported matches the
            // layout getView inflates.
            return (getItem(position).zone != null) ? zoneType : (getItem(position).room != null ? roomType : roomsType);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }
    }
}
