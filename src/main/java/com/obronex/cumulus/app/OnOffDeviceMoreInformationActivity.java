package com.obronex.cumulus.app;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.obronex.devi.smartapp.R;

import java.util.List;

import common.TextFormatter;

import model.DeviceRegistry;
import model.DominionRoom;
import model.RoomDevice;
import model.ScheduleEntry;

import com.obronex.cumulus.app.firstuse.FirstUseHelper;

/**
 * Read-only details for the room in the "item_id" extra. They are filled once in onCreate and not
 * refreshed while shown.
 */
public class OnOffDeviceMoreInformationActivity extends androidx.appcompat.app.c_2 {
    private int itemId;

    private RoomDevice getRoom() {
        return DeviceRegistry.getInstance().getRoomModel().findRoom(itemId);
    }

    private void populateDetails() {
        DominionRoom room = (DominionRoom) getRoom();


        TextView wifiView =(TextView) findViewById(R.id.wifi_signal_strength_value);
        wifiView.setText(TextFormatter.formatSignalStrength(room.getWifiSignal()));

        TextView timeView = (TextView)  findViewById(R.id.time_value);

        // Uses the zone's raw offset, which does not include daylight saving time.
        timeView.setText(TextFormatter.formatTime(room.getTime(),room.getTimeZone().getRawOffset()));

        TextView wattage_value = (TextView)findViewById(R.id.wattage_value);
        FirstUseHelper.ApplianceInfo ai = room.getApplianceInfo();
        wattage_value.setText(FirstUseHelper.formatWattage(this, Integer.valueOf(ai.wattage)));

        // Index 0 is Monday through 6 for Sunday. The schedule must hold at least seven day lists.
        List<List<ScheduleEntry>> monthEntries = room.getWeekSchedule();

        TextView monday = (TextView) findViewById(R.id.scheduele_monday_value);
        monday.setText(TextFormatter.formatSchedule(monthEntries.get(0)));

        TextView tuesday = (TextView) findViewById(R.id.scheduele_tuesday_value);
        tuesday.setText(TextFormatter.formatSchedule(monthEntries.get(1)));


        TextView wednesday = (TextView) findViewById(R.id.scheduele_wednesday_value);
        wednesday.setText(TextFormatter.formatSchedule(monthEntries.get(2)));


        TextView thursday = (TextView) findViewById(R.id.scheduele_thursday_value);
        thursday.setText(TextFormatter.formatSchedule(monthEntries.get(3)));


        TextView friday = (TextView) findViewById(R.id.scheduele_friday_value);
        friday.setText(TextFormatter.formatSchedule(monthEntries.get(4)));


        TextView saturday = (TextView) findViewById(R.id.scheduele_saturday_value);
        saturday.setText(TextFormatter.formatSchedule(monthEntries.get(5)));


        TextView sunday = (TextView) findViewById(R.id.scheduele_sunday_value);
        sunday.setText(TextFormatter.formatSchedule(monthEntries.get(6)));

        TextView operationTime = (TextView) findViewById(R.id.operation_time_value);
        operationTime.setText(TextFormatter.formatDuration(room.getOperationTime()));

        TextView relayTime = (TextView) findViewById(R.id.relay_time_value);
        relayTime.setText(TextFormatter.formatDuration(room.getRelayOnTime()));


        TextView relayShift = (TextView) findViewById(R.id.relay_shifts_value);
        relayShift.setText(""+room.getRelayShifts());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onoff_device_more_information_activity);

        // -1 marks a missing extra, and the screen closes.
        itemId = getIntent().getIntExtra("item_id", -1);
        if (itemId == -1) {
            finish();
            return;
        }

        if (R() != null) {
            R().t(true);
            R().s(true);
            // The title is only set inside this block.
            setTitle(getRoom().getName());
        }

        populateDetails();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // OnOffDeviceActivity started this screen with request code 2 and refreshes itself
                // on RESULT_OK.
                setResult(RESULT_OK);
                finish();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
