/*
 * Keeps a map of registered device peers keyed by peer id and drives their connections from one
 * main-thread tick. Added peers are connected once their delay passes, connected peers are pinged
 * every five seconds, and peers that stay idle too long are dropped and re-registered.
 * Control-connection changes from MdgProxy switch peer connecting on and off, and routing and data
 * callbacks post their map work to the main thread. The first data from a newly connected peer is
 * treated as a handshake before later data reaches its DeviceConnection model. A separate pairing
 * flow tracks one sharing peer and reports its progress to a PairingBaseActivity callback.
 */
package com.obronex.cumulus.mdg;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.sharepairings.PairingBaseActivity;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.DeviceConnection;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.ProtocolConstants;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.diagnostics.impl.PeerRegistryHolder;
import com.obronex.diagnostics.impl.SessionTracker;
import com.obronex.diagnostics.log.LogBuffer;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles connection with all HMIs.
 * The peers must be added, and are then connected and pinged on the main thread.
 */
public class ConnectManager {

  private static final String TAG = "ConnectManager";

  /**
   * Eagerly created single instance returned by getInstance; the constructor is private.
   */
  private static final ConnectManager instance = new ConnectManager();
  /**
   * Main-looper handler that peer-map work is posted to. The tick runnable is posted with TAG as
   * its token, so scheduleTick and stopPeerConnecting can cancel it without touching other posted
   * runnables.
   */
  private static final Handler handler;
  /**
   * Service name used when connecting ordinary peers; the paired sharing peer is reached on a
   * different service name after pairing completes.
   */
  private static final String MDG_PEER = "dominion-1.0";

  static {
    handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Held as one Runnable object so scheduleTick can cancel and repost the same tick.
   */
  private final Runnable tickRunnable = new Runnable() {
    @Override
    public void run() {
      tick();
    }
  };


  // The registered peers. A peer may be registered, but not connected.
  private Map<String,PeerConnectDelay> peers;
  /**
   * True between startPeerConnecting and stopPeerConnecting. Tick does nothing while it is false,
   * so a tick still queued after a stop ends the loop.
   */
  private boolean connecting = false;
  /**
   * Starts at zero, so the first tick runs a ping pass unless elapsedRealtime is still under five
   * seconds.
   */
  private long lastCheckTime; // time of the latest activity check (elapsedRealtime)
  /**
   * Built once as a single null-valued record and reused by pingIdlePeers for each connected peer.
   */
  private static final MessageBuilder pingMessage = createPingMessage();


  /**
   * Kept in a field because SharedPreferences holds registered listeners weakly. The pairing
   * message is rebuilt only for the push token or subscription keys, but any preference change
   * rebroadcasts the current message to connected peers.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      if ("pushRegistrationToken".equals(key) || "pushSubscriptions".equals(key)) {
        updatePairingMessage();
      }
      if (pairingMessage!=null) {
        broadcastMessage(pairingMessage);
      }
    }
  };

  private boolean started = false;

  /**
   * Built by updatePairingMessage. It is sent to connected peers on broadcasts, and to a newly
   * connected peer after its zero handshake byte.
   */
  private MessageBuilder pairingMessage;
  /**
   * Receives pairing progress; while it is null, the posted pairing handlers drop their events.
   */
  private PairingBaseActivity pairingCallback;
  /**
   * Connection to the peer found by pairing, set when that peer reaches routing_connected. It is
   * used by sendPeerData and closed by setPairingCallback.
   */
  private PeerConnection connectedPeer;
  /**
   * Handles pairing events and the routing and data events of every peer. It is registered only
   * while connecting is true.
   */
  final MdgClient.Listener peerListener = new MdgClient.Listener() {

    // Id of the last peer whose pairing completed. Its routing and data events go to the pairing
    // callback instead of the peer map.
    String peerId;
    // OTP from the latest otp_ready event, compared with the completed event's OTP before
    // connecting automatically.
    String otp;

    @Override
    public void onPairingStateChanged(final PairingState p) {
      Log.d(TAG, "pairingState changed: " + p.toString());
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Checked inside the posted runnable, so a callback cleared in the meantime drops the
          // event.
          if (pairingCallback==null) return;
          switch (p.getStatus()) {
            case starting:
              break;
            case otp_ready:
              otp = p.getOtp();
              pairingCallback.setOtp(otp);
              break;
            case completed:
              String newPeerId = p.getPeerId();
              pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.PAIRING_COMPLETE);
              // Stored even when the OTP does not match, so later routing and data events for this
              // peer still go to the pairing callback.
              peerId = newPeerId;
              // Connects only when an earlier otp_ready event supplied the same OTP; otherwise
              // completion is reported but no connection is started.
              if (otp != null && p.getOtp().equals(otp)) {
                // connect to the newly paired peer after 1.5 seconds
                handler.postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    MdgProxy.connectToPeer(peerId, "dominion-configuration-1.0");
                  }
                }, 1500);
              }
              break;
            case failed_generic:
              pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.OTP_TIMEOUT);
              break;
            case failed_otp:
              pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.OTP_MISMATCH);
              break;
          }
        }
      });
    }

    @Override
    public void onPeerStateChanged(final PeerConnection connection, final RoutingState p) {
      Log.d(TAG, "PeerConnectionState changed: " + p.toString());

      // Events for the pairing peer are handled here directly, without posting; every other
      // connection takes the peer-map branch below.
      if (connection!=null && connection.getPeerId()!=null && peerId!=null && connection.getPeerId().equals(peerId)) {
        switch (p) {
          case routing_connected:
            connectedPeer = connection;
            if (pairingCallback!=null) {
              pairingCallback.setPeerId(connection.getPeerId());
            }
            break;
          case routing_disconnected:
          case routing_failed:
          case routing_peer_not_available:
          case routing_peer_not_paired:
            if (pairingCallback!=null) {
              pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.LOST_PEER_CONNECTION);
            }
            break;
          default:
            break;
        }
      } else {
        // Any non-connected state of another peer is reported to an open pairing screen.
        if (p!=RoutingState.routing_connected) {
          if (pairingCallback != null) {
            pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.LOST_THERMOSTAT_CONNECTION);
          }
        }



        handler.post(new Runnable() {
          @Override
          public void run() {
            // Matched by connection identity, on the main thread that changes the peer map.
            // Clearing the pending flag lets getPendingPeers pick the entry again once its delay
            // passes. An unknown connection leaves target null, which requestPeerConnect and
            // disconnectPeer ignore.
            PeerConnectDelay target=null;
            for (PeerConnectDelay d: peers.values()) {
              if (connection==d.getConnection()) {
                d.setPendingConnect(false);
                target = d;
                break;
              }
            }
            // A connected route stores the connection and blocks the entry until its first data.
            // Unavailable or failed routes pause the entry and refresh the status model. A
            // disconnect marks an error in the diagnostics registry and re-registers the peer
            // through disconnectPeer. Other states only clear the pending flag.
            if (p==RoutingState.routing_connected) {
              SessionTracker.markPrepared();
              onPeerConnected(connection.getPeerId(), connection);
            } else if (p==RoutingState.routing_peer_not_available) {
              requestPeerConnect(target);
            } else if (p==RoutingState.routing_failed) {
              requestPeerConnect(target);
            } else if (p==RoutingState.routing_disconnected) {
              PeerRegistryHolder.getPeer(connection.getPeerId()).markError();
              disconnectPeer(target);
            }
          }
        });
      }

    }

    @Override
    public void onPeerDataReceived(final PeerConnection connection, final byte[] data) {
      // Taken before posting, so the latency sample below does not include time spent waiting in
      // the main-thread queue.
      final long now = System.currentTimeMillis();
      Log.d(TAG, "received data from peer: " + connection.getPeerId() + ": length=" + data.length);
      handler.post(new Runnable() {
        @Override
        public void run() {

          // Data from the pairing peer goes only to the pairing callback and never reaches the
          // peer map or the idle timer.
          if (peerId!=null && connection.getPeerId().equals(peerId)) {
            Log.d(TAG, "Received data from sharing partner!");
            if (pairingCallback!=null) {
              pairingCallback.onDataReceived(data);
            }
            return;
          }

          PeerConnectDelay state = peers.get(connection.getPeerId());
          // True only for the first data after onPeerConnected. It is also passed to receive, so
          // the model can tell that message apart.
          boolean blocked = state!=null && state.isBlocked();

          if (blocked) {
            // first data after connecting unblocks the peer
            state.setBlocked(false);
            // The first byte of the first message acts as a handshake, so that message needs at
            // least one byte.
            if (data[0]!=0) {
              // non-zero first byte, so disconnect
              disconnectPeer(state);
              return;
            } else if (pairingMessage!=null){
              // send pairing message.
              connection.sendMessage(pairingMessage);
            }
          }

          // Any accepted data counts as activity and restarts the idle timer that pingIdlePeers
          // compares against 10001 ms.
          resetPeer(connection);

          if (state!=null) {
            Log.d(TAG, "Mapping data from peer: " + connection.getPeerId()+":");
            DeviceConnection model = state.getPeerInfo();
            model.receive(data, blocked);
          } else {
            Log.d(TAG, "Ignoring data, as no model exists for dpc="+connection);
          }
          if (state != null) {
            // sendMessage sets lastEventTime, and a positive value means a reply is awaited.
            // Example: sent at 1000 ms and received at 1250 ms gives a 250 ms sample; clearing the
            // value keeps a second reply from being counted again.
            if (state.getLastEventTime()>0) {
              int latencyMillis = (int) (now - state.getLastEventTime());
              state.clearLastEventTime();
              PeerRegistryHolder.getPeer(connection.getPeerId()).recordSample(latencyMillis);
            }
          }
        }
      });

    }
  };

  /**
   * Reacts to the MDG control connection. Connected starts peer connecting and reconnects the
   * selected house, connecting is ignored, and any other state stops peer connecting and clears
   * the peer map.
   */
  final MdgClient.Listener controlListener = new MdgClient.Listener() {

    @Override
    public void onControlStateChanged(final ControlState state) {
      Log.d(TAG, "ControlState changed: " + state.toString());

      handler.post(new Runnable() {
        @Override
        public void run() {
          // The new state is recorded on the main thread before the steps that act on it.
          MdgProxy.setControlState(state);
          if (state == ControlState.control_connected) {
            SessionTracker.markConnected();
            startPeerConnecting();
            HouseManager.getInstance().reconnectSelectedHouse();
          } else if (state != ControlState.control_connecting){
            stopPeerConnecting();
            if (pairingCallback!=null) {
              pairingCallback.onPairingEvent(PairingBaseActivity.PairingEvent.LOST_SDG_CONNECTION);
            }
          }
        }
      });
    }
  };


  /**
   * writeNull gives a five-byte record with flag 1 and no payload.
   */
  private static MessageBuilder createPingMessage() {
    MessageBuilder builder = new MessageBuilder();
    builder.writeNull(
        ProtocolConstants.INSTANCE.deviceGlobalType,
        ProtocolConstants.INSTANCE.brandIdKey);
    return builder;
  }

  private ConnectManager() {
    peers = new HashMap<String, PeerConnectDelay>();
  }

  public static ConnectManager getInstance() {
    return instance;
  }

  /**
   * Safe to call twice. Building the pairing message here gives broadcasts a message before any
   * preference change; peer connecting itself waits for control_connected.
   */
  public void start() {
    if (started) return;
    Log.d(TAG, "Mdg connection active");
    CumulusApplication.getPreferences().registerOnSharedPreferenceChangeListener(listener);
    updatePairingMessage();
    MdgProxy.addListener(controlListener);
    started = true;
  }

  /**
   * Rebuilds the message from the current preferences and selected house, then sends it to every
   * connected peer.
   */
  public void refreshPairing() {
    updatePairingMessage();
    if (pairingMessage!=null) {
      broadcastMessage(pairingMessage);
    }
  }

  /**
   * Update the pairing message with the latest push token and room.
   */
  private void updatePairingMessage() {
    // A missing token is written as an empty value with a single zero length byte, and with no
    // selected house the subscription mask is 0.
    String token = CumulusApplication.getPreferences().getString("pushRegistrationToken", null);
    House house = HouseManager.getInstance().getSelectedHouse();
    int subscriptions = (house!=null? house.getNotificationMask() : 0);
    MessageBuilder message = new MessageBuilder();
    byte[] localId = FirstUseState.encodeString(MdgProxy.getActiveId());
    message.writeBytes(CommandType.Domain.MDG.id,
              CommandType.Attribute.MDG_ADD_PAIRING.id,
              localId);
    byte[] tokenBytes = token==null? new byte[0] : token.getBytes(Charset.forName("UTF-8"));
    message.writeBytes(CommandType.Domain.MDG.id,
        CommandType.Attribute.MDG_PAIRING_NOTIFICATION_TOKEN.id,
        tokenBytes);
    message.writeInt(CommandType.Domain.MDG.id,
        CommandType.Attribute.MDG_PAIRING_NOTIFICATION_SUBSCRIPTIONS.id,
        subscriptions);

    // Each comparison is between two literals, so the outcome is fixed and type always ends as 6
    // here.
    int type=0;
    if ("tpaFieldTest".equals("release")) {
      type = 2;
    } else if ("tpaTest".equals("release")) {
      type = 4;
    } else if ("release".equals("release")) {
      if ("play".equals("play")) {
        if ("devi".equals("devi")) {
          type = 6;
        } else if ("obronex".equals("devi")) {
          type = 8;
        }
      } else if ("baidu".equals("play")) {
        // type stays 0
      }
    }
    message.writeByte(CommandType.Domain.MDG.id, CommandType.Attribute.MDG_PAIRING_TYPE.id, type);
    pairingMessage = message;
  }

  /**
   * Start connecting to peers.
   */
  private void startPeerConnecting() {
    // Adds peerListener only once; a second call while connecting does nothing.
    if (connecting) return;
    Log.d(TAG, "Peer connecting is active.");
    connecting = true;
    MdgProxy.addListener(peerListener);
  }

  /**
   * stopPeerConnecting runs even when start was never called, and it does nothing unless
   * connecting is true.
   */
  public void stop() {
    if (started) {
      MdgProxy.removeListener(controlListener);
      CumulusApplication.getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
      started = false;
    }
    stopPeerConnecting();
  }

  /**
   * Disconnect all peers, and remove from peer list.
   */
  private void stopPeerConnecting() {
    if (!connecting) return;
    Log.d(TAG, "Peer connecting stopped.");
    MdgProxy.removeListener(peerListener);
    // Cancels the queued tick, which was posted with TAG as its token.
    handler.removeCallbacksAndMessages(TAG);
    // The peers are dropped here, so after a control reconnect they must be registered again
    // through addPeer.
    removeAllPeers();
    connecting = false;
  }

  /**
   * Disconnects each entry, whether connected or not, then empties the map.
   */
  public void removeAllPeers() {
    for (PeerConnectDelay p : peers.values()) {
      p.disconnect();
    }
    peers.clear();
  }

  /**
   * Add a remote to the list of HMIs to connect to.
   */
  public void addPeer(DeviceConnection peer) {
    // The DeviceConnection name is the map key. A second DeviceConnection with the same name
    // reuses the existing entry and keeps its original model.
    String peerId = peer.getName();
    if (peerId!=null) {
      LogBuffer.log("Added pending peer connection for: "+ peerId);
    }
    if (!peers.containsKey(peerId)) {
      PeerConnectDelay pcmPeer = new PeerConnectDelay(peer);
      peers.put(peerId, pcmPeer);
      Log.d(TAG, "Added peer " + peerId + " to peers.");
      // A zero-delay tick replaces any queued one, so if connecting is true the new peer gets a
      // connect attempt on the next main-loop pass.
      scheduleTick(0);
    } else {
      PeerConnectDelay pcmPeer = peers.get(peerId);
      if (!pcmPeer.isConnected()) {
        // No tick is scheduled here; the cleared delay is picked up by whichever tick is already
        // queued.
        pcmPeer.resetBackoff();
        pcmPeer.setPendingConnect(false);
        Log.d(TAG, "Reset delay for unconnected peer " + peerId);
      }
    }
  }

  public boolean isConnected(String peerId) {
    PeerConnectDelay pcmPeer = peers.get(peerId);
    return pcmPeer!=null && pcmPeer.isConnected();
  }

  /**
   * Whether the peer is one this manager connects to.
   */
  public boolean isPeerPaired(String peerId) {
    // True for any registered entry, whether it is connected or not.
    return peers.containsKey(peerId);
  }

  public void removePeer(String peerId) {
    // Removed from the map before disconnecting, so later routing callbacks for this peer find no
    // entry.
    PeerConnectDelay pcmPeer = peers.remove(peerId);
    if (pcmPeer!=null) {
      if (pcmPeer.isConnected()) {
        pcmPeer.disconnect();
      }
      Log.d(TAG, "Removed peer "+peerId+" from peers.");
    }
  }

  private void scheduleTick(long delayMilli) {
    // Cancelling before posting keeps at most one tick queued at a time.
    handler.removeCallbacksAndMessages(TAG);
    handler.postAtTime(tickRunnable, TAG, SystemClock.uptimeMillis() + delayMilli);
  }

  /**
   * Check pending connections.
   */
  private void tick() {
    // Reschedules itself with the sooner of the next peer retry and the next five-second ping
    // check. Example: last check at 100000 ms, now 102000 ms and the nearest retry 1200 ms away
    // gives a 1200 ms wait. With no retry waiting, earliestPendingDelay is Long.MAX_VALUE and the
    // 3000 ms check wins.
    if (connecting) {
      connectPendingPeers();
      checkPeerActivity();
      scheduleTick(minLong(earliestPendingDelay(), timeUntilNextCheck()));
    }
  }

  private void requestPeerConnect(PeerConnectDelay peer) {
    if (peer!=null) {
      // The pause lasts until onPeerConnected clears it; the refresh lets the status model reflect
      // the change.
      peer.setPaused(true);
      StatusModel.getInstance().refresh();
    }
  }

  private void disconnectPeer(PeerConnectDelay peer) {
    if (peer!=null) {
      // Re-adding an existing key resets the backoff when the entry then reports not connected, so
      // a dropped peer is retried without its accumulated delay.
      peer.disconnect();
      addPeer(peer.getPeerInfo());
    }
  }

  /**
   * Called when the peer is connected, and can receive messages.
   */
  private void onPeerConnected(String peerId, PeerConnection connection) {
    PeerConnectDelay connectDelay = peers.get(peerId);
    // Does nothing for peers that were removed in the meantime.
    if (connectDelay!=null && connection!=null) {
      connectDelay.setConnection(connection);
      // Stays blocked until the first data arrives; onPeerDataReceived checks the handshake byte
      // and then clears the flag.
      connectDelay.setBlocked(true);
      if (connectDelay.isPaused()) {
        connectDelay.setPaused(false);
      }
    }
  }

  public void sendMessage(String peerId, MessageBuilder builder) {
    PeerConnectDelay peerDelay = peers.get(peerId);
    // Messages to unknown or unconnected peers are dropped without notice. The send time is stored
    // for the latency sample taken on the next data from this peer.
    if (peerDelay!=null && peerDelay.isConnected()) {
      peerDelay.setLastEventTime(System.currentTimeMillis());
      peerDelay.getConnection().sendMessage(builder);
    }
  }

  private void resetPeer(PeerConnection connection) {
    PeerConnectDelay peer = peers.get(connection.getPeerId());
    if (peer!=null) {
      peer.resetIdleTimer();
    }
  }

  public void broadcastMessage(MessageBuilder builder) {
    // sendMessage checks again and stamps lastEventTime, so a broadcast also starts a latency
    // measurement for each peer.
    for (PeerConnectDelay delay: peers.values()) {
      if (delay.isConnected()) {
        sendMessage(delay.getPeerId(), builder);
      }
    }
  }

  public void setPairingCallback(PairingBaseActivity callback) {

    // Changing the callback ends any current sharing session: the paired connection is closed and
    // pairing is stopped before the new callback is stored.
    if (connectedPeer!=null) {
      connectedPeer.close();
      connectedPeer = null;
    }
    MdgProxy.stopPairing();

    this.pairingCallback = callback;
  }

  public void sendPeerData(byte[] data, int offset, int length) {
    if (connectedPeer!=null) {
      connectedPeer.sendData(data, offset, length);
    }
  }

  /**
   * Returns false for an empty map.
   */
  public boolean hasDisconnectedPeers() {
    for (PeerConnectDelay delay: peers.values()) {
      if (!delay.isConnected()) {
        return true;
      }
    }
    return false;
  }

  public DeviceConnection getPeerInfo(String peerId) {
    PeerConnectDelay connectDelay = peers.get(peerId);
    return connectDelay!=null? connectDelay.getPeerInfo() : null;
  }

  private long minLong(long a, long b) { return a < b ? a : b; }

  private void checkPeerActivity() {
    // Runs at most once per five seconds of elapsedRealtime, however often tick fires.
    if (SystemClock.elapsedRealtime() - lastCheckTime < 5000) return;
    pingIdlePeers();
    lastCheckTime = SystemClock.elapsedRealtime();
  }

  private long timeUntilNextCheck() {
    // Milliseconds until the next ping pass is due; zero or negative when it is already due.
    return lastCheckTime + 1000*5 - SystemClock.elapsedRealtime();
  }


  private void connectPendingPeers() {

    List<PeerConnectDelay> pending = getPendingPeers();
    for (PeerConnectDelay peer : pending) {
      Log.d(TAG, "Connecting to peer " + peer.getPeerId());
      // The connection is stored right away. Marking the entry pending and scheduling its retry
      // finish before any routing callback can run, because those callbacks are posted to this
      // same thread.
      peer.setConnection(MdgProxy.connectToPeer(peer.getPeerId(), MDG_PEER));
      peer.setPendingConnect(true);
      peer.scheduleRetry();
    }
    Log.d(TAG, "Done connecting peers.");
  }

  /**
   * Find the earliest pending peer connection delay.
   */
  private long earliestPendingDelay() {
    // Returns Long.MAX_VALUE when no unconnected peer is waiting, which leaves the ping check to
    // set the next tick.
    long earliest = Long.MAX_VALUE;
    for (PeerConnectDelay peer: peers.values()) {
      if (!peer.isConnected() && peer.getRemainingDelay()<earliest && !peer.hasPendingWork()) {
        earliest = peer.getRemainingDelay();
      }
    }
    return earliest;
  }

  /**
   * Find all pending peer connections where the connect delay has passed.
   */
  private List<PeerConnectDelay> getPendingPeers() {
    List<PeerConnectDelay> pending = new ArrayList<PeerConnectDelay>();
    for (PeerConnectDelay peer: peers.values()) {
      // Uses the same filter as earliestPendingDelay, but only accepts entries whose delay has
      // already run out.
      if (!peer.isConnected() && peer.getRemainingDelay() <= 0 && !peer.hasPendingWork()) {
        pending.add(peer);
      }
    }
    return pending;
  }

  /**
   *Find idle peers, and send a ping. If no peer connection events (message or connected) has occurred
   * within 10 seconds, the peer gets disconnected.
   */
  private void pingIdlePeers() {
    for (PeerConnectDelay peer: peers.values()) {
      if (peer.isConnected()) {
        // Connected peers quiet for more than 10001 ms are dropped and re-registered, and the rest
        // get the shared ping. disconnectPeer re-adds an existing key, which leaves the map
        // unchanged, so the iteration stays valid.
        if (peer.getIdleDuration()>10001) {
          Log.d(TAG, "Peer is too quiet, disconnecting "+peer.getPeerId());
          disconnectPeer(peer);
        } else {
          Log.d(TAG, "Pinging peer "+peer.getPeerId());
          peer.getConnection().sendMessage(pingMessage);
        }
      }
    }
  }


}
