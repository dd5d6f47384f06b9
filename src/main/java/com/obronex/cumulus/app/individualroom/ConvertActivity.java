/*
 * Shows a screen that lets the user flip a room of the selected house between switch mode and
 * thermostat mode. onCreate reads the room id from the intent and wires the two buttons. onResume
 * picks the header and body text from the room's current mode, and the right-hand button flips
 * that mode through the room's controller and closes the screen. Each step looks the room up again
 * through loadRoom, which closes the screen when the room is gone or not removable.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.devi.smartapp.R;

/**
 * ConvertActivity outlines the difference between a room with master thermostat and a room with switch control.
 *
 */
public class ConvertActivity extends AppCompatActivity implements Marker, View.OnClickListener {

    private int roomId;

    private TextView headerView;

    private TextView textView;



    /**
     * Calls finish() and returns null when the id matches no room or the house reports the room as
     * not removable, so callers must stop on null. finish() only ends the activity later, so the
     * caller's code still runs after it.
     */
    private Thermostat loadRoom() {

        Thermostat room = (Thermostat) HouseManager.getInstance().getSelectedHouse().getRoomById(roomId);

        if (room == null || !HouseManager.getInstance().getSelectedHouse().isRemovable(room)) {
            finish();
            room = null;
        }
        return room;
    }

    private void closeScreen() {
        finish();
    }

    private void setupButtons() {
        findViewById(R.id.back_button_other).setOnClickListener(this);

        findViewById(R.id.setup_button_right).setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.back_button_other:
                closeScreen();
                break;

            case R.id.setup_button_right:
                Thermostat room = loadRoom();
                if (room != null) {
                    // Writes the inverse of the current mode, so a room in switch mode goes to
                    // thermostat mode and the reverse.
                    room.createRoomController().setSwitchMode(!room.isSwitchMode());
                    closeScreen();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(null);

        setContentView(R.layout.convert_to_switch_activity);

        // -1 is used when the extra is absent. loadRoom then finishes the screen unless getRoomById
        // returns a room for it.
        roomId = getIntent().getIntExtra("room id", -1);

        headerView = (TextView) findViewById(R.id.convert_header);

        textView = (TextView) findViewById(R.id.convert_text);

        setupButtons();

    }

    @Override
    protected void onResume() {

        super.onResume();

        Thermostat room = loadRoom();
        if (room == null) {
            return;
        }

        // The text offers the opposite of the current mode: a switch-mode room gets the
        // convert-to-thermostat strings.
        if (room.isSwitchMode()) {

            headerView.setText(R.string.convert_to_thermostat_header);
            textView.setText(R.string.convert_to_thermostat_text);

        } else {

            headerView.setText(R.string.convert_to_switch_header);
            textView.setText(R.string.convert_to_switch_text);
        }
    }
}
