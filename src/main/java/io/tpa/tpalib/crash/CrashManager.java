package io.tpa.tpalib.crash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import io.tpa.tpalib.AppConfig;
import io.tpa.tpalib.StackTraceStore;
import io.tpa.tpalib.resources.strings.ResourceIds;
import io.tpa.tpalib.util.TaskRunner;
import io.tpa.tpalib.lifecycle.ActivityLifecycleListener;
import io.tpa.tpalib.lifecycle.AppEventListener;
import io.tpa.tpalib.lifecycle.CrashAwareActivity;
import io.tpa.tpalib.lifecycle.LifecycleRegistry;

/**
 * This module is responsible for managing crash writing and sending of crash reports.
 */
public class CrashManager {
    /**
     * Logging tag used by this class for lifecycle-binding failures.
     */
    private static final String TAG = "c";

    /**
     * Currently active activity
     */
    private static Activity currentActivity;

    /**
     * Whether install has already run
     */
    private static boolean initialized;
    /**
     * Handler installed as the default UncaughtExceptionHandler
     */
    private static Thread.UncaughtExceptionHandler handler;

    /**
     * Listener to keep track of current activity, to use for dialog
     * and also to check for new stack traces on resume.
     */
    private static ActivityLifecycleListener lifecycleListener = new ActivityLifecycleListener() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Set on create as well as resume. promptToSubmit builds its dialog on whichever
            // activity was seen last. Nothing clears it on pause.
            currentActivity = activity;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // The background check is skipped only for a CrashAwareActivity when the mode is
            // ALWAYS_ASK. Every other resume checks again, so remaining traces are offered on each
            // resume until they are sent or deleted.
            currentActivity = activity;

            // Check for CrashAwareActivity and whether we must ask user first
            if (!(activity instanceof CrashAwareActivity)
                    || !AppConfig.getCrashMode().equals(CrashMode.ALWAYS_ASK)) {

                // Check for crashes in the background
                TaskRunner.execute(new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        // Runs in doInBackground so the store lookup stays off the UI thread.
                        return CrashManager.hasStackTraces();
                    }

                    @Override
                    protected void onPostExecute(Boolean hasTraces) {
                        // onPostExecute runs on the UI thread, which the dialog in promptToSubmit
                        // needs.
                        if (hasTraces) {
                            CrashManager.promptToSubmit();
                        }
                    }
                }, new Void[0]);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
    };

    /**
     * Initializes CrashManager by installing the handler if it hasn't been installed yet,
     * registers lifecycle monitoring if enabled and sets up logging.
     * Recorded crashes are checked for whenever an activity resumes.
     * @param appContext Application context
     * @param handler Registered JVM unhandled exceptionhandler
     */
    @SuppressLint("NewApi")
    public static void install(Context appContext, Thread.UncaughtExceptionHandler handler) {
        // Avoid re-activation of handlers
        if (initialized) {
            // A second call returns here even when it passes a different handler, so the first
            // handler stays in place.
            return;
        }
        // Set before the remaining steps, so if a later step throws, a retry still returns early.
        initialized = true;

        // Configure the stack trace store
        StackTraceStore.init(appContext);

        // Wrap the current default handler if none is given
        CrashManager.handler = handler != null ? handler : new CrashExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());

        // Ensure that we've defined the ExceptionHandler
        CrashManager.installHandler();

        // Register lifecycle monitoring if enabled
        if (AppConfig.isLifecycleMonitoringEnabled()) {
            // The cast requires the application context to be an Application. A ClassCastException
            // is caught below, and only lifecycle monitoring is skipped.
            try {
                if (AppConfig.isDebugLogging()) {
                    Log.d("CrashInit", "class " + appContext.getApplicationContext().getClass().getName());
                }
                ((Application) appContext.getApplicationContext())
                        .registerActivityLifecycleCallbacks(new AppEventListener());
            } catch (Exception e) {
                // Couldn't bind to the activity lifecycle
                if (AppConfig.isDebugLogging()) {
                    Log.d(TAG, "EventListenerFailure", e);
                }
            } catch (Error e) {
                // Every Error is swallowed here. Only NoClassDefFoundError is logged, and install
                // then goes on to set up logging and the listener.
                if (e instanceof NoClassDefFoundError) {
                    // A required class is missing
                    if (AppConfig.isDebugLogging()) {
                        Log.e(TAG, "No class def found: " + e.getMessage());
                    }
                    if (AppConfig.isDebugLogging()) {
                        Log.d(TAG, "Continues without lifecycle monitoring");
                    }
                }
            }
        }

        // Setup logging
        Logger.configure(AppConfig.getLoggingSetting());

        // Start crash submission on activity resume
        LifecycleRegistry.getInstance().register(lifecycleListener);
    }

    /**
     * Submits or deletes the recorded stack traces depending on the crash mode,
     * asking the user first if configured to do so
     */
    private static void promptToSubmit() {
        // Only proceed with a live activity
        if (currentActivity == null ||
                currentActivity.isFinishing()) {
            // With no live activity nothing happens, and the traces stay on disk for the next
            // resume.
            return;
        }

        // Define what happens when user chooses to send stacktraces or not
        final AsyncTask<Boolean, Void, Void> task = new AsyncTask<Boolean, Void, Void>() {
            @Override
            protected Void doInBackground(Boolean... yn) {
                // yn[0] must be present; every path below executes the task with a one-element
                // array. An AsyncTask instance may be executed only once, so each path runs it at
                // most once.
                if (yn[0]) {
                    // If asked to send, submit stacktraces...
                    CrashManager.submitStackTraces();
                } else {
                    // ... if sending is canceled, delete the traces
                    CrashManager.deleteStackTraces(CrashManager.currentActivity);
                }

                return null;
            }
        };

        // See which prompt behavior is desired
        if (AppConfig.getCrashMode().equals(CrashMode.ALWAYS_ASK)) {
            // Always ask the user

            // In case we have multiple depth, cycle to the top-most parent (root)
            Activity activity = currentActivity;
            // A dialog needs a top-level window, so walk up from an embedded activity to its root
            // parent.
            while (activity.getParent() != null) {
                activity = activity.getParent();
                if (AppConfig.isDebugLogging()) {
                    Log.d("CrashManager", "-- get root activity loop");
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(ResourceIds.crash_dialog_title);
            builder.setMessage(ResourceIds.crash_dialog_message);

            // Configure actions
            builder.setNegativeButton(ResourceIds.crash_dialog_negative_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    TaskRunner.execute(task, new Boolean[]{false});
                }
            });
            builder.setPositiveButton(ResourceIds.crash_dialog_positive_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    new Thread() {
                        public void run() {
                            TaskRunner.execute(task, new Boolean[]{true});
                        }
                    }.start();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else if (AppConfig.getCrashMode().equals(CrashMode.SILENT)) {
            // Never ask - send silently
            TaskRunner.execute(task, new Boolean[]{true});

        } else {
            // Otherwise delete the traces without sending
            TaskRunner.execute(task, new Boolean[]{false});
        }
    }

    /**
     * Ensures that Android UncaughtExceptionHandler is enabled for the app
     */
    private static void installHandler() {
        // DISABLED installs no handler. install still registers the lifecycle listeners, so traces
        // recorded earlier can still be prompted for on resume.
        if (AppConfig.getCrashMode().equals(CrashMode.DISABLED)) {
            return;
        }

        // Get any existing JVM handler
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Log the currently installed handler
        if (currentHandler != null) {
            if (AppConfig.isDebugLogging()) {
                Log.d(Constants.LOG_TAG, "Current handler class = " + currentHandler.getClass().getName());
            }
        }

        // Set our handler unless one of the same class is already installed
        if (currentHandler == null || currentHandler.getClass() != CrashManager.handler.getClass()) {
            // Classes are compared, not instances, so an already installed handler of the same
            // class is kept. When install built the handler itself, it wraps the default handler
            // found at that time.
            if (AppConfig.isDebugLogging()) {
                Log.d(Constants.LOG_TAG, "Installing new handler of class = " + CrashManager.handler.getClass().getName());
            }

            Thread.setDefaultUncaughtExceptionHandler(CrashManager.handler);
        }
    }

    /**
     * Deletes all stack traces
     * @param context Context
     */
    public static void deleteStackTraces(Context context) {
        if (AppConfig.isDebugLogging()) {
            Log.d(Constants.LOG_TAG, "Looking for exceptions in: " + Constants.FILES_PATH);
        }
        // Names come from the store. Context.deleteFile resolves each name in the app's private
        // files directory.
        String[] list = CrashManager.getStackTraces();

        if (list != null && list.length > 0) {
            if (AppConfig.isDebugLogging()) {
                Log.d(Constants.LOG_TAG, "Found " + list.length + " stacktrace(s).");
            }

            // Delete all files in the stacktrace folder
            for (String s : list) {
                // A failure on one file is logged in debug mode only, and the loop goes on to the
                // next file.
                try {
                    if (AppConfig.isDebugLogging()) {
                        Log.d(Constants.LOG_TAG, "Delete stacktrace " + s + ".");
                    }
                    context.deleteFile(s);
                } catch (Exception e) {
                    if (AppConfig.isDebugLogging()) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Submits all recorded stack traces
     */
    public static void submitStackTraces() {
        // Hand all recorded stack traces to the store for submission
        StackTraceStore.submit(StackTraceStore.getStackTraces());
    }

    /**
     * Returns true if there exist stacktraces to process
     * @return True if there are stacktraces
     */
    public static boolean hasStackTraces() {
        // An empty array means there is nothing to submit or delete.
        return CrashManager.getStackTraces().length > 0;
    }

    /**
     * @return List of strings describing the individual crash files that have been recorded
     */
    public static String[] getStackTraces() {
        return StackTraceStore.getStackTraces();
    }
}
