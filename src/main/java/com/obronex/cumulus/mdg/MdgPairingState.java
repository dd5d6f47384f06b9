/*
 * Adapts a library PairingInfo to PairingState by reading its fields on each call; getStatus
 * converts with fromMdgStatus, which throws for unknown statuses.
 */
package com.obronex.cumulus.mdg;

import com.trifork.mdglib.MdgLib;

class MdgPairingState implements PairingState {
  MdgLib.PairingInfo state;

  public MdgPairingState(MdgLib.PairingInfo s) {
    this.state = s;
  }

  public PairingStatus getStatus() {
    return PairingStatus.fromMdgStatus(state.status);
  }

  public String getPeerId() {
    return state.peerId;
  }

  public String getOtp() {
    return state.otp;
  }

  public String toString() {
    return "DominionPairingStateMdg{" +
        "pairingState=" + state +
        '}';
  }
}
