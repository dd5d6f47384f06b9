/*
 * Lists the selected house's rooms as on/off devices, each row showing the room's name and an on
 * or off state. onResume registers for status updates and loads the adapter from the current room
 * list; each later status update loads the list again, until onPause unregisters. Tapping a row
 * opens the device screen with that room's id under "item_id", using request code 2. The adapter
 * keeps the list reference it is given and casts each element to Thermostat when drawing a row.
 */
package com.obronex.cumulus.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists all on/off devices in the room model: the selected house's rooms, each a thermostat that
 * is switched on or off. The list is reloaded on resume and on every device
 * event.
 */
public class OnOffDeviceListActivity extends CumulusBaseActivity implements Marker, AdapterView.OnItemClickListener, StatusModel.StatusListener {

    /**
     * Invoked when app data has been updated.
     */
    @Override
    public void onStatusChanged(StatusModel.StatusListener.UpdateType e) {
        // Hands the house's current room list to the adapter, which stores it and notifies the
        // list view to redraw.
        List<Device> rooms = HouseManager.getInstance().getSelectedHouse().getRoomList();
        DeviceAdapter.updateItems(deviceAdapter, rooms);
    }

    /**
     * Holds a row's two text views, stored as the row's tag, so a reused row skips findViewById.
     */
    private static class ViewHolder {
        TextView nameText;
        TextView stateText;
    }


    /**
     * Created empty in onCreate; onResume and onStatusChanged replace its items.
     */
    private DeviceAdapter deviceAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onoff_device_list_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(R.string.mainmenu_on_off_devices);

        deviceAdapter = new DeviceAdapter();

        ViewFlipper contentViewFlipper = (ViewFlipper) findViewById(R.id.onoff_device_container);

        ListView itemListView = (ListView) findViewById(R.id.onoff_device_list);
        itemListView.setOnItemClickListener(this);
        // The list stays empty until onResume loads the rooms.
        itemListView.setAdapter(deviceAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View clickedView, int position, long id) {
        // The position indexes straight into the adapter's list, the same list the visible rows
        // were drawn from.
        Device room = (Device) deviceAdapter.getItem(position);

        Intent intent = new Intent(OnOffDeviceListActivity.this, OnOffDeviceActivity.class);
        intent.putExtra("item_id", room.getId());
        startActivityForResult(intent, 2);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        // Unregisters before the base pause, so no update reaches the adapter while the screen is
        // paused.
        StatusModel.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registers before the first load, then fills the adapter from the current room list.
        StatusModel.getInstance().addListener(this);

        DeviceAdapter.updateItems(deviceAdapter, HouseManager.getInstance().getSelectedHouse().getRoomList());
    }

    /**
     * Adapter over a list of thermostats that it replaces wholesale on each update; item ids are
     * simply the positions.
     */
    private static class DeviceAdapter extends BaseAdapter {
        private List<Thermostat> items;
        private final LayoutInflater inflater;

        DeviceAdapter() {
            items = new ArrayList<>();
            inflater =
                    (LayoutInflater) CumulusApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        private void setItems(List<Thermostat> items) {
            // Stores the caller's list itself rather than a copy, then notifies the view to
            // redraw.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Returns the position, so an id names a row position and not a particular room across
            // reloads.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View view;
            TextView nameText, stateText;

            // A new row is inflated with a fresh holder set as its tag; a recycled row takes its
            // text views from the tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.onoff_device_list_item, parent, false);
                viewHolder = new ViewHolder();

                nameText = (TextView) view.findViewById(R.id.onoff_device_list_item_textview_name);
                stateText = (TextView) view.findViewById(R.id.onoff_device_list_item_textview_state);

                viewHolder.nameText = nameText;
                viewHolder.stateText = stateText;

                view.setTag(viewHolder);

            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
                nameText = viewHolder.nameText;
                stateText = viewHolder.stateText;
            }

            // A recycled row is cleared first, so it shows nothing of the room it held before.
            nameText.setText(null);
            stateText.setText(null);

            Thermostat room = (Thermostat) getItem(i);

            if (room != null) {
                // A row whose room is no longer in the selected house keeps the blank text set
                // above.
                if (HouseManager.getInstance().getSelectedHouse().getRoomList().contains(room)) {
                    nameText.setText(room.getName());

                    // Default off text, used by the Manual case when the room reports off.
                    int stateResource = R.string.device_off;
                    // Manual follows the output state (on unless switched off). AtHome and
                    // AtHomeOverride always show on, and Away and Off always show off. Other modes
                    // set no state text.
                    switch (room.getThermostatMode()) {
                        case Manual:
                            boolean isOn = room.isOn();
                            stateText.setText(isOn ? R.string.device_on : stateResource);
                            break;
                        case AtHome:
                            stateText.setText(R.string.device_on);
                            break;
                        case Away:
                            stateText.setText(R.string.device_off);
                            break;
                        case AtHomeOverride:
                            stateText.setText(R.string.device_on);
                            break;
                        case Off:
                            stateText.setText(R.string.device_off);
                            break;
                    }


                }
            }

            return view;
        }

        /**
         * Static helper taking a raw List. Its elements must be Thermostat, since getView casts
         * each item.
         */
        static void updateItems(DeviceAdapter adapter, List items) {
            adapter.setItems(items);
        }

    }
}
