/*
 * Covers the launch path with no devices running. SplashActivity picks the next screen from
 * whether a house with a room is registered, and FirstUseActivity offers setup, receiving pairings
 * or the demo. Both tests go through splash, so the route each call returns depends on
 * HouseManager's state at the moment it runs.
 */
package com.obronex.cumulus.app.firstuse;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.sharepairings.receive.ReceivePairingsActivity;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.devi.smartapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app's start: the splash routes by registration, and the first-use start offers three ways in. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Starts the launcher screen, lets its delay pass, closes it and returns the screen it opens. */
    private static Intent splash() {
        // setup() takes the activity through create, start and resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // 900 ms of looper time lets the splash's delay pass, and by then the splash must be
        // finishing.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // Destroyed before returning, so each call leaves no splash behind.
        splash.pause().stop().destroy();
        return next;
    }

    @Test
    public void aFreshInstallOpensFirstUseAndARegisteredOneTheMainScreen() {
        assertEquals(FirstUseActivity.class.getName(), splash().getComponent().getClassName());

        // One house with one room is enough to change the route: the same splash call now opens
        // MainActivity.
        HouseManager houses = HouseManager.getInstance();
        Integer home = houses.addHouse("Home");
        houses.setupHouse("277f7b3572d1445718e58009f1069a4bcef2f8969d674275f1b6e54853adbce9", "Living room", home, "Living");
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
    }

    @Test
    public void theFirstUseStartOffersSetupReceiveAndTheDemo() {
        // FirstUseActivity is built from the intent the splash started, as on a real launch.
        ActivityController<FirstUseActivity> controller = Robolectric.buildActivity(FirstUseActivity.class, splash()).setup();
        // turning the phone keeps the one start screen
        controller.recreate();
        // After recreate the fragment manager must hold exactly one fragment, so restoring does
        // not add a second start page.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
        // After recreate the controller holds a new instance, so views are looked up on it.
        Activity start = controller.get();
        start.findViewById(R.id.new_thermostat).performClick();
        // Each getNextStartedActivity call takes the oldest started intent off the queue, so the
        // two clicks are checked in the order they were made.
        assertEquals(SetupActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        start.findViewById(R.id.receive_house).performClick();
        assertEquals(ReceivePairingsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // The demo switches MdgProxy into demo mode and finishes the start screen rather than
        // leaving it under MainActivity.
        start.findViewById(R.id.demo).performClick();
        assertTrue(MdgProxy.isDemoActive());
        assertTrue(start.isFinishing());
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertEquals("Demo", ((TextView) main.findViewById(R.id.main_screen_system_name)).getText().toString());
        // One second of looper time lets the demo house fill the overview, which then lists nine
        // rooms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(9, ((ListView) main.findViewById(R.id.roomoverview_listview)).getCount());
    }
}
