/*
 * Shows a read-only page of readings for one room whose id arrives in "item_id". onCreate looks
 * the room up in the selected house, sets the title and fills every value once through formatters
 * from AdvancedReadingsFragment and FirstUseState; nothing is registered for updates, so the page
 * keeps what the room held when it opened. The Up button returns RESULT_OK, which the opener can
 * use to refresh itself.
 */
package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.individualroom.AdvancedReadingsFragment;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ModeSchedule;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.devi.smartapp.R;

import java.util.List;

public class OnOffDeviceMoreInformationActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Room id from the "item_id" extra; -1 means it was missing, and onCreate then finishes.
     */
    private int itemId;

    private Device getRoom() {
        return HouseManager.getInstance().getSelectedHouse().getRoomById(itemId);
    }

    private void populateDetails() {
        // Runs once from onCreate; the cast throws ClassCastException for a room that is not a
        // Thermostat.
        Thermostat room = (Thermostat) getRoom();


        TextView wifiView =(TextView) findViewById(R.id.wifi_signal_strength_value);
        wifiView.setText(AdvancedReadingsFragment.formatWifiSignal(room.getWifiStrength()));

        TextView timeView = (TextView)  findViewById(R.id.time_value);

        timeView.setText(AdvancedReadingsFragment.formatTime(room.getCurrentTime(),room.getTimeZone().getRawOffset()));

        TextView wattageView = (TextView)findViewById(R.id.wattage_value);
        FirstUseState.SetupSettings settings = room.getFloorSpec();
        // Unlike the device screen, the wattage is formatted with no 100 to 3675 W range check.
        wattageView.setText(FirstUseState.formatOutput(this, Integer.valueOf(settings.output)));

        // One list of periods per day, read by index from 0 for Monday through 6 for Sunday.
        List<List<ModeSchedule>> weekSchedule = room.getSchedule();

        TextView monday = (TextView) findViewById(R.id.scheduele_monday_value);
        monday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(0)));

        TextView tuesday = (TextView) findViewById(R.id.scheduele_tuesday_value);
        tuesday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(1)));


        TextView wednesday = (TextView) findViewById(R.id.scheduele_wednesday_value);
        wednesday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(2)));


        TextView thursday = (TextView) findViewById(R.id.scheduele_thursday_value);
        thursday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(3)));


        TextView friday = (TextView) findViewById(R.id.scheduele_friday_value);
        friday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(4)));


        TextView saturday = (TextView) findViewById(R.id.scheduele_saturday_value);
        saturday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(5)));


        TextView sunday = (TextView) findViewById(R.id.scheduele_sunday_value);
        sunday.setText(AdvancedReadingsFragment.formatPeriods(weekSchedule.get(6)));

        TextView operationTime = (TextView) findViewById(R.id.operation_time_value);
        operationTime.setText(AdvancedReadingsFragment.formatUptime(room.getSystemRuntime()));

        TextView relayTime = (TextView) findViewById(R.id.relay_time_value);
        relayTime.setText(AdvancedReadingsFragment.formatUptime(room.getRelayOnTime()));


        TextView relayShift = (TextView) findViewById(R.id.relay_shifts_value);
        // Concatenated into a String so the count is shown as text and not looked up as a resource
        // id.
        relayShift.setText(""+room.getRelayCount());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onoff_device_more_information_activity);

        itemId = getIntent().getIntExtra("item_id", -1);
        // finish() here skips the rest of onCreate, so populateDetails never runs without a room
        // id.
        if (itemId == -1) {
            finish();
            return;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            // The title is set only when an action bar exists.
            setTitle(getRoom().getName());
        }

        populateDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Only Up sets RESULT_OK; leaving with Back keeps the default RESULT_CANCELED, so
                // the opener does not redraw.
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
