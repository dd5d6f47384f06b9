// Stand-in for the crash-report library's device description.
package io.tpa.tpalib.util;

import android.os.Build;

public class DeviceInfo {
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE;
    }
}
