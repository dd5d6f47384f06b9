/*
 * Connection to one peer: send messages or raw bytes, or close it.
 */
package com.obronex.cumulus.mdg;

public interface PeerConnection {
  public void sendMessage(MessageBuilder message);
  void sendData(byte[] values, int offset, int length);
  String getPeerId();
  void close();
}
