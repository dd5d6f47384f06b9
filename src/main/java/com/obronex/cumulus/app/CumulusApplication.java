/*
 * Application subclass that sets up process-wide services at startup. It exposes the instance, the
 * application context, the "auth" shared preferences and an activity lifecycle tracker through
 * getters. onCreate registers hooks and starts session timing before super.onCreate, then installs
 * crash reporting and records the launch time. The static fields are filled only after that, so
 * they are null until onCreate runs. StrictMode is turned on only when a build.properties resource
 * sets strictmode to true.
 */
package com.obronex.cumulus.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;

import com.obronex.cumulus.core.ActivityLifecycleTracker;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.push.FirebaseNotificationService;
import com.obronex.diagnostics.impl.SessionTracker;

import io.tpa.tpalib.crash.CrashManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CumulusApplication extends Application {

    private static CumulusApplication instance;

    /**
     * Uptime in milliseconds at onCreate, from SystemClock.uptimeMillis, so it excludes deep sleep
     * and can be compared with other uptime readings.
     */
    public static long launchTime;

    private static Context appContext;

    private static SharedPreferences preferences;

    private static ActivityLifecycleTracker appState;


    @Override
    public void onCreate() {
        AppHooks.register();
        // Starting the session here puts its start time at the earliest point of app launch, ahead
        // of the rest of setup.
        SessionTracker.start();
        super.onCreate();
        CrashManager.install(this, null);
        launchTime = SystemClock.uptimeMillis();
        instance = this;

        preferences = getSharedPreferences("auth", MODE_PRIVATE);

        appContext = getApplicationContext();
        FirebaseNotificationService.createNotificationChannel(appContext);

        appState = new ActivityLifecycleTracker();
        // StrictMode is enabled only after the preferences read above, so that read is not
        // reported.
        if (isStrictModeRequested()) {
            Log.d(CumulusApplication.class.getSimpleName(), "Enabling STRICT mode.");
            enableStrictMode();
        }

        // Called for its side effect of creating the shared instance with this application; the
        // returned value is not used.
        MdgProxy.getInstance(this);

    }

    public static CumulusApplication getInstance() {
        return instance;
    }

    private void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
               .detectDiskReads()
               .detectDiskWrites()
               .detectAll()
               .penaltyLog()
               .build());
       StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
               .detectAll()
               .penaltyLog()
               .build());

    }

    private boolean isStrictModeRequested() {
        Properties properties = new Properties();
        // Only IOException from loading is caught. Any value other than "true", ignoring case,
        // reads as false; for example "yes" gives false.
        try (InputStream propertiesStream = CumulusApplication.class.getResourceAsStream("/build.properties")) {
            properties.load(propertiesStream);

            String value = properties.getProperty("strictmode", "false");
            return Boolean.valueOf(value);
        } catch (IOException e) {
            Log.e("CumulusApplication", "Unable to load/parse resource file", e);
        }
        return false;
    }

    public ActivityLifecycleTracker getAppState() {
        return appState;
    }

    public static SharedPreferences getPreferences() {
        return preferences;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * True for a dev build that is not a release build. As written, both checks below return false.
     */
    public static boolean isDebugBuild() {
        return !isReleaseBuild() && isDevBuild();
    }

    public static boolean isReleaseBuild() {
        String buildScope = "tpaDaily";
        return "release".equals(buildScope);
    }

    public static boolean isDevBuild() {
        return false;
    }
}
