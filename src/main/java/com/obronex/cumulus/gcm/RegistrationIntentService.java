/*
 * Fetches the current Firebase instance ID token on the IntentService worker thread and mirrors it
 * into the app's shared preferences under pushRegistrationToken. The preference is written only
 * when the token differs from the stored value. Any exception while fetching or storing removes
 * the key, so no stale token is kept.
 */
package com.obronex.cumulus.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.obronex.cumulus.app.CumulusApplication;
import com.google.firebase.iid.FirebaseInstanceId;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    /**
     * The no-argument constructor lets the system create the service, and the tag also names the
     * IntentService worker thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = CumulusApplication.getPreferences();
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "FCM Registration Token: " + token);

            if (!sharedPreferences.getString("pushRegistrationToken", "")
                    .equals(token)) {
                sharedPreferences.edit()
                        .putString("pushRegistrationToken", token)
                        .apply();
            }
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit()
                    .remove("pushRegistrationToken")
                    .apply();
        }
    }
}
