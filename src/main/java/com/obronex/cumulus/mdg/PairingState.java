/*
 * Read-only view of one pairing event: its status, peer id and OTP.
 */
package com.obronex.cumulus.mdg;

public interface PairingState {
    PairingStatus getStatus();
    String getPeerId();

    String getOtp();

    String toString();
}
