/*
 * setOtp carries the entered one-time code on to the receiving host.
 */
package com.obronex.cumulus.app.sharepairings.receive;

/**
 * The receiving wizard's host: the code entry step hands it the code it checked.
 */
public interface ReceiveListener {

    void setOtp(String otp);
}
