/*
 * Moves the phone onto an open Wi-Fi access point of a device and pairs with it over a peer
 * connection, as a singleton state machine run by a main-looper handler. start registers a
 * receiver that fills scanResults from Wi-Fi scans. connect or startScan then set the first state
 * and post run, which posts itself again every 500 ms while moving from SCANNING through
 * CONNECTING_TO_AP, CONNECTING_TO_PEER, AWAITING_CONFIRM and AWAITING_DATA to CONNECTED. The peer
 * callback fills dataSession with the device's values; run reads them to pick each step, and
 * getters such as getStringValue and getNetworkList read them too. A timeout or failure leads to
 * UNCONNECTED, which stops the loop, closes the peer, hands the device network and savedSsid to
 * WifiUtil.removeNetworkAndConnect, and tells the listener through a ConnectionEvent.
 */
package com.obronex.cumulus.app.firstuse;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.PoorNetworkAvoidanceHelper;
import com.obronex.cumulus.app.firstuse.setup.flow.BootstrapV21;
import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.cumulus.app.firstuse.setup.flow.LegacyBootstrap;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiUtil;
import com.obronex.cumulus.core.DeviceDataModel;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.cumulus.util.CumulusUtils;
import com.obronex.cumulus.mdg.MdgClient;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.mdg.MessageBuilder;
import com.obronex.cumulus.mdg.PeerConnection;
import com.obronex.cumulus.mdg.RoutingState;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class LocalConnectManager implements Runnable {

    private final String logTag = "LocalConnectManager";

    public static final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Puts the stronger level first: for levels -40 and -70, right minus left is -70 - (-40) =
     * -30, which is negative, so -40 sorts ahead.
     */
    static final Comparator rssiComparator = new Comparator() {
        public int compare(Object left, Object right) {
            return compareLevels((ScanResult) left, (ScanResult) right);
        }

        public int compareLevels(ScanResult left, ScanResult right) {
            return right.level - left.level;
        }
    };

    /**
     * Lower-case SSID prefixes that mark a device network. hasKnownPrefix lower-cases the SSID
     * before matching, so "Smart Thermostat 01" matches.
     */
    public static final List<String> devicePrefixes = Collections.unmodifiableList(Arrays.asList(
            "dominion",
            "devireg smart",
            "smart thermostat"
    ));

    /**
     * One shared message, built once by the static block with a null value under the
     * pending-pairing key, which sendHeartbeat resends unchanged.
     */
    public static final MessageBuilder outgoingMessage = new MessageBuilder();

    static {
        outgoingMessage.writeNull(
                ProtocolConstants.INSTANCE.mdgType,
                ProtocolConstants.INSTANCE.pendingPairingKey
        );
    }

    /**
     * Outcomes delivered to the StateListener, which is the context given to start.
     */
    public enum ConnectionEvent {
        CONFIRMATION_REQUIRED,
        WAITING_FOR_DATA,
        CONNECTION_ESTABLISHED,
        WIFI_NOT_FOUND,
        MANUAL_WIFI_NEEDED,
        CONNECTION_FAILED
    }

    public interface StateListener {
        void onConnectionEvent(ConnectionEvent event);
    }

    /**
     * An SSID kept as raw bytes with a signal value. compareTo puts the higher signal first, in
     * the same order rssiComparator gives scan results.
     */
    public static class NetworkEntry implements Comparable {
        public final byte[] ssid;
        // Signal level
        public final int signal;

        public NetworkEntry(byte[] ssid, int signal) {
            this.ssid = ssid;
            this.signal = signal;
        }

        @Override
        public int compareTo(Object another) {
            return ((NetworkEntry) another).signal - signal;
        }
    }

    /**
     * Progress of the connection. run's switch acts on the current state, and setStateWithNotify
     * does the entry work for a new one.
     */
    private enum ConnectionState {
        UNCONNECTED,
        SCANNING,
        CONNECTING_TO_AP,
        CONNECTING_TO_PEER,
        AWAITING_CONFIRM,
        AWAITING_DATA,
        CONNECTED
    }

    public boolean isConnected() {
        return state == ConnectionState.CONNECTED;
    }

    private final MdgClient.Listener peerCallback = new MdgClient.Listener() {
        @Override
        public void onPeerDataReceived(PeerConnection peer, byte[] data) {
            // Data is taken only from the peer stored at routing_connected, and only while
            // dataSession exists. Entering CONNECTING_TO_PEER clears dataSession, so packets that
            // arrive before the next routing_connected are logged and dropped.
            if (LocalConnectManager.this.peer != null && peer.getPeerId().equals(LocalConnectManager.this.peer.getPeerId()) && dataSession != null) {
                // Passes 1 for the first packet after each routing_connected and 0 for every
                // packet after it, as firstPacketPending says.
                dataSession.appendBytes(data, firstPacketPending ? 1 : 0);
                firstPacketPending = false;
            } else {
                Log.d(logTag, "Incoming data from unexpected peer: " + peer.getPeerId());
            }
        }

        @Override
        public void onPeerStateChanged(PeerConnection peer, RoutingState routingState) {
            // A newly routed peer replaces the stored one and gets an empty DeviceDataModel, which
            // run's CONNECTING_TO_PEER case then watches.
            if (routingState == RoutingState.routing_connected) {
                firstPacketPending = true;
                LocalConnectManager.this.peer = peer;
                dataSession = new DeviceDataModel();
            } else if (state == ConnectionState.CONNECTING_TO_PEER) {
                setState(ConnectionState.CONNECTING_TO_AP);
            } else if (state != ConnectionState.UNCONNECTED) {
                if (!resetRequested)
                    setState(ConnectionState.UNCONNECTED);
                else
                    Log.d(logTag, "reset = true");
            }
        }
    };

    private Context context;
    private StateListener listener;
    /**
     * True from a scan that connectToDevice starts until the next scan-results broadcast, so
     * repeated connect attempts do not start overlapping scans.
     */
    private boolean scanStarted = false;
    /**
     * Uptime in ms of the last heartbeat; sendHeartbeat compares against it.
     */
    private long lastSendTime;
    private PeerConnection peer;
    private WifiManager wifiManager;

    /**
     * Set on each routing_connected and cleared by the first data packet after it.
     */
    private boolean firstPacketPending;
    /**
     * Both are SystemClock.uptimeMillis values. stateStartTime drives the 10 s scan limit and the
     * 120 s overall limit in run, and connectStartTime drives the 30 s access-point limit.
     */
    private long stateStartTime, connectStartTime;
    /**
     * Posts to the main looper, so run always executes on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ConnectionState state = ConnectionState.UNCONNECTED;
    private DeviceDataModel dataSession;
    /**
     * The SSID the phone was on when start was called, handed to WifiUtil when the session ends.
     */
    private String savedSsid;
    private boolean resetRequested;

    /**
     * The latest scan list from wifiReceiver, deduplicated and strongest first. Entering SCANNING
     * empties it.
     */
    private List<ScanResult> scanResults = Collections.emptyList();

    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The filter in start also delivers network-state broadcasts, but only scan results
            // are handled here.
            if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Every results broadcast clears the flag, which lets connectToDevice start
                // another scan.
                scanStarted = false;
                Log.d(logTag, "Found networks");
                WifiManager wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                // Scan results are only read when the location permission is granted.
                if (ContextCompat.checkSelfPermission(c, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    List<ScanResult> results = wifiManager.getScanResults();
                    scanResults = sortAndDedupe(results);
                } else {
                    scanResults = Collections.emptyList();
                }


                Log.d(logTag, "Found networks: " + scanResults.size());
            }
        }
    };

    /**
     * Pairs the wifi-type key that holds one SSID scanned by the device with the key that holds
     * its strength.
     */
    private static class FieldPair {
        private final int key, subKey;

        public FieldPair(int key, int subKey) {
            this.key = key;
            this.subKey = subKey;
        }
    }

    /**
     * Ten slots where the device reports the networks it scanned; getNetworkList reads them in
     * this order.
     */
    private static final FieldPair[] keyPairs = new FieldPair[]{
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid0, ProtocolConstants.INSTANCE.scanStrength0),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid1, ProtocolConstants.INSTANCE.scanStrength1),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid2, ProtocolConstants.INSTANCE.scanStrength2),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid3, ProtocolConstants.INSTANCE.scanStrength3),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid4, ProtocolConstants.INSTANCE.scanStrength4),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid5, ProtocolConstants.INSTANCE.scanStrength5),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid6, ProtocolConstants.INSTANCE.scanStrength6),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid7, ProtocolConstants.INSTANCE.scanStrength7),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid8, ProtocolConstants.INSTANCE.scanStrength8),
            new FieldPair(ProtocolConstants.INSTANCE.scanSsid9, ProtocolConstants.INSTANCE.scanStrength9),
    };

    /**
     * Tries again to join the device access point. It starts a new scan only when none is in
     * flight, so scanResults keeps being refreshed while connecting.
     */
    private void connectToDevice(ScanResult deviceResult) {
        Log.d(logTag, "Starting scan and trying to connect");
        if (!scanStarted) {
            wifiManager.startScan();
            scanStarted = true;
        }
        WifiUtil.connectToWifi(context, deviceResult);
    }

    /**
     * Removes any queued run before posting, so calls do not stack up extra iterations.
     */
    public void scheduleRun(int delay) {
        handler.removeCallbacks(this);
        handler.postDelayed(this, delay);
    }
    public void setState(ConnectionState newState){
        setStateWithNotify(newState, true);
    }
    /**
     * Does the entry work for newState before storing it, so that work still sees the old state.
     * Passing false for notifyListener lets a caller send a different event from the default one,
     * as run does with MANUAL_WIFI_NEEDED and WIFI_NOT_FOUND.
     */
    public void setStateWithNotify(ConnectionState newState, boolean notifyListener) {
        Log.d(logTag, "SetState : " + newState);
        switch (newState) {
            // Emptying the results makes run's SCANNING case wait for the broadcast from this scan
            // instead of reusing old results.
            case SCANNING:
                scanResults = Collections.emptyList();
                wifiManager.startScan();
                stateStartTime = SystemClock.uptimeMillis();
                break;

            case CONNECTING_TO_AP:
                connectStartTime = SystemClock.uptimeMillis();
                break;

            case CONNECTING_TO_PEER:
                // Cleared so that the next routing_connected callback starts a fresh model; until
                // then run's CONNECTING_TO_PEER case does nothing.
                dataSession = null;
                break;

            case AWAITING_CONFIRM:
                stateStartTime = SystemClock.uptimeMillis();
                if (notifyListener) notifyListener(ConnectionEvent.CONFIRMATION_REQUIRED);
                break;

            case AWAITING_DATA:
                stateStartTime = SystemClock.uptimeMillis();
                if(notifyListener) notifyListener(ConnectionEvent.WAITING_FOR_DATA);
                break;

            case CONNECTED:
                if (notifyListener) notifyListener(ConnectionEvent.CONNECTION_ESTABLISHED);

                break;

            case UNCONNECTED:
                // Removes any queued iteration; a run already posted would also stop, because
                // isRunning is false in UNCONNECTED.
                handler.removeCallbacks(this);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    unbindProcessNetwork(context);
                }

                if (peer != null) {
                    peer.close();
                    peer = null;
                }
                // Looks for the device network in the last scan list; it is null when the list
                // holds no device network.
                ScanResult deviceNetwork = findDeviceNetwork(scanResults);
                WifiUtil.removeNetworkAndConnect(this.context, deviceNetwork, savedSsid);
                if (notifyListener) notifyListener(ConnectionEvent.CONNECTION_FAILED);
                break;
        }

        // Set after the entry work, so that work runs even when the state already equals newState.
        // For example, disconnect while UNCONNECTED calls WifiUtil.removeNetworkAndConnect again.
        state = newState;
    }

    @Override
    public void run() {
        // A run still queued after the state became UNCONNECTED ends here and does not reschedule.
        if (!isRunning()) {
            Log.d(logTag, "Stopping runnable. State=" + state);
            return;
        }

        // If scanning found a device network but 30 s of joining have failed, the user is asked to
        // join it by hand. For example, connectStartTime 1000 and uptime 31500 give 31000 < 31500.
        // With no device network in the list, the CONNECTING_TO_AP case reports WIFI_NOT_FOUND
        // instead.
        if (state == ConnectionState.CONNECTING_TO_AP && connectStartTime + 30 * 1000 < SystemClock.uptimeMillis() && findDeviceNetwork(scanResults) != null) {
            Log.d(logTag, "Unable to connect thermostat, ask user for manual connection");
            setStateWithNotify(ConnectionState.UNCONNECTED, false);
            notifyListener(ConnectionEvent.MANUAL_WIFI_NEEDED);
            return;
        }


        // Overall limit of 120 s from stateStartTime, which only SCANNING, AWAITING_CONFIRM,
        // AWAITING_DATA and connect() set.
        if (!isConnected() && stateStartTime + 120 * 1000 < SystemClock.uptimeMillis()) {
            Log.d(logTag, "Connection timout! State=" + state);
            setState(ConnectionState.UNCONNECTED);
            return;
        } else {
            Log.d(logTag, "Running. State=" + state);
        }

        switch (state) {
            case SCANNING:
                // Any non-empty list moves on; CONNECTING_TO_AP then decides whether a device
                // network is among the results.
                if (!scanResults.isEmpty()) {
                    setState(ConnectionState.CONNECTING_TO_AP);
                } else if (scanResults.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // If the setting cannot be read, locationOff stays false and the loop keeps
                    // waiting.
                    int mode = Settings.Secure.LOCATION_MODE_OFF;
                    boolean locationOff = false;
                    try {
                        mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                        locationOff = mode == Settings.Secure.LOCATION_MODE_OFF;
                    } catch (Settings.SettingNotFoundException e) {
                        Log.d(logTag, "Unable to get location setting", e);
                    }
                    if (locationOff) {
                        // Show dialog to activate location.
                        String title = context.getString(R.string.setup_enable_location_title);
                        String message = context.getString(R.string.setup_enable_location_body);
                        DialogHelper.showMessageDialog(context, title, message, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(intent);
                            }
                        });
                        // Returns without scheduleRun, so the loop stays stopped in SCANNING until
                        // connect or startScan posts it again.
                        return;
                    }
                } else if (stateStartTime + 10 * 1000 < SystemClock.uptimeMillis()) {
                    Log.d(logTag, "Connection timout! State=" + state);
                    setState(ConnectionState.CONNECTING_TO_AP);
                }

                break;

            case CONNECTING_TO_AP:
                // The first open network with a device prefix, which is the strongest one because
                // scanResults is sorted by signal.
                ScanResult deviceNetwork = findDeviceNetwork(scanResults);
                if (deviceNetwork == null) {
                    Log.d(logTag, "No wifi found");
                    // No device networks in scan result
                    setStateWithNotify(ConnectionState.UNCONNECTED,false);
                    notifyListener(ConnectionEvent.WIFI_NOT_FOUND);
                } else if (WifiUtil.isConnectedToSsid(context, deviceNetwork)) {
                    Log.d(logTag, "Connection to " + deviceNetwork.SSID + " established, performing bootstrap");
                    String gatewayIp = getGatewayIp();
                    // The gateway comes from getGatewayIp; a null or empty value makes this run
                    // join the access point again instead.
                    if (gatewayIp != null && !gatewayIp.equals("")) {
                        // On API 23 and later, bind the process to the Wi-Fi network.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            bindToWifiNetwork(context);
                        }
                        // The bootstrap target is the gateway at the fixed port 14641.
                        String gateWayAddr = gatewayIp + ":" + 14641;
                        Log.d(logTag, "Connecting to " + gateWayAddr + "...");
                        // On success the loop waits in CONNECTING_TO_PEER for the peer callback.
                        // On failure it joins the access point again and retries the bootstrap on
                        // the next run.
                        if (MdgProxy.startWifiBootstrap(gatewayIp, 14641)) {
                            Log.d(logTag, "MdgProxy.wifiBootstrap invoked.");
                            setState(ConnectionState.CONNECTING_TO_PEER);
                        } else {
                            Log.d(logTag, "Failed to connect to " + gateWayAddr + " locally.");
                            connectToDevice(deviceNetwork);
                        }
                    } else {
                        Log.d(logTag, "GatewayIP is empty!");
                        connectToDevice(deviceNetwork);
                    }
                } else {
                    // If the device network is disabled by poor network avoidance, wait for the next iteration.
                    boolean poorNetworkAvoidance = false;
                    try {
                        poorNetworkAvoidance = WifiUtil.isNetworkAddedButDisabled(context, deviceNetwork)
                                && PoorNetworkAvoidanceHelper.isPoorNetworkAvoidanceEnabled(context)
                                && PoorNetworkAvoidanceHelper.showAdvancedWifi(context);
                    } catch (Exception e) {
                        Log.d(logTag, "Exception while determining poorNetworkAvoidance", e);
                    }
                    // Returns before scheduleRun, so no further run is queued from this point; the
                    // loop starts again only when connect or startScan posts it.
                    if (poorNetworkAvoidance) {
                        return;
                    } else {
                        connectToDevice(deviceNetwork);
                    }
                }
                break;

            case CONNECTING_TO_PEER:
                if (dataSession != null) {
                    // With exactly one value received, the phone's id is sent only if that value
                    // is under the pending-pairing key. With more than one, the handshake is
                    // skipped and the loop goes straight to AWAITING_DATA.
                    if (dataSession.size() == 1) {
                        byte[] stateWord = getRawValue(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pendingPairingKey);
                        if (stateWord != null) sendInitialData();
                    } else if (dataSession.size() > 1) {
                        setState(ConnectionState.AWAITING_DATA);
                    }
                }
                break;

            case AWAITING_CONFIRM:
                if (dataSession != null) {
                    if (dataSession.size() > 1) {
                        setState(ConnectionState.AWAITING_DATA);
                    }
                }
                // Heartbeats go on while waiting for confirmation, and the 120 s limit counts from
                // the moment AWAITING_CONFIRM was entered.
                sendHeartbeat();

                break;

            case AWAITING_DATA:
                // Connected once both the pairing count and the system time have been received.
                if (dataSession != null
                        && dataSession.getValue(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pairingCountKey) != null
                        && getRawValue(ProtocolConstants.INSTANCE.systemType, ProtocolConstants.INSTANCE.systemTimeKey) != null) {
                    setState(ConnectionState.CONNECTED);
                }
                sendHeartbeat();
                break;
            case CONNECTED:
                // CONNECTED is exempt from the 120 s limit and only keeps sending heartbeats.
                sendHeartbeat();
                break;
            default:
                break;
        }
        // Every branch that does not return queues the loop again after 500 ms, including
        // CONNECTED.
        scheduleRun(500);
    }

    /**
     * Picks the lookup by API level: BootstrapV21 from Lollipop on, LegacyBootstrap before it.
     */
    private String getGatewayIp() {
        String gateway;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gateway = new BootstrapV21().getGatewayIp(context);
        } else {
            gateway = new LegacyBootstrap().getGatewayIp(context);
        }
        return gateway;
    }

    private void sendHeartbeat() {
        // Sends only with a peer and only when more than 1000 ms have passed. With run calling
        // every 500 ms from lastSendTime 0, sends happen at 0, 1500 and 3000, so every third call
        // sends.
        if (peer != null && lastSendTime + 1000 < SystemClock.uptimeMillis()) {
            peer.sendMessage(outgoingMessage);
            lastSendTime = SystemClock.uptimeMillis();
        }
    }

    /* Singleton */
    private static final LocalConnectManager instance;

    static {
        // Created when the class is initialised; start must still be called before the connection
        // methods, which use context and wifiManager.
        instance = new LocalConnectManager();
    }

    private LocalConnectManager() {
        // Hide constructor
    }

    public static LocalConnectManager getInstance() {
        return instance;
    }

    /**
     * Ends any session without a CONNECTION_FAILED event and detaches the peer callback, so peer
     * events no longer reach this instance.
     */
    public void disconnect() {
        setStateWithNotify(ConnectionState.UNCONNECTED, false);
        // Remove peer listener
        MdgProxy.removeListener(peerCallback);
    }

    /**
     * Reports an existing connection at once. Otherwise it resets quietly, attaches the peer
     * callback again and restarts the loop from SCANNING.
     */
    public void startScan() {
        if (state == ConnectionState.CONNECTED) {
            notifyListener(ConnectionEvent.CONNECTION_ESTABLISHED);
        } else {
            disconnect();
            if (state == ConnectionState.UNCONNECTED) {
                MdgProxy.addListener(peerCallback);
                handler.removeCallbacks(this);
                Log.d(logTag, "Started scanning for networks.");
                setState(ConnectionState.SCANNING);
                handler.post(this);
            }
        }
    }

    /**
     * The argument must be both a Context and a StateListener. Calling start again first
     * unregisters from the previous context.
     */
    public <T extends Context & StateListener> void start(T context) {
        if (this.context != null) {
            unregister();
        }
        this.listener = context;
        this.context = context;

        // Read before any switch to the device network, so the user's original network can be
        // handed back to WifiUtil later.
        savedSsid = WifiUtil.getConnectedSsid(context);

        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Scanning and joining need Wi-Fi, so it is turned on here if it is off.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the given context; unregister removes it from that context.
        context.registerReceiver(wifiReceiver, filter);
    }

    public boolean isRunning() {
        return state != ConnectionState.UNCONNECTED;
    }

    /**
     * Reads a 4-byte revision and a 2-byte build value from dataSession. They are compared in
     * order: software revision, then git revision, then year build.
     */
    public boolean isFirmwareOlderThan(int requiredSwRevision, int requiredGitRevision, int requiredYearBuild) {
        byte[] swRev = getRawValue(ProtocolConstants.INSTANCE.deviceGlobalType, ProtocolConstants.INSTANCE.revisionKey);
        byte[] gitRev = getRawValue(ProtocolConstants.INSTANCE.deviceGlobalType, ProtocolConstants.INSTANCE.softwareBuildRevisionKey);

        if (swRev != null && swRev.length == 4 && gitRev != null && gitRev.length == 2) {
            // Only bytes 1 and 0 of the 4-byte revision are used, as the software revision and the
            // git revision.
            int realSwRevision = swRev[1] & 0xFF;
            int realGitRevision = swRev[0] & 0xFF;
            int realYearBuild = (gitRev[0] & 0xFF);
            // Little-endian: gitRev {0x10, 0x02} gives 0x0210 = 528.
            realYearBuild |= (gitRev[1] & 0xFF) << 8;

            // For example, a device with 3/5/528 is older than a requirement of 3/6/0, because git
            // revision 5 < 6 decides before the year is compared.
            return (realSwRevision < requiredSwRevision
                    || realSwRevision == requiredSwRevision && realGitRevision < requiredGitRevision
                    || realSwRevision == requiredSwRevision && realGitRevision == requiredGitRevision
                    && realYearBuild < requiredYearBuild);
        }

        // We return true by default
        return true;
    }

    /**
     * True when the phone is already on a device network from the last scan and the gateway lookup
     * returns non-null. An empty string still counts here, though run later treats it as no
     * gateway.
     */
    public boolean isWifiBootstrapped() {
        ScanResult deviceNetwork = findDeviceNetwork(scanResults);
        if (deviceNetwork != null && WifiUtil.isConnectedToSsid(context, deviceNetwork)) {
            return getGatewayIp() != null;
        }
        return false;
    }

    public void connect() {
        if (state == ConnectionState.CONNECTED) {
            notifyListener(ConnectionEvent.CONNECTION_ESTABLISHED);
        } else {
            // When already on the device Wi-Fi, scanning is skipped and the loop starts at
            // CONNECTING_TO_AP using scanResults from the earlier scan, with the 120 s limit
            // counted from now.
            if (isWifiBootstrapped()) { // If network is previously bootstrapped
                // Resets quietly and removes the peer callback before adding it again.
                setStateWithNotify(ConnectionState.UNCONNECTED, false);
                MdgProxy.removeListener(peerCallback);

                if (state == ConnectionState.UNCONNECTED) {
                    if (peer != null) {
                        peer.close();
                        peer = null;
                    }
                    MdgProxy.addListener(peerCallback);
                    handler.removeCallbacks(this);
                    Log.d(logTag, "Starting with wifi connection already established");
                    stateStartTime = SystemClock.uptimeMillis();
                    setState(ConnectionState.CONNECTING_TO_AP);
                    handler.post(this);
                }
            } else { // if not scan networks first and then bootstrap
                startScan();
            }
        }
    }

    public String getPeerId() {
        if (peer != null) {
            return peer.getPeerId();
        } else {
            return null;
        }
    }

    /**
     * Does nothing when there is no peer.
     */
    public void sendMessage(MessageBuilder message) {
        if (peer != null) {
            peer.sendMessage(message);
        }
    }

    public DeviceDataModel getDataSession() {
        return dataSession;
    }

    /**
     * After this, losing routing in states past CONNECTING_TO_PEER is only logged. Nothing in this
     * class sets the flag back to false.
     */
    public void requestReset() {
        resetRequested = true;
    }

    /**
     * Called only from run's CONNECTING_TO_PEER case, after routing_connected has set peer. It
     * sends MdgProxy's active id, encoded by FirstUseState, under the pending-pairing key, then
     * waits in AWAITING_CONFIRM.
     */
    private void sendInitialData() {
        byte[] payload = FirstUseState.encodeString(MdgProxy.getActiveId());
        MessageBuilder message = new MessageBuilder();
        message.writeBytes(ProtocolConstants.INSTANCE.mdgType, ProtocolConstants.INSTANCE.pendingPairingKey, payload);
        peer.sendMessage(message);
        setState(ConnectionState.AWAITING_CONFIRM);
    }

    private void notifyListener(ConnectionEvent event) {
        if (listener != null) {
            listener.onConnectionEvent(event);
        }
    }

    /**
     * Stops any session, removes the Wi-Fi receiver and the peer callback, and drops the context,
     * so start must be called again before reuse.
     */
    public void unregister() {
        disconnect();
        try {
            context.unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException ignored) {
            //This exception will be thrown when try to unregister not registered receiver.
        }
        // Remove peer listener
        MdgProxy.removeListener(peerCallback);
        context = null;

        Log.d(logTag, "LocalConnectManager was stopped.");
    }

    /**
     * Returns the first open network whose SSID has a device prefix, or null for a null or empty
     * list. Secured networks with a device name are skipped.
     */
    private ScanResult findDeviceNetwork(List<ScanResult> scanResults) {
        if (scanResults != null) {
            for (ScanResult scan : scanResults) {
                if (WifiUtil.isOpenNetwork(scan.capabilities) && LocalConnectManager.hasKnownPrefix(scan.SSID)) {
                    Log.d("LocalConnectManager", "Including " + scan.SSID + " in list of available devices");
                    return scan;
                } else {
                    Log.d("LocalConnectManager", "Skipping " + scan.SSID + " as a device");
                }
            }
        }

        return null;
    }

    /**
     * Removes duplicate SSIDs and sorts the list using RSSI.
     */
    private static List<ScanResult> sortAndDedupe(List<ScanResult> scanResults) {

        // Sorts a copy and leaves the caller's list untouched.
        List<ScanResult> ret = new ArrayList<ScanResult>(scanResults);

        Collections.sort(ret, LocalConnectManager.rssiComparator);

        // Stronger entries come first, so the strongest one of each SSID is kept.
        List<String> ssids = new ArrayList<String>(ret.size());
        Iterator<ScanResult> iter = ret.iterator();
        while (iter.hasNext()) {
            ScanResult next = iter.next();
            // Also drops entries with an empty SSID. For example, [A -50, B -60, A -70] keeps A
            // -50 and B -60.
            if (next.SSID.equals("") || ssids.contains(next.SSID)) {
                iter.remove();
            } else {
                ssids.add(next.SSID);
            }
        }

        return ret;
    }

    /**
     * Decodes SSID bytes reported by the device as UTF-8, where malformed bytes become replacement
     * characters. Any exception counts as not a device name.
     */
    private static boolean isDeviceName(byte[] label) {
        try {
            String possibleName = new String(label, utf8Charset);
            return hasKnownPrefix(possibleName);

        } catch (Exception e) {
            return false;
        }
    }

    private static boolean hasKnownPrefix(String possibleName) {
        possibleName = possibleName.toLowerCase();
        for (String prefix : devicePrefixes) {
            if (possibleName.startsWith(prefix)) return true;
        }

        return false;
    }

    /**
     * A stored value is a length byte followed by that many bytes, so {3, 'a', 'b', 'c'} gives
     * "abc". The result is null when the length byte or the first content byte is 0, or when the
     * array is shorter than the length says.
     */
    public String getStringValue(int mdgType, int mdgSubType) {

        byte[] fieldValue = getRawValue(mdgType, mdgSubType);
        if (fieldValue != null && fieldValue.length > 1) {
            if (fieldValue[0] != 0 && fieldValue[1] != 0) {
                int len = fieldValue[0] & 0xFF;
                if (fieldValue.length >= 1 + len) {
                    return new String(fieldValue, 1, len, LocalConnectManager.utf8Charset);

                }
            }
        }
        return null;
    }

    /**
     * Same layout and checks as getStringValue, but returns a copy of the content bytes.
     */
    public byte[] getBytesValue(int mdgType, int mdgSubType) {
        byte[] fieldValue = getRawValue(mdgType, mdgSubType);
        if (fieldValue != null && fieldValue.length > 1) {
            if (fieldValue[0] != 0 && fieldValue[1] != 0) {
                int len = fieldValue[0] & 0xFF;
                if (fieldValue.length >= 1 + len) {
                    return Arrays.copyOfRange(fieldValue, 1, 1 + len);

                }
            }
        }
        return null;
    }

    /**
     * True only when the first byte is exactly 1; missing or empty values read as false.
     */
    public boolean getBooleanValue(int mdgType, int mdgSubType) {
        byte[] raw = getRawValue(mdgType, mdgSubType);
        return raw != null && raw.length > 0 && raw[0] == 1;
    }

    /**
     * Null before any peer is routed and during CONNECTING_TO_PEER, when dataSession is null.
     */
    public byte[] getRawValue(int mdgType, int mdgSubType) {
        if (dataSession != null) {
            return dataSession.getValue(mdgType, mdgSubType);
        } else {
            return null;
        }
    }

    /**
     * Merges the device's scan slots, in slot order, with the phone's 2.4 GHz scan results.
     * Repeats by exact SSID bytes and names with a device prefix are skipped, so the device's
     * entries come first and win over duplicates.
     */
    public List<LocalConnectManager.NetworkEntry> getNetworkList() {
        List<LocalConnectManager.NetworkEntry> networks = new ArrayList<LocalConnectManager.NetworkEntry>();
        for (LocalConnectManager.FieldPair pair : keyPairs) {
            byte[] ssid = getBytesValue(ProtocolConstants.INSTANCE.wifiType, pair.key);
            byte[] strengthBytes = getRawValue(ProtocolConstants.INSTANCE.wifiType, pair.subKey);
            if (ssid != null && strengthBytes != null && strengthBytes.length > 0) {
                byte rssi = strengthBytes[0];
                // The first strength byte is passed as it is to CumulusUtils.rssiToPercent.
                if (!containsSsid(networks, ssid) && !isDeviceName(ssid)) {
                    int signalPercent = CumulusUtils.rssiToPercent(rssi);
                    LocalConnectManager.NetworkEntry entry = new LocalConnectManager.NetworkEntry(ssid, signalPercent);
                    networks.add(entry);
                }
            }
        }

        for (ScanResult scanResult : this.scanResults) {
            String ssid = scanResult.SSID;
            // Frequency is in MHz, so the limit of 2500 keeps 2.4 GHz channels: 2437 is kept and
            // 5180 is dropped.
            boolean is24GHz = scanResult.frequency < 2500;
            byte[] ssidBytes = ssid.getBytes(utf8Charset);
            // SSIDs longer than 32 UTF-8 bytes, the 802.11 maximum, are skipped.
            if (is24GHz && !containsSsid(networks, ssidBytes) && ssidBytes.length <= 32 && !hasKnownPrefix(ssid)) {
                // With 90 levels this returns 0 to 89 for the phone's own entries.
                int signalPercent = WifiManager.calculateSignalLevel(scanResult.level, 90);
                LocalConnectManager.NetworkEntry entry = new NetworkEntry(ssidBytes, signalPercent);
                networks.add(entry);
            }
        }

        return networks;
    }

    /**
     * Compares raw bytes, so SSIDs that differ only in case count as different.
     */
    private boolean containsSsid(List<LocalConnectManager.NetworkEntry> networks, byte[] ssid) {
        for (LocalConnectManager.NetworkEntry entry : networks) {
            if (Arrays.equals(entry.ssid, ssid)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Binds the process to each Wi-Fi network in turn, so the last one listed stays bound. New
     * connections from the process then go over Wi-Fi instead of another default network.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void bindToWifiNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] networks = cm.getAllNetworks();
        for (Network network : networks) {
            NetworkInfo ni = cm.getNetworkInfo(network);
            if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI) {
                cm.bindProcessToNetwork(network);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void unbindProcessNetwork(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        cm.bindProcessToNetwork(null);
    }
}
