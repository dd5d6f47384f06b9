/*
 * Reads the DHCP lease of the Wi-Fi network the phone is on and turns its gateway into a dotted
 * address string.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Finds the address of the thermostat's access point: the gateway that its DHCP gave the phone.
 */
public class BootstrapV21 {

    /**
     * Null while the phone has no gateway on Wi-Fi.
     */
    public String getGatewayIp(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        // DhcpInfo holds the address with its first byte lowest.
        byte[] address = {(byte) dhcp.gateway, (byte) (dhcp.gateway >> 8), (byte) (dhcp.gateway >> 16), (byte) (dhcp.gateway >> 24)};
        try {
            // getByAddress performs no lookup for a four-byte array and fails only on a wrong
            // length, which this array never has.
            return InetAddress.getByAddress(address).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }
}
