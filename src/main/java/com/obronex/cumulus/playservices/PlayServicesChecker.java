/*
 * Checks Google Play services on the device and starts RegistrationIntentService, which fetches
 * and stores the push token, only when they are available. When they are missing, a
 * user-resolvable problem gets the system error dialog and anything else is only logged; either
 * way no service is started.
 */
package com.obronex.cumulus.playservices;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.obronex.cumulus.gcm.RegistrationIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesChecker {
    private static final String TAG = "a";

    public static void checkPlayServices(Activity activity) {
        Log.d(TAG, "checkPlayServices");
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(activity);
        Log.d(TAG, "checkPlayServices: resultCode=" + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                // Request code 1 identifies this dialog's resolution result to the activity.
                apiAvailability.getErrorDialog(activity, resultCode, 1)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return;
        }
        Log.d(TAG, "startService for RegistrationIntentService");
        Intent intent = new Intent(activity, RegistrationIntentService.class);
        activity.startService(intent);
    }
}
