package com.obronex.cumulus.util;

import com.obronex.cumulus.app.CumulusApplication;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiUtil;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.MdgProxy;

import java.io.UnsupportedEncodingException;

/**
 * Builds the header line that prefixes tagged log output with app, network and peer details.
 */
public class LogTagBuilder {
  /**
   * Read once when the class loads. clearCachedNetworkType makes the next buildTag query again.
   */
  private static String cachedNetworkType = CumulusUtils.getNetworkType();

  public static StringBuilder buildTag(String tag) {
    return buildTag(null, tag);
  }

  public static StringBuilder buildTag(String peerId, String tag) {
    StringBuilder b = new StringBuilder();
    // prefix with ASCII start of heading (0x01)
    try {
      // UTF-8 is always available in Java, so the catch cannot run.
      b.append(new String(new byte[]{0x01}, "UTF-8"));
    } catch (UnsupportedEncodingException ignored) {
    }

    // the network type is cached until cleared
    String networkType = cachedNetworkType;
    if(networkType == null) {
      networkType = CumulusUtils.getNetworkType();
      cachedNetworkType = networkType;
    }

    b.append("PKG=").append("com.obronex.devi.smartapp");
    b.append(" TAG=").append(tag);
    b.append(" APP=A12214");
    b.append(" NT=").append(networkType);
    b.append(" devicePeerId=").append(MdgProxy.getActiveId());
    if (networkType.equals("WIFI")) {
      int devicewifi = WifiUtil.getConnectionRssi(CumulusApplication.getAppContext());
      b.append(" deviceWifiSignal=").append(devicewifi);
    } else if (networkType.equals("2G") || networkType.equals("3G")) {
      WifiUtil.getNetworkType(CumulusApplication.getAppContext());
    }

    // The thermostat signal is added only when a peer id is given, it matches a room in the
    // selected house, and getWifiStrength() is non-zero.
    if (peerId != null) {
      b.append(" thermostatPeerId=").append(peerId);

      // Assumes the selected house is a DominionHouse instance.
      DominionHouse house = (DominionHouse) HouseManager.getInstance().getSelectedHouse();
      Thermostat thermostat = house.findRoomByPeerId(peerId);
      if (thermostat != null && thermostat.getWifiStrength() != 0) {
        int thermostatwifi = thermostat.getWifiStrength();
        b.append(" thermostatWifiSignal=").append(thermostatwifi);
      }
    }
    return b;
  }

  public static void clearCachedNetworkType() {
    cachedNetworkType = null;
  }
}
