/*
 * Connects the MdgLib library to the app. A single, lazily built instance passes itself to
 * MdgLib.getInstance and answers the library's callbacks from its own preferences file, the
 * AccountManager peer list and facts about the device. It forwards pairing, routing, data and
 * control events to registered MdgClient.Listener objects. Every event is reposted to the main
 * looper, and each dispatch loops over a copy of the listener list. Calls placed through
 * placeRemoteCall or placeLocalCall are wrapped in MdgPeerConnection objects and kept in a map
 * keyed by the library's MdgLib.b value. Routing callbacks add or drop entries in that map, and
 * data callbacks look them up.
 */
package com.obronex.cumulus.mdg;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.util.CumulusUtils;
import com.trifork.mdglib.MdgLib;
import com.trifork.mdglib.a_2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Library client, meant to be used through getInstance. Library callbacks are reposted to the main
 * thread before listeners see them.
 */
public class MdgLibClient extends com.trifork.mdglib.a.b {


    /**
     * Set once by getInstance under the class lock, then returned on every later call.
     */
    private static MdgLibClient instance;
    /**
     * The same file is returned to the library by c() and read directly by hasValidPrivateKey.
     */
    private final SharedPreferences prefs;
    public final MdgLib lib;
    /**
     * A plain list. Dispatch never iterates it directly, only a copy taken inside the posted
     * runnable.
     */
    private List<MdgClient.Listener> listeners = new ArrayList<>();
    /**
     * Filled by the two place-call methods and by a connected routing state, emptied per key by
     * any other routing state, and read by the data callback.
     */
    private Map<MdgLib.b, MdgPeerConnection> peerConnections = new HashMap<>();

    /**
     * Stays null until the first successful getCpuInfo, which may cache an empty string.
     */
    private String cpuInfoCache = null;
    private String deviceTypeCache = null;
    /**
     * Written by b, read by a(int) and d. It is never cleared, so a later b call simply replaces
     * it.
     */
    private String pairedPeer;
    /**
     * Snapshot of the account peer ids, rebuilt when a(int) is called with index 0 or before any
     * snapshot exists.
     */
    private List<String> pairedPeers;

    public MdgLibClient(Context ctx) {
        // This preferences file name must match the one read in hasValidPrivateKey.
        prefs = ctx.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        // Registers this object with the library while it is being constructed, so prefs must
        // already be set at this point.
        lib = MdgLib.getInstance(this);
    }


    /**
     * Works from a Context alone, without building the client or the library, by opening the same
     * preferences file directly.
     */
    public static boolean hasValidPrivateKey(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("mdgLibClient", Context.MODE_PRIVATE);
        String key = prefs.getString("tdg.lib.private.key", null);
        // A stored key is only examined on API 23 and above, and only when it is longer than 64
        // characters. An absent or shorter key yields false.
        if (key != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            com.trifork.mdglib.a.a keyManager = com.trifork.mdglib.a.a.a();
            if (key.length() > 64) {
                try {
                    keyManager.a(key);
                } catch (Exception e) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Duplicates are not checked: a listener added twice is called twice for each event, and one
     * removeListener call drops only one of those entries.
     */
    public void addListener(MdgClient.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(MdgClient.Listener listener) {
        listeners.remove(listener);
    }


    /**
     * Returns the wrapper at once. Its connected or failed state arrives later through the routing
     * callback, which finds this same wrapper in the map.
     */
    public MdgPeerConnection placeRemoteCall(String peer_id, String service, int timeout) {
        Log.d("MdgLibClient", "Place call remote, peerId=" + peer_id);
        // The wrapper is stored under the library handle, so later routing and data callbacks for
        // this handle resolve to the same object. A null handle makes the wrapper constructor
        // throw.
        MdgLib.b tpc = lib.placeCallRemote(peer_id, service, timeout);
        MdgPeerConnection res = new MdgPeerConnection(tpc);
        peerConnections.put(tpc, res);
        return res;
    }

    public MdgPeerConnection placeLocalCall(String peer_id, String service, String addr, int port, int timeout) {
        Log.d("MdgLibClient", "placeCallLocal, peerId=" + peer_id);
        // Same bookkeeping as placeRemoteCall.
        MdgLib.b tpc = lib.placeCallLocal(peer_id, service, addr, port, timeout);
        MdgPeerConnection result = new MdgPeerConnection(tpc);
        peerConnections.put(tpc, result);
        return result;
    }


    /**
     * The string is passed to the library unchanged.
     */
    public void pairRemote(String otp) {
        lib.pairRemote(otp);
    }

    public void enableConnect() {
        lib.setConnectSwitch(true);
    }

    public void disableConnect() {
        lib.setConnectSwitch(false);
    }


    /**
     * Lazy singleton. The context is used only on the first call.
     */
    public static synchronized MdgLibClient getInstance(Context ctx) {
        // Because the method is synchronized, concurrent first calls build only one client.
        if (instance == null) {
            instance = new MdgLibClient(ctx);
        }
        return instance;
    }


    /**
     * Hands the library the preferences file that also holds the key checked by
     * hasValidPrivateKey.
     */
    @Override
    protected SharedPreferences c() {
        return prefs;
    }


    @Override
    public void b(String peerId) {
        // Kept in memory only. a(int) serves it at the index equal to the account peer count.
        this.pairedPeer = peerId;
        Log.d("MdgLibClient", "addPairing from MDGLIb for device " + this.pairedPeer + " ignored.");
    }

    /**
     * Only logs. Nothing is removed, and pairedPeer keeps its value even when it is this peer.
     */
    @Override
    public void c(String peerId) {
        Log.d("MdgLibClient", "removePairing from MDGLIb for device " + peerId + " ignored.");
    }

    @Override
    public String a(int index) {
        // Index 0 refreshes the snapshot from AccountManager. Later indexes read that same
        // snapshot.
        if (index == 0 || pairedPeers == null) {
            // The peer ids are copied into a new list, so changes in AccountManager show up only
            // after the next index 0 call.
            pairedPeers = new ArrayList<>(AccountManager.getInstance().getPeerIds());
        }
        String result;
        // With two account peers, indexes 0 and 1 return them. Index 2 returns pairedPeer, which
        // may be null. Index 3 and above return null.
        if (index < pairedPeers.size()) {
            result = pairedPeers.get(index);
            Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb. i=" + index + ", peerId=" + result);
        } else if (index == pairedPeers.size()) {
            result = this.pairedPeer; // Set at pairing time.
            Log.d("MdgLibClient", "Setting share to/from pairing to: " + result);
        } else {
            result = null;
            Log.d("MdgLibClient", "Finished settings pairings");
        }
        return result;
    }

    @Override
    public boolean d(String peerId) {
        Log.d("MdgLibClient", "loadPairingByIndex from MDGLIb - saying no. Need changing once we do p2p pairing transfers");
        // True only for the peer stored by b.
        return pairedPeer != null && pairedPeer.equals(peerId);
    }


    @Override
    public void a(final MdgLib.d state) {
        Log.d("MdgLibClient", "pairingStateChanged: " + state);
        // Listeners run on the main thread. The list is copied, so a listener may add or remove
        // listeners during dispatch.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //noinspection unchecked
                for (MdgClient.Listener listener : new ArrayList<>(listeners)) {
                    // A fresh MdgPairingState is built for each listener, so listeners never share
                    // one object.
                    MdgPairingState st = new MdgPairingState(state);
                    listener.onPairingStateChanged(st);
                }
            }
        });
    }


    @Override
    public void a(final MdgLib.b tpc, final MdgLib.c state) {
        Log.d("MdgLibClient", "Routing state changed, tpc=" + tpc + ", state=" + state);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The wrapper is looked up before any removal, so listeners still receive it for a
                // dropped handle. A handle the map has never seen yields null on non-connected
                // states.
                MdgPeerConnection connection = peerConnections.get(tpc);
                if (state == MdgLib.c.mdg_routing_connected) {
                    if (connection == null) {
                        // Creates a wrapper for connections that became connected without
                        // placeRemoteCall or placeLocalCall.
                        connection = new MdgPeerConnection(tpc);
                        peerConnections.put(tpc, connection);
                    }
                } else { // Error or dropped connection
                    // Removal happens before dispatch, so data arriving for this key afterwards
                    // finds no wrapper.
                    peerConnections.remove(tpc);
                }
                // An unmapped state throws here, inside the posted runnable on the main thread.
                RoutingState s = RoutingState.fromLibState(state);
                //noinspection unchecked
                for (MdgClient.Listener listener : new ArrayList<>(listeners)) {
                    // The connection may be null here, so listeners must handle a null wrapper.
                    listener.onPeerStateChanged(connection, s);
                }
            }
        });
    }


    @Override
    public void a(final MdgLib.b tpc, final byte[] data) {
        Log.d("MdgLibClient", "incomingDataFromPeer: " + tpc);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // This is null when the handle is not mapped, for example after a non-connected
                // routing state removed it.
                MdgPeerConnection conn = peerConnections.get(tpc);
                //noinspection unchecked
                for (MdgClient.Listener listener : new ArrayList<>(listeners)) {
                    // Every listener receives the same byte array object, and the array is not
                    // copied before it is posted.
                    listener.onPeerDataReceived(conn, data);
                }
            }
        });
    }


    @Override
    public void a(MdgLib.a state) {
        Log.d("MdgLibClient", "controlStateChanged: " + state);
        // Converted by ordinal, so ControlState.fromCode must follow the library enum's order.
        final ControlState st = ControlState.fromCode(state.ordinal());
        // The conversion runs on the calling thread before posting, and only the converted value
        // is captured by the runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                //noinspection unchecked
                for (MdgClient.Listener listener : new ArrayList<>(listeners)) {
                    listener.onControlStateChanged(st);
                }
            }
        });
    }


    public void enablePairing(int seconds) {
        // Always disables first, so each call starts pairing mode afresh for the given seconds.
        lib.disablePairingMode();
        lib.enablePairingMode(seconds);
    }

    public void disablePairing() {
        lib.disablePairingMode();
    }


    @Override
    public void a(Throwable ex) {
        // The exception is only logged at debug level. It is not rethrown and is not passed to
        // listeners.
        Log.d("MdgLibClient", "caught exception ", ex);
    }


    @Override
    public a_2 f() {
        // A new object is built on every call, from four fixed host and port entries, a
        // one-element string list and null.
        List<a_2.a> bootnodes = new ArrayList<>(4);
        bootnodes.add(new a_2.a("203.0.113.10", 443));
        bootnodes.add(new a_2.a("203.0.113.12", 443));
        bootnodes.add(new a_2.a("203.0.113.20", 443));
        bootnodes.add(new a_2.a("203.0.113.22", 443));
        return new a_2(bootnodes,
                Collections.singletonList("7eb219940becd950fffdde114729a902ceed93cfc5e112b5d52daa18e7a53d30"),
                null);
    }


    @Override
    public String d() {
        return null;
    }


    @Override
    public boolean e(String peerId) {
        // Returns true for every argument, including null.
        return true;
    }

    public String getLocalId() {
        return lib.whoAmI();
    }


    @Override
    public Properties h() {
        // Rebuilt on every call. Battery and network type are read fresh, while device type and
        // CPU info are cached.
        return buildClientProperties();
    }

    /**
     * The fixed build fields are set first, so they are present even when the device lookups below
     * fail.
     */
    private Properties buildClientProperties() {
        Properties properties = new Properties();
        properties.setProperty("app.package.name", "com.obronex.devi.smartapp");
        properties.setProperty("app.display.name", "release");
        properties.setProperty("app.flavor.name", "deviPlayDominion");
        properties.setProperty("app.version.name", "Android-1.0.8");
        properties.setProperty("app.version.code", String.valueOf(12214));
        properties.setProperty("app.git.sha", "6f75d3317747c083b8c17e8b9c98cad5615ce36d");
        properties.setProperty("app.build.time", "2018-07-02T08:18Z");
        // The API level as a number, for example "Android API 23".
        properties.setProperty("app.device.os", "Android API " + Build.VERSION.SDK_INT);

        // A failure here keeps the build fields and any device fields already set. Later fields
        // are left out.
        try {
            properties.setProperty("app.device.type", getDeviceType());
            properties.setProperty("app.device.battery", String.valueOf(getBatteryLevel()));
            properties.setProperty("app.cpu.info", getCpuInfo());
            properties.setProperty("app.network.type", CumulusUtils.getNetworkType());
        } catch (Exception e) {
            Log.e("MdgLibClient", "clientProps failed, only partial info", e);
        }

        Log.d("MdgLibClient", "Connect properties:" + properties.toString());

        return properties;
    }

    private float getBatteryLevel() {
        // A null receiver returns the current sticky battery broadcast without registering a
        // receiver.
        Intent batteryStatus = CumulusApplication.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            return -1.0f;
        }
        // The default of -1 marks a missing extra, and the check below turns it into a result of
        // -1.0.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level == -1 || scale == -1) {
            return -1.0f;
        }
        // Percentage, for example level 45 of scale 50 gives 90.0. The method returns -1.0 when
        // the broadcast or an extra is missing.
        return ((float) level / (float) scale) * 100.0f;
    }

    private String getCpuInfo() {
        // Read once. An empty result from a missing or unreadable file is cached too.
        if (cpuInfoCache != null) {
            return cpuInfoCache;
        }
        StringBuilder builder = new StringBuilder();
        // The existence check means a missing file gives an empty result without throwing.
        if (new File("/proc/cpuinfo").exists()) {
            FileReader fr = null;
            // Only IOException is caught here. Any other exception reaches buildClientProperties,
            // leaves cpuInfoCache unset and drops the remaining properties.
            try {
                fr = new FileReader(new File("/proc/cpuinfo"));
                BufferedReader br = new BufferedReader(fr);
                String line;
                boolean processorbuilt = false;
                while ((line = br.readLine()) != null) {
                    // Only the first usable "Processor" line is kept, but every "Hardware" line is
                    // appended. For example, "Processor : X" and "Hardware : Y" give "Processor:X,
                    // Hardware:Y".
                    if (!processorbuilt) {
                        processorbuilt = appendCpuField(builder, line, "Processor");
                    }
                    appendCpuField(builder, line, "Hardware");
                }
            } catch (IOException e) {
                //assume none
            } finally {
                // Only the FileReader is closed, and any error while closing is ignored.
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        cpuInfoCache = builder.toString();
        return cpuInfoCache;
    }

    private boolean appendCpuField(StringBuilder b, String line, String key) {
        // The match is a case-sensitive prefix match, so a line such as "processor : 0" is not
        // taken.
        if (line.startsWith(key)) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // The value starts two characters after the colon, skipping the colon and one
                // separator. A line with nothing beyond that adds nothing and returns false.
                int v = colon + 2;
                // For example, "Hardware : X" has its colon at 9, so v is 11 and "X" is appended.
                // "Hardware :" alone is skipped.
                if (v < line.length()) {
                    if (b.length() > 0) {
                        b.append(", ");
                    }
                    b.append(key).append(':').append(line.substring(v));
                    return true;
                }
            }
        }
        return false;
    }

    private String getDeviceType() {
        if (deviceTypeCache != null) {
            return deviceTypeCache;
        }
        String manufacturer = (Build.BRAND != null ? Build.BRAND : "");
        String model = (Build.MODEL != null ? Build.MODEL : "");
        // The brand is prefixed unless the model already starts with it, ignoring case. For
        // example, brand "Abc" and model "Z1" give "Abc Z1", while model "abc Z1" is left as is.
        if (!model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            model = manufacturer + " " + model;
        }
        deviceTypeCache = model;
        return deviceTypeCache;
    }
}
