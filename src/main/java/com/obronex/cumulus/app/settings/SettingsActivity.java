/*
 * Builds the settings menu as a list of header rows and entry rows, each tagged with a string
 * resource id that serves both as its label and as its action key. Which entries appear depends on
 * MdgProxy demo mode: house editing, sharing, receiving and adding a location are left out in demo
 * mode, and an exit-demo section is appended instead. A click looks up the row, ignores headers
 * and starts the screen matching the row's title id. SettingsAdapter picks a group or item layout
 * from the header flag.
 */
package com.obronex.cumulus.app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.app.sharepairings.send.SendPairingsActivity;
import com.obronex.cumulus.app.systemdebug.SystemDebugActivity;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

import java.util.ArrayList;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        setTitle(R.string.mainmenu_settings);

        // Set up a 'back' button on action bar at top of screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ListView listView = (ListView) findViewById(R.id.list);

        ArrayList<SettingsItem> itemList = new ArrayList<SettingsItem>();

        // Order here is display order; headers are plain rows whose isHeader flag selects the
        // group layout and makes them unclickable.
        itemList.add(new SettingsItem(true, R.string.settings_locations_headline));
        itemList.add(new SettingsItem(false, R.string.settings_edit_locations));

        // Outside demo mode the four house management entries are added; in demo mode they are
        // absent, so their branches in the click listener cannot be reached.
        if (!MdgProxy.isDemoActive()) {
            itemList.add(new SettingsItem(false, R.string.settings_edit_houses));
            itemList.add(new SettingsItem(false, R.string.settings_share_house));
            itemList.add(new SettingsItem(false, R.string.settings_receive_house));
            itemList.add(new SettingsItem(false, R.string.settings_add_new_location));
        }

        itemList.add(new SettingsItem(false, R.string.settings_paired_devices));
        // The same title id is used for this header and for the entry after the notifications
        // entry; the header's click returns early, and the entry opens SystemDebugActivity.
        itemList.add(new SettingsItem(true, R.string.settings_system_information));

        itemList.add(new SettingsItem(false, R.string.settings_notifications));
        itemList.add(new SettingsItem(false, R.string.settings_system_information));
        itemList.add(new SettingsItem(false, R.string.license_eula_title));

        final SettingsAdapter adapter = new SettingsAdapter(itemList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Position i indexes the adapter's list, which includes header rows, so the row is
                // taken straight from the adapter.
                SettingsItem item = adapter.getItem(i);

                if (item.isHeader) {
                    return;
                }

                // Dispatch compares title ids, so any row carrying a given title starts the same
                // screen. Adding a location clears the whole task and starts SetupActivity as its
                // new root, then finishes this screen.
                if (item.titleRes == R.string.settings_add_new_location ) {
                    Intent intent = new Intent(SettingsActivity.this, SetupActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
                else if (item.titleRes == R.string.settings_edit_locations ) {
                    // Edit locations screen
                    Intent intent = new Intent(SettingsActivity.this, SettingsEditLocationsActivity.class);
                    Bundle extras = new Bundle();
                    // edit_type 1 makes SettingsEditLocationsActivity list through its DeviceItem
                    // source, and 2 (houses) through its LocationItem source; that screen throws
                    // when it reads 0.
                    extras.putInt("edit_type", 1);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_edit_houses ) {
                    // Edit houses screen
                    Intent intent = new Intent(SettingsActivity.this, SettingsEditLocationsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("edit_type", 2);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_paired_devices ) {
                    // Paired devices screen
                    Intent intent = new Intent(SettingsActivity.this, SettingsShowPairingsActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_share_house ) {
                    // Share houses screen
                    Intent intent = new Intent(SettingsActivity.this, SendPairingsActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_receive_house ) {
                    // Receive house screen
                    Intent intent = new Intent(SettingsActivity.this, ReceivePairingsActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_notifications ) {
                    // Notification settings screen
                    Intent intent = new Intent(SettingsActivity.this, NotificationSettingsActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_system_information ) {
                    Intent intent = new Intent(SettingsActivity.this, SystemDebugActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.license_eula_title ) {
                    Intent intent = new Intent(SettingsActivity.this, DisplayEulaActivity.class);
                    startActivity(intent);
                }
                else if (item.titleRes == R.string.settings_exit_demo_mode ) {
                    // Leaving demo mode: connections are stopped, the demo is left and the session
                    // cleared, then connections restart and MdgProxy connects. After that,
                    // first use replaces the whole task.
                    ConnectManager.getInstance().stop();
                    MdgProxy.activateRealMdg();
                    MdgProxy.clearSession();
                    ConnectManager.getInstance().start();
                    MdgProxy.connect();

                    Intent intent = new Intent(SettingsActivity.this, FirstUseActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }
        });

        // The exit-demo header and entry go into the same list the adapter wraps, after the
        // adapter and click listener are set, so they end up as the last two rows.
        if (MdgProxy.isDemoActive()) {
            itemList.add(new SettingsItem(true, R.string.settings_exit_demo_mode));
            itemList.add(new SettingsItem(false, R.string.settings_exit_demo_mode));
        }
    }

    // Handle 'back' button on the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes this screen; returning true stops further handling.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One menu row: titleRes is both the shown text and the key the click listener matches on;
     * isHeader selects the group layout and makes clicks a no-op.
     */
    class SettingsItem {
        private int titleRes;
        private boolean isHeader;

        SettingsItem(boolean inIsHeader, int title) {
            titleRes = title;
            isHeader = inIsHeader;
        }
    }

    /**
     * Wraps the activity's item list and reports two view types, so headers and entries each get
     * their own layout.
     */
    public class SettingsAdapter extends ArrayAdapter<SettingsItem> {

        private final ArrayList<SettingsItem> items;
        private final int viewTypeGroup = 0;
        private final int viewTypeItem = 1;

        /**
         * The list passed in is both the adapter's data and the items field that getView reads, so
         * rows added to it later are seen by both.
         */
        public SettingsAdapter(ArrayList<SettingsItem> itemList) {
            super(SettingsActivity.this, R.layout.settings_list_item, itemList);
            this.items = itemList;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates a fresh row on every call from the type of the row at position, not reusing
            // the view passed in, then sets the title; both layouts have to contain R.id.textView.
            Log.d("SettingsActivity", "getView: " + position);

            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            SettingsItem item = items.get(position);
            int type = getItemViewType(position);
            switch (type) {
                case viewTypeGroup:
                    view = inflater.inflate(R.layout.settings_group_item, parent, false);
                    break;
                case viewTypeItem:
                    view = inflater.inflate(R.layout.settings_list_item, parent, false);
                    break;
            }

            TextView titleView = (TextView)view.findViewById(R.id.textView);
            titleView.setText(item.titleRes);

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers map to view type 0 and entries to 1, both below the count of 2 that
            // getViewTypeCount reports.
            SettingsItem item = getItem(position);
            return (item.isHeader) ? viewTypeGroup : viewTypeItem;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }
    }
}
