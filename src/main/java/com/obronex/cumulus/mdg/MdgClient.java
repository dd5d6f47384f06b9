/*
 * Abstracts the MDG client: starting and stopping, pairing windows, remote and local calls, and
 * listener registration. Listener is an abstract class with empty defaults, so a subclass
 * overrides only the callbacks it needs.
 */
package com.obronex.cumulus.mdg;

public interface MdgClient {
  public void start();
  public String getLocalName();
  public void enablePairing(int seconds) ;
  public void disablePairing();
  public void stop();
  public void placeLocalCall(String peerId,
                                   String service,
                                   String address,
                                   int port,
                                   int timeoutSeconds) throws MdgWrappedException;
  /**
   * Returns a connection handle, unlike placeLocalCall, which returns nothing.
   */
  public PeerConnection placeCall(String peerId, String peerService, int timeoutSeconds) throws MdgWrappedException ;
  public void pairRemote(String token)  throws MdgWrappedException;
  public void addListener(Listener l);
  public void removeListener(Listener l);

  abstract public static class Listener {
    public void onControlStateChanged(ControlState controlState){}
    public void onPairingStateChanged(PairingState p){}
    public void onPeerStateChanged(PeerConnection p, RoutingState s) {}
    public void onPeerDataReceived(PeerConnection p, byte[] bytes) {}
  }
}
