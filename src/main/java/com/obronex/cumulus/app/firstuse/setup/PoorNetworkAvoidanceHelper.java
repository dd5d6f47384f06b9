/*
 * Works out whether the platform's Wi-Fi poor-network avoidance is on, by reading the device
 * setting and falling back to a hidden platform default. It can also prompt the user to open Wi-Fi
 * settings to turn the feature off. That prompt appears only when the system settings app has the
 * string naming this option, fetched by resource name from that package through the package
 * manager.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.devi.smartapp.R;

import java.lang.reflect.Field;

public class PoorNetworkAvoidanceHelper {
    /**
     * Returns the stored setting when one exists. Otherwise it returns the platform default, read
     * by reflection, on API 17 and later; true on API 15 and 16; and false below API 15. Any
     * reflection failure counts as disabled.
     */
    public static boolean isPoorNetworkAvoidanceEnabled(Context ctx) {
        final ContentResolver resolver = ctx.getContentResolver();
        // -1 is passed as the default so that an absent setting can be told apart from a stored
        // one.
        int enabled = -1;
        // Settings.Global only exists from API 17, so the table is chosen by version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            enabled = Settings.Global.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", enabled);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            enabled = Settings.Secure.getInt(resolver, "wifi_watchdog_poor_network_test_enabled", enabled);
        } else {
            return false;
        }
        if (enabled != -1) {
            // Device has set setting, so comply
            return enabled == 1;
        }
        // Now for making assumptions off the default setting

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Read the platform's hidden default through reflection
            try {
                Class<?> class_ = Class.forName("android.net.wifi.WifiWatchdogStateMachine");
                Field defaultValue = class_.getField("DEFAULT_POOR_NETWORK_AVOIDANCE_ENABLED");
                if (!defaultValue.isAccessible()) {
                    defaultValue.setAccessible(true);
                }
                // The field is static, so null is passed as the instance.
                return defaultValue.getBoolean(null);
            } catch (IllegalAccessException e) {
                return false;
            } catch (NoSuchFieldException e) {
                return false;
            } catch (ClassNotFoundException e) {
                return false;
            } catch (IllegalArgumentException e) {
                return false;
            }
        }

        // Reached only on API 15 and 16 with no stored setting.
        return true;
    }

    /**
     * MATCH_DEFAULT_ONLY limits the check to activities that accept the default category, as
     * startActivity requires.
     */
    private static boolean isActivityAvailable(Context context, Intent i) {
        return context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Returns true once the dialog is shown, and the settings screen opens when that dialog is
     * dismissed in any way. Returns false and shows nothing when no activity handles the intent or
     * the string resource is missing.
     */
    public static boolean showAdvancedWifi(final Context ctx) {
        final Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
        Log.d(PoorNetworkAvoidanceHelper.class.getSimpleName(), "showAdvancedWifiIfAvailable");
        if (isActivityAvailable(ctx, i)) {
            Log.d(PoorNetworkAvoidanceHelper.class.getSimpleName(), "Found activity for wifi settings");
            String checkFor = getExternalString(ctx, "com.android.settings", "wifi_watchdog_connectivity_check", null);
            if (checkFor != null) {
                Log.d(PoorNetworkAvoidanceHelper.class.getSimpleName(), "Found text for connectivity check: " + checkFor);
                DialogHelper.showMessageDialog(ctx, ctx.getString(R.string.setup_disable_wifi_avoidance_header),
                        ctx.getString(R.string.setup_disable_wifi_avoidance_description, checkFor),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                ctx.startActivity(i);
                            }
                        });
                return true;
            }
        }
        return false;
    }

    private static Resources getResourcesForPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            return pm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns 0 when the package is not installed or has no resource of that name and type, which
     * matches getIdentifier's own not-found value.
     */
    private static int getResourceId(Context context, String packageName, String resName, String resType) {
        Resources resources = getResourcesForPackage(context, packageName);
        if (resources == null) {
            return 0;
        }
        return resources.getIdentifier(resName, resType, packageName);
    }

    public static String getExternalString(Context ctx, final String pkg, String key, String defaultValue) {
        int id = getResourceId(ctx, pkg, key, "string");
        if (id != 0) {
            return getResourcesForPackage(ctx, pkg).getString(id);
        } else {
            return defaultValue;
        }
    }
}
