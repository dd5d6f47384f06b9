/*
 * Prepares an activity for log collection. It asks for external-storage write permission when that
 * is missing, then calls b_2.a with the activity. At most once per process, it may start passing
 * each line of logcat output to c.g.a. The once-only part is guarded by the static started flag,
 * so later calls still repeat the permission check and the b_2.a call. Forwarding runs in two
 * steps: a blocking clear of the log buffer on the caller's thread, then a background thread that
 * streams logcat output line by line.
 */
package com.obronex.cumulus.logging;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.devi.smartapp.R;

import io.tpa.tpalib.b_2;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class LogcatForwarder {
    /**
     * Static, so it lasts for the life of the process across activities; it is set before the
     * version check, so an unsupported device is not retried.
     */
    private static boolean started;

    /**
     * The permission request does not block, so b_2.a runs straight after it whether or not the
     * user grants anything.
     */
    public static void start(final Activity activity) {
        if (!hasStoragePermission(activity)) {
            requestStoragePermission(activity);
        }

        b_2.a(activity);
        if (!started) {
            started = true;
            // API level 16 is Jelly Bean, the minimum this code accepts for reading logs.
            if (Build.VERSION.SDK_INT >= 16) {
                // logcat is only forwarded in tpa builds
                if ("release".startsWith("tpa")) {
                    startLogcatForwarding();
                }
            } else {
                Log.e("LOGCAT", "Need Jelly bean or newer to read logs.");
            }
        }
    }

    private static void requestStoragePermission(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, an explanatory dialog comes
            // first and the permission request is made only after it is dismissed; otherwise the
            // request is made at once, in both cases with request code 1.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogHelper.showMessageDialog(activity,
                        activity.getString(R.string.tpa_permission_storage_header),
                        activity.getString(R.string.tpa_permission_storage_body),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        1);

                            }
                        });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }
    }

    private static boolean hasStoragePermission(final Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void startLogcatForwarding() {
        try {
            // Clearing first and waiting for that process to finish keeps earlier log lines out of
            // the forwarded stream; a failure here is only logged and forwarding still starts.
            Process clear = Runtime.getRuntime().exec("logcat -c");
            clear.waitFor();
        } catch (Exception e) {
            Log.e("LOGCAT", "Failed clearing logcat", e);
        }

        // readLine blocks, so reading runs on its own thread; the loop ends only when the logcat
        // stream closes or an exception is thrown.
        new Thread() {
            @Override
            public void run() {
                try {
                    Process process = Runtime.getRuntime().exec("logcat -v brief");
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    String line;

                    while ((line = bufferedReader.readLine()) != null) {
                        // Each line is passed on with the fixed tag LOGCAT.
                        io.tpa.tpalib.c.g.a("LOGCAT", line);
                    }
                } catch (Exception e) {
                    Log.e("LOGCAT", "Failed transferring my logs to tpa.", e);
                }
            }

        }.start();
    }
}
