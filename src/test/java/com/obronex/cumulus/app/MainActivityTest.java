package com.obronex.cumulus.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.devi.smartapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private List<DominionDevice> devices;
    private int homeId;

    @Before
    public void setUp() throws Exception {
        Relay.start();
        devices = DominionDevice.startHouse();
        HouseManager houses = HouseManager.getInstance();
        homeId = houses.addHouse("Home");
        houses.setupHouse(devices.get(0).peerId, "Living room", homeId, "Living");
        houses.setupHouse(devices.get(1).peerId, "Bedroom", homeId, "None");
        houses.setupHouse(devices.get(2).peerId, "Bathroom", homeId, "Living");
        houses.selectHouse(homeId);
    }

    @After
    public void tearDown() {
        DominionDevice.stopHouse();
        Relay.stop();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity startConnected() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> {
            List<Device> rooms = HouseManager.getInstance().getSelectedHouse().getRoomList();
            for (Device room : rooms) {
                if (!room.isReady()) {
                    return false;
                }
            }
            return rooms.size() == 3 && StatusModel.getInstance().isAutoActive();
        });
        return activity;
    }

    @Test
    public void showsTheSelectedHouse() throws Exception {
        MainActivity activity = startConnected();
        await(() -> "1".contentEquals(((TextView) activity.findViewById(R.id.main_menu_button_alert)).getText()));
        assertEquals("Home", ((TextView) activity.findViewById(R.id.main_screen_system_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_button_alert).getVisibility());
    }
}
