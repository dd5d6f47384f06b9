/*
 * Robolectric tests of the app's push path. MainActivity starts RegistrationIntentService only
 * once Play services answer SUCCESS. The token reaches the app's preferences under
 * pushRegistrationToken, and a refresh replaces it. Each device of the selected house is sent the
 * token and the notification mask, and FirebaseNotificationService turns each message into
 * notification 1. PlayServices.answer, the DominionDevice house and the Relay outlive a test, so
 * tearDown resets all three; work on other threads is waited for with await, which also idles the
 * main looper.
 */
package com.obronex.cumulus.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;
import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.MainActivity;
import com.obronex.cumulus.core.CommandType.Attribute;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.gcm.RegistrationIntentService;
import com.obronex.cumulus.mdg.MdgProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DominionDevice;
import standin.Relay;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServices.class)
public class PushTest {
    /** Play services' answer: Robolectric's own (SERVICE_INVALID), or the one a test sets. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        /**
         * Static so a test can set it before the app asks; null defers to the default answer, and
         * tearDown restores null so one test's answer cannot leak into the next.
         */
        static Integer answer;
        @RealObject GoogleApiAvailability real;

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Goes through the Direct method of Real because calling
            // real.isGooglePlayServicesAvailable would land in this shadow again; the reflector
            // runs the implementation this shadow replaces.
            return answer != null ? answer : reflector(Real.class, real).isGooglePlayServicesAvailable(context);
        }

        @ForType(GoogleApiAvailability.class)
        interface Real {
            @Direct int isGooglePlayServicesAvailable(Context context);
        }
    }

    /** A Marker screen (MainActivity, ...): it connects to the house. */
    public static class Screen extends Activity implements Marker { }

    /**
     * JUnit builds a new PushTest per test, so each test reads the preferences the app writes its
     * token to.
     */
    private final SharedPreferences prefs = CumulusApplication.getPreferences();

    @After
    public void tearDown() {
        PlayServices.answer = null;
        DominionDevice.stopHouse();
        Relay.stop();
    }

    /**
     * Up to 500 rounds of idling the main looper, so posted work runs, and sleeping 20 ms, so
     * other threads progress: about 10 seconds before the final assert fails.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The host's part: FCM has issued a token, which FirebaseInstanceId keeps in its store. */
    private void issueToken(String token) {
        // Android starts the manifest's FirebaseInitProvider with the process; Robolectric does not.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.obronex.devi.smartapp.firebaseinitprovider");
        FirebaseInstanceId.getInstance(); // opens its store
        // Writes the token entry into the store's own preferences file; commit finishes the write
        // before the service below is started.
        CumulusApplication.getAppContext().getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|100000000000|*", "{\"token\":\"" + token + "\",\"appVersion\":\"12214\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
    }

    @Test
    public void theRegistrationStartsOnlyWhenPlayServicesAreThere() {
        MdgProxy.activateDemo();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With Robolectric's default answer a dialog shows and no service is started.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(main.get()).getNextStartedService());

        PlayServices.answer = ConnectionResult.SUCCESS;
        // Pausing and resuming makes the activity check again, now getting SUCCESS.
        main.pause().resume();
        assertEquals(RegistrationIntentService.class.getName(),
                shadowOf(main.get()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theRegistrationStoresTheTokenAndARefreshReplacesIt() throws Exception {
        issueToken("token-1");
        Robolectric.buildService(RegistrationIntentService.class).create().startCommand(0, 1);
        // Polled, since the token may be stored after startCommand returns.
        await(() -> "token-1".equals(prefs.getString("pushRegistrationToken", null)));

        issueToken("token-2");
        // The new token is both in the store and passed to onNewToken, so either source gives
        // token-2.
        Robolectric.buildService(FirebaseNotificationService.class).create().get().onNewToken("token-2");
        await(() -> "token-2".equals(prefs.getString("pushRegistrationToken", null)));
    }

    @Test
    public void eachThermostatIsToldTheTokenAndTheSubscriptions() throws Exception {
        Relay.start();
        final List<DominionDevice> devices = DominionDevice.startHouse().subList(0, 3);
        HouseManager houses = HouseManager.getInstance();
        Integer houseId = houses.addHouse("Home");
        for (DominionDevice d : devices) {
            houses.setupHouse(d.peerId, d.peerId, houseId, "Living");
        }
        houses.selectHouse(houseId);
        // Mask 3 must reach each device as its subscriptions in four bytes, lowest first: {3, 0,
        // 0, 0}.
        houses.setNotificationMask(houseId, 3);
        // Screen adds nothing to Activity, so only its being a Marker can start the push to the
        // devices.
        Robolectric.buildActivity(Screen.class).setup();
        // Any value counts here; the loop below shows it is an empty array while no token is
        // stored.
        await(() -> devices.stream().allMatch(d -> d.get(Attribute.MDG_PAIRING_NOTIFICATION_TOKEN) != null));
        for (DominionDevice d : devices) {
            assertArrayEquals(new byte[0], d.get(Attribute.MDG_PAIRING_NOTIFICATION_TOKEN));
            assertArrayEquals(new byte[]{3, 0, 0, 0}, d.get(Attribute.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS));
        }

        // No screen is started again: storing the token alone must reach every device.
        prefs.edit().putString("pushRegistrationToken", "tok").apply();
        // A length byte, then the characters: tok has 3, giving {3, 't', 'o', 'k'}.
        final byte[] token = {3, 't', 'o', 'k'};
        await(() -> devices.stream().allMatch(d -> Arrays.equals(token, d.get(Attribute.MDG_PAIRING_NOTIFICATION_TOKEN))));
    }

    private NotificationManager shown;

    private Notification receive(RemoteMessage message) {
        // A fresh service per message; only notification id 1 is read back, and shown keeps its
        // manager for channel and count checks.
        FirebaseNotificationService service = Robolectric.buildService(FirebaseNotificationService.class).create().get();
        service.onMessageReceived(message);
        shown = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(shown).getNotification(1);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aMessageIsShownOnTheChannelAndOpensTheMainScreen() {
        // A data-only message: its alarm value must become the text, under the app name as title
        // and on devi_push_channel.
        Notification n = receive(new RemoteMessage.Builder("server").addData("alarm", "Window open in Kitchen").build());
        assertEquals("devi_push_channel", n.getChannelId());
        assertEquals("devi_push_channel", shown.getNotificationChannel("devi_push_channel").getId());
        assertEquals("Cumulus", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Window open in Kitchen", text(n));
        assertEquals("com.obronex.cumulus.app.MainActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aNotificationShowsItsBodyAndEachMessageReplacesTheLast() {
        Bundle message = new Bundle();
        // Built from a Bundle so it carries gcm.n. keys, which RemoteMessage reads as a
        // notification part; its body must become the text.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.body", "Low temperature in Bedroom");
        message.putString("room", "Bedroom");
        assertEquals("Low temperature in Bedroom", text(receive(new RemoteMessage(message))));

        assertEquals("Floor too warm", text(receive(new RemoteMessage.Builder("server").addData("alarm", "Floor too warm").build())));
        // Two messages left one notification: the second replaced the first under the same id.
        assertEquals(1, shadowOf(shown).size());
    }
}
