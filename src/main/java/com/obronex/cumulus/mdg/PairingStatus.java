/*
 * Mirrors the five library pairing statuses one to one; fromMdgStatus converts a library status
 * and throws IllegalArgumentException for any value it does not list.
 */
package com.obronex.cumulus.mdg;

import com.trifork.mdglib.MdgLib;

public enum PairingStatus {
  starting,
  otp_ready,
  completed,
  failed_generic,
  failed_otp;

  public static PairingStatus fromMdgStatus(MdgLib.PairingStatus status) {
    switch (status) {
      case mdg_pairing_starting:
        return starting;
      case mdg_pairing_otp_ready:
        return otp_ready;
      case mdg_pairing_completed:
        return completed;
      case mdg_pairing_failed_generic:
        return failed_generic;
      case mdg_pairing_failed_otp:
        return failed_otp;
      default:throw new IllegalArgumentException("No enum value for status="+status);
    }
  }
}
