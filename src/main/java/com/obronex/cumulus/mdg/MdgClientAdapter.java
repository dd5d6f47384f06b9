/*
 * Implements MdgClient over the MdgLibClient obtained from a Context. Start and stop map to
 * enableConnect and disableConnect, and the local name is the library's local id. The call and
 * remote-pairing methods log a debug message on failure and rethrow, while listener and
 * pairing-window calls pass straight through.
 */
package com.obronex.cumulus.mdg;

import android.content.Context;
import android.util.Log;

/**
 * Forwards to MdgLibClient. Library exceptions are logged and rethrown wrapped, so callers see only
 * this package's exception type.
 */
class MdgClientAdapter implements MdgClient {

  private final MdgLibClient mdgClient;
  /**
   * Log tag used for every message from this adapter.
   */
  private final String logTag = "ClientMdg";

  public MdgClientAdapter(Context context) {
    mdgClient = MdgLibClient.getInstance(context);
  }

  @Override
  public PeerConnection placeCall(String peerId, String peerService, int timeoutSeconds) throws MdgWrappedException {
    try {
      return mdgClient.placeRemoteCall(peerId, peerService, timeoutSeconds);
    } catch (com.trifork.mdglib.MdgException e) {
      Log.d(logTag, "Unable to place call remote", e);
      throw new MdgWrappedException(e);
    }

  }

  @Override
  public void pairRemote(String token) throws MdgWrappedException {
    try {
      mdgClient.pairRemote(token);
    } catch (com.trifork.mdglib.MdgException e) {
      Log.d(logTag, "Unable to pair remote", e);
      throw new MdgWrappedException(e);
    }
  }

  @Override
  public void placeLocalCall(String peerId, String service, String address, int port, int timeoutSeconds) throws MdgWrappedException {
    try {
      // Returns nothing, unlike placeCall, so the caller gets no connection object from a local
      // call.
      mdgClient.placeLocalCall(peerId, service, address, port, timeoutSeconds);
    } catch (com.trifork.mdglib.MdgException e) {
      Log.d(logTag, "Unable to place call local", e);
      throw new MdgWrappedException(e);
    }


  }

  @Override
  public void addListener(Listener l) {
    Log.d(logTag, "Adding listener to MDG client.");
    mdgClient.addListener(l);
  }

  @Override
  public void removeListener(Listener l) {
    Log.d(logTag, "Removing listener from MDG client.");
    mdgClient.removeListener(l);
  }

  @Override
  public void start() {
    // Start and stop only toggle connecting in the library; registered listeners stay in place.
    mdgClient.enableConnect();
  }

  @Override
  public void stop() {
    mdgClient.disableConnect();
  }

  @Override
  public void enablePairing(int seconds) {
    // Enables pairing for the given number of seconds. disablePairing() disables it again.
    mdgClient.enablePairing(seconds);
  }

  @Override
  public void disablePairing() {
    mdgClient.disablePairing();
  }

  @Override
  public String getLocalName() {
    // Exposes the library's local id under the interface name getLocalName.
    return mdgClient.getLocalId();
  }
}
