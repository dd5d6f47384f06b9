/*
 * Wraps WifiManager calls used to move the phone onto a scanned access point and to inspect its
 * current Wi-Fi link. Connecting checks whether the phone is already on that SSID, adds a
 * WifiConfiguration built from the scan result's capability string, and then enables the saved
 * configuration with the same SSID and reconnects. Saved configurations are found by comparing
 * their SSID field with the scan SSID wrapped in double quotes, the form Android uses for text
 * SSIDs. Other helpers report whether a saved configuration is disabled, remove one configuration
 * before enabling another, classify a capability string as open and read the current RSSI.
 */
package com.obronex.cumulus.app.firstuse.setup.flow;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Helper functions for other classes that deal with wifi.
 */
public class WifiUtil {
    public static void connectToWifi(final Context context, ScanResult wifi) {
        // If the phone is already on this SSID nothing is added or enabled; otherwise the
        // configuration must be added first so that enableNetworkBySsid can find it in the saved
        // list.
        if (!isConnectedToSsid(context, wifi)) { // make sure phone is not connected to this network
            addNetwork(context, wifi);
            enableNetworkBySsid(context, quoteSsid(wifi.SSID));
        }
        else {
            Log.d("WifiUtil", "connectToWifi: already connected, do nothing");
        }
    }

    public static boolean isConnectedToSsid(Context context, ScanResult wifi) {
        String ssid = quoteSsid(wifi.SSID);
        String connectedSSID = getConnectedSsid(context);

        // Both forms are compared because getSSID may return the name with or without quotes; for
        // the scan SSID Home, a connected value of either "Home" in quotes or Home matches.
        boolean result = ssid.equals(connectedSSID) || wifi.SSID.equals(connectedSSID);
        Log.d("WifiUtil", "isConnectedToSsid: connectedSSID=" + connectedSSID + ", selectedSSID=" + ssid + ", resuls="+result);
        return result;
    }

    private static void addNetwork(final Context context, ScanResult wifi) {
        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = quoteSsid(wifi.SSID);
        String password = "";
        // The capability string is tested in this order and the first match wins, so a string that
        // contains both WEP and PSK is set up as WEP.
        if (wifi.capabilities.contains("WEP")) {
            wc.wepKeys[0] = "\"" + password + "\""; //This is the WEP Password
            wc.wepTxKeyIndex = 0;
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        } else if (wifi.capabilities.contains("PSK")) {
            wc.preSharedKey = "\""+ password +"\""; //This is the WPA Password
        }
        else if  (wifi.capabilities.contains("EAP")) {
            //This is enterprise, I don't know how to handle this right now.
        } else { //OPEN
            wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The configuration is only saved here; enabling and connecting happen in
        // enableNetworkBySsid.
        wifiManager.addNetwork(wc);
    }


    public static String getConnectedSsid(Context context) {
        // A null context yields null rather than an exception, which makes isConnectedToSsid
        // return false.
        if (context == null) return null;

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    /**
     * ssid must already be in the stored quoted form, because it is compared with each saved
     * configuration's SSID as is.
     */
    private static void enableNetworkBySsid(Context context, String ssid) {
        final WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        final List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration enabled : list) {
                if (enabled.SSID != null && enabled.SSID.equals(ssid)) {
                    Log.d("WifiUtil", "connectToSSID: enableNetwork for " + enabled.SSID);
                    // Only the first matching configuration is enabled; passing true disables the
                    // other saved networks, and reconnect then starts the connection attempt.
                    wifiManager.enableNetwork(enabled.networkId, true);
                    wifiManager.reconnect();
                    break;
                }
            }
        }
        else {
            Log.d("WifiUtil", "connectToSSID: empty list?");
        }
    }

    public static boolean isNetworkAddedButDisabled(Context context, ScanResult wifi) {
        String ssid = quoteSsid(wifi.SSID);

        Log.d("WifiUtil", "isNetworkAddedButDisabled, ssid=" + ssid);

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wm.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config.SSID != null && config.SSID.equals(ssid)) {
                    Log.d("WifiUtil", "Found network, status=" + config.status);
                    // The first saved configuration with the quoted SSID decides the result; no
                    // match, or a null list, gives false.
                    return config.status == WifiConfiguration.Status.DISABLED;
                }
            }
        }

        return false;
    }

    /**
     * wifi may be null, in which case nothing is removed; ssid must be quoted like a saved
     * configuration's SSID, because it goes to enableNetworkBySsid unchanged.
     */
    public static void removeNetworkAndConnect(Context context, ScanResult wifi, String ssid) {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            String configSsid = WifiUtil.quoteSsid(wifi.SSID);
            List<WifiConfiguration> configs = wm.getConfiguredNetworks();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    if (config.SSID != null && config.SSID.equals(configSsid)) {
                        // The phone disconnects before the matching configuration is removed, and
                        // only the first match is removed.
                        wm.disconnect();
                        wm.removeNetwork(config.networkId);
                        break;
                    }
                }
            }
        }

        enableNetworkBySsid(context, ssid);
    }

    /**
     * The text must be non-empty, since charAt(0) throws on an empty string.
     */
    private static String quoteSsid(String ssid) {
        String out;
        // Quotes are added unless the text both starts and ends with one: Home becomes "Home" in
        // quotes, an already quoted name is kept, and a name that only starts with a quote is
        // wrapped again.
        if (ssid.charAt(0) != '"' || ssid.charAt(ssid.length()-1) != '"')
            out = '"' + ssid + '"';
        else
            out = ssid;
        return out;
    }

    public static boolean isOpenNetwork(String capabilities) {
        // For example, [WPA2-PSK-CCMP][ESS] is not open because it contains PSK and WPA, while
        // [ESS] alone is open.
        return !(capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("WPA"));
    }


    /**
     * Given an activity context, return the received signal strength to current wifi ssid.
     * @param c context
     * @return rssi of current ssid
     */
    public static int getConnectionRssi(Context c) {
        WifiManager wm = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        // The RSSI of the current connection, as reported by WifiInfo in dBm.
        return wifiInfo.getRssi();
    }

    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return 0;
    }
}
