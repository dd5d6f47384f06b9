/*
 * Lets the user turn two notification types on or off for the selected house, stored as bits of
 * that house's notification mask. onResume reads the mask into the two switches, and only after
 * that sets the listening flag. One shared listener then writes each toggle back through
 * HouseManager and asks ConnectManager to refresh the pairing. onPause clears the flag, and with
 * no selected house the screen finishes instead.
 */
package com.obronex.cumulus.app.settings;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.cumulus.view.DrawableTint;
import com.obronex.devi.smartapp.R;

public class NotificationSettingsActivity extends android.support.v7.app.AppCompatActivity implements Marker {

    private Switch notificationSwitch;
    private Switch temperatureSwitch;

    /**
     * Guards the shared listener: setChecked in onResume fires change callbacks, and this flag
     * stays false until the switches hold the stored mask, so loading them writes nothing back.
     */
    private boolean listening;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification_settings);
        setTitle(R.string.settings_notifications);

        // Set up a 'back' button on action bar at top of screen
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        notificationSwitch = (Switch) findViewById(R.id.notification_switch);
        styleSwitch(notificationSwitch);
        temperatureSwitch = (Switch)findViewById(R.id.notification_temperature_switch);
        styleSwitch(temperatureSwitch);

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!listening) return;
                Log.d("NotificationSettingsActivity", "Notification switch (" + buttonView.getId() + ") changed to " + isChecked);

                HouseManager houseManager = HouseManager.getInstance();
                House selectedHouse = houseManager.getSelectedHouse();
                if (selectedHouse == null) {
                    finish();
                    return;
                }

                // Bit index within the house settings
                int settingsFlag;
                // The switch id picks the bit: the main notification switch is bit 0 and the
                // temperature switch is bit 1; any other id changes nothing.
                switch (buttonView.getId()) {
                    case R.id.notification_switch:
                        settingsFlag = 0;
                        break;
                    case R.id.notification_temperature_switch:
                        settingsFlag = 1;
                        break;
                    default:
                        return;
                }

                // Read-modify-write keeps the other bit intact. Example: mask 1 with temperature
                // turned on gives 1 | (1 << 1) = 3; turning the main switch off then gives 3 & ~1
                // = 2.
                int settings = selectedHouse.getNotificationMask();
                if (isChecked) {
                    settings |= 1 << settingsFlag;
                }
                else {
                    settings &= ~(1 << settingsFlag);
                }

                houseManager.setNotificationMask(selectedHouse.getHouseId(), settings);
                // The pairing is refreshed only after the new mask has been stored.
                ConnectManager.getInstance().refreshPairing();
            }
        };

        notificationSwitch.setOnCheckedChangeListener(listener);
        temperatureSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Replaces the thumb and track drawables with versions tinted by the switch tint color list;
     * onCreate applies it to both switches.
     */
    private void styleSwitch(Switch the_switch) {
        Drawable inner = getResources().getDrawable(R.drawable.danfosstheme_switch_inner_holo_light);
        DrawableTint.applyTintList(inner, R.color.switch_tint_list);
        Drawable track = getResources().getDrawable(R.drawable.danfosstheme_switch_track_holo_light);
        DrawableTint.applyTintList(track, R.color.switch_tint_list);
        the_switch.setThumbDrawable(inner);
        the_switch.setTrackDrawable(track);
    }

    @Override
    protected void onResume() {
        super.onResume();

        House selectedHouse = HouseManager.getInstance().getSelectedHouse();
        if (selectedHouse == null) {
            finish();
            return;
        }

        int settings = selectedHouse.getNotificationMask();

        // Reads back the same bit positions the listener writes: bit 0 for the main switch, bit 1
        // for temperature.
        notificationSwitch.setChecked(isBitSet(settings, 0));
        temperatureSwitch.setChecked(isBitSet(settings, 1));

        listening = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        listening = false;
    }

    // Handle 'back' button on the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private boolean isBitSet(int settings, int bit) {
        // Shifts the wanted bit down to position 0 and masks it. Example: settings 2 and bit 1
        // give (2 >> 1) & 1 = 1, so true.
        return ((settings >> bit) & 0x01) == 1;
    }
}
