/*
 * Static facade that sends every MDG call to whichever of two MdgClient backends is active: the
 * demo client from DominionClient or a real MdgClientAdapter. getInstance must run first with a
 * Context, because only the constructor assigns the backends; until then the static methods reach
 * a null active field. The real backend is chosen unless building it threw, in which case the demo
 * stays active. activateRealMdg and activateDemo swap backends at runtime, and controlState is a
 * shared static read through isControlConnected.
 */
package com.obronex.cumulus.mdg;

import android.content.Context;
import android.util.Log;

import com.obronex.cumulus.core.HouseManager;

public class MdgProxy {


    /**
     * Package-visible, so other classes in this package can read or set it directly; disconnect
     * resets it to control_not_desired.
     */
    static ControlState controlState = ControlState.control_not_desired;

    private static MdgProxy instance;
    private static MdgClient demoBackend;
    private static MdgClient realBackend;
    private static MdgClient active;

    private MdgProxy(Context ctx) {
        demoBackend = DominionClient.getInstance();
        try {
            realBackend = createBackend(ctx);
            active = realBackend;
        } catch (Exception e) {
            Log.e("MdgProxy", "No Mdglib for this platform was able to start. Not creating real Mdg client.", e);
            active = demoBackend;
        }
    }

    public static void connect() {
        Log.d("MdgProxy", "Connecting to MDG.");
        active.start();
    }

    public static boolean isDemoActive() {
        return active == demoBackend;
    }

    public static MdgProxy getInstance(Context ctx) {
        // The Context is used only on the first call; later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new MdgProxy(ctx);
        }
        return instance;
    }

    public static void setControlState(ControlState state) {
        controlState = state;
    }

    public static boolean isControlConnected() {
        return controlState == ControlState.control_connected;
    }

    public static String getActiveId() {
        return active.getLocalName();
    }

    private static MdgClient createBackend(Context ctx) {
        return new MdgClientAdapter(ctx);
    }


    public static PeerConnection connectToPeer(String peerId, String service) {
        try {
            // An MdgException turns into a null return, so callers must check for null rather than
            // catch.
            return active.placeCall(peerId, service, 10);
        } catch (MdgException e) {
            Log.e("MdgProxy", "failed to setPeerConnection to peer.", e);
            return null;
        }
    }


    public static boolean activateRealMdg() {
        // Returns false when real is already active or was never built. The demo backend is
        // stopped, but the real one is not started here; connect starts it.
        if (active == realBackend || realBackend == null) {
            return false;
        }
        Log.d("MdgProxy", "makeRealMdgActive: ");
        demoBackend.stop();
        active = realBackend;
        return true;
    }


    public static boolean hasRealMdg() {
        return realBackend != null;
    }


    public static boolean activateDemo() {
        if (active == demoBackend) {
            return false;
        }
        Log.d("MdgProxy", "makeDemoActive: ");
        try {
            // disconnect stops the current backend and resets controlState; any Throwable from it
            // is swallowed so the switch to demo still happens.
            disconnect();
        } catch (Throwable t) {
        }
        active = demoBackend;
        return true;
    }


    /**
     * Drops the demo house's selection; the first real house, if any, is selected.
     */
    public static void clearSession() {
        HouseManager.getInstance().selectHouse(-1);
    }

    public static void disconnect() {
        // Control state is reset before stop runs, so isControlConnected reports false even if
        // stop throws.
        setControlState(ControlState.control_not_desired);
        active.stop();
        Log.d("MdgProxy", "Disconnected from MDG.");
    }

    public static boolean pair(String otp) {
        try {
            Log.d("MdgProxy", "Pairing with remote peer on :0");
            active.pairRemote(otp);
            return true;
        } catch (MdgException e) {
            Log.e("MdgProxy", e.getMessage(), e);
            return false;
        }
    }

    public static void startPairing() {
        int duration_s = 120;
        active.enablePairing(duration_s);
    }

    public static void stopPairing() {
        active.disablePairing();
    }

    public static void addListener(MdgClient.Listener listener) {
        // Listeners attach to the backend active at call time and are not moved when activateDemo
        // or activateRealMdg switches backends.
        active.addListener(listener);
    }

    public static void removeListener(MdgClient.Listener listener) {
        active.removeListener(listener);
    }

    public static boolean isAvailable() {
        // Returns true whichever backend exists, even when no real backend could be built.
        return true;
    }

    public static boolean startWifiBootstrap(String addr, int port) {
        try {
            Log.d("MdgProxy", "Performing wifi bootstrap with local peer on " + addr + ":" + port);
            // The peer id is passed as null with the fixed service name "wifi-bootstrap"; failure
            // comes back as false rather than an exception.
            active.placeLocalCall(null, "wifi-bootstrap", addr, port, 10);
            return true;
        } catch (MdgException e) {
            Log.e("MdgProxy", "Caught exception when performing wifi bootstrap", e);
            return false;
        }
    }
}
