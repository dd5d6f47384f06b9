/*
 * Main screen activity that inflates the root navigation view, hands it to a MainScreenController,
 * and forwards lifecycle, connection and busy-state events to both. onCreate also starts logcat
 * forwarding and checks Play services. On API 23 and above it may wipe all app data after showing
 * a dialog. A back press first returns the navigation to the circle screen; the default handling
 * runs only when the circle is already active.
 */
package com.obronex.cumulus.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.obronex.cumulus.app.firstuse.setup.flow.DialogHelper;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.logging.LogcatForwarder;
import com.obronex.cumulus.mdg.MdgLibClient;
import com.obronex.cumulus.mdg.MdgProxy;
import com.obronex.cumulus.playservices.PlayServicesChecker;
import com.obronex.cumulus.view.RootNavigationView;
import com.obronex.cumulus.view.mainscreen.MainScreenController;
import com.obronex.devi.smartapp.R;

/**
 * The main screen of the app. Navigation is delegated to an associated
 * {@link com.obronex.cumulus.view.mainscreen.MainScreenController}, which works on the
 * {@link RootNavigationView}.
 */
public class MainActivity extends CumulusSpinnerActivity implements Marker {

    private RootNavigationView rootNavigation;
    private MainScreenController navigationController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogcatForwarder.start(this);

        // With the window background removed, only the layout's own background is drawn.
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.root_view);

        rootNavigation = (RootNavigationView) findViewById(R.id.main_root_navigation_view);
        // The controller must exist before onResume, onPause and onDestroy, which call it without
        // a null check.
        navigationController = new MainScreenController(this, rootNavigation);

        PlayServicesChecker.checkPlayServices(this);

        // handleCorruptedData runs only on API 23 and above, matching its @TargetApi.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handleCorruptedData();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void handleCorruptedData() {

        // Hack to repair badly stored data
        if (!MdgProxy.hasRealMdg() && MdgLibClient.hasValidPrivateKey(MainActivity.this)) {
            DialogHelper.showIconDialogWithDismiss(MainActivity.this,
                    R.drawable.icn_update_warning,
                    "Data corrupted",
                    "The data stored in the app has been corrupted. To fix the problem all data in the app will now be deleted. " +
                    "\nThe next time you start the app you will need to reconfigure your system. If the system is also configured on another phone use that one to share the house to this once you reopen the app." +
                    "\nThe app will now exit.",
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                            // clearApplicationUserData deletes all of the app's data and kills the
                            // app, which produces the exit the dialog announces. It runs only when
                            // the dialog is dismissed.
                            am.clearApplicationUserData();
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        navigationController.dispose();
    }

    @Override
    protected void onPause() {
        super.onPause();
        navigationController.onPause();
    }

    @Override
    protected void onResume() {
        PlayServicesChecker.checkPlayServices(this);
        super.onResume();

        // Reset the RootNavigationView to the circle on every onResume.
        rootNavigation.resetToCircle();
        // Reload runs after the reset, so the controller refreshes its content with the circle
        // screen active.
        navigationController.reload();
    }

    @Override
    public void onDisconnectedStateChanged(boolean connected) {
        super.onDisconnectedStateChanged(connected);
        // The glass pane is enabled, taking all touches, for as long as the connection is lost.
        if (connected) {
            navigationController.setConnected(true);
            findViewById(R.id.roomoverview_listview_glasspane).setEnabled(false);
        } else {
            navigationController.setConnected(false);
            findViewById(R.id.roomoverview_listview_glasspane).setEnabled(true);
        }
    }

    @Override
    protected boolean consumeBackPress() {
        // Example: on any other screen, one back press navigates to the circle with animation and
        // is consumed. A second press, now on the circle, falls through to the superclass.
        if (rootNavigation.getActive() != RootNavigationView.Screen.CIRCLE) {
            rootNavigation.navigateTo(RootNavigationView.Screen.CIRCLE, true);
            return true;
        }
        return super.consumeBackPress();
    }

    @Override
    protected void onBusyStateChanged(boolean isBusy) {
        super.onBusyStateChanged(isBusy);
        // Navigation is disabled for as long as the activity reports busy, so the user cannot
        // switch screens during an operation.
        rootNavigation.setEnabled(!isBusy);
    }
}
