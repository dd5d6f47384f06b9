/*
 * Runs a small wizard that sends a quick-configuration message for one thermostat and waits for
 * the device's answer. The step field holds the current page: warning, then the settings overview,
 * then a confirm page after the message is sent, then success or retry depending on the
 * thermostat's request status. Settings start from the thermostat's floor spec, or the defaults,
 * and are replaced whenever a child page reports a result through onResult. The status listener is
 * registered only while the activity is resumed, and every callback looks the room up again by the
 * "roomId" extra, leaving the wizard if it is gone.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.FirstUseState;
import com.obronex.cumulus.app.firstuse.setup.BaseSetupListener;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.SetupActivity;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingOverviewFragment;
import com.obronex.cumulus.app.firstuse.setup.technician.SettingsHelper;
import com.obronex.cumulus.app.firstuse.setup.technician.TechnicianWarningFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.HelpGuideFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupFlowHelper;
import com.obronex.cumulus.app.individualroom.setupresult.SetupCompleteFragment;
import com.obronex.cumulus.app.individualroom.setupresult.SetupRetryFragment;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.devi.smartapp.R;

/**
 * Singular class that handles the quick-configuration wizard for the mdg.
 */
public class QuickConfigActivity extends FragmentActivity implements NavigationListener, BaseSetupListener, Marker {

    /**
     * The initial OVERVIEW value is replaced in onResume, which always starts at WARNING; onNext,
     * onBack and the status listener all branch on this field.
     */
    private Step step = Step.OVERVIEW;
    private FirstUseState.SetupSettings settings;

    /**
     * CONFIRM is the only step in which the status listener acts, and it has no case in onNext.
     */
    private enum Step {
        WARNING, OVERVIEW, CONFIRM, RETRY, SUCCESS
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SettingsHelper.prepareOffsetTableAsync();

        // The saved state is discarded before super.onCreate, so no earlier fragments are restored
        // and the wizard starts from its first page.
        savedInstanceState = null; //dont repopulate page from stored state, just start over
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_phase_activity_fragment_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so status changes are handled only while the
        // activity is resumed.
        StatusModel.getInstance().addListener(responseListener);

        Thermostat t = getRoomFromIntent();
        if (t != null) {
            settings = t.getFloorSpec();
            if (settings == null) settings = SetupActivity.DEFAULT_SETTINGS;

            // Each resume resets to the warning page, so a wizard left midway starts over when the
            // activity comes back.
            showTechnicianWarning();
        }
        else {
            exitFlow();
        }

    }

    /**
     * Show the settings overview for the given room.
     */
    private void showOverview(Thermostat t) {
        showFragment(SettingOverviewFragment.newInstance(settings, t.isBoostActive(), true));
        step = Step.OVERVIEW;
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatusModel.getInstance().removeListener(responseListener);
    }

    private void exitFlow() {
        finish();
        SetupFlowHelper.exitToSetup(this);
    }

    private Thermostat getRoomFromIntent() {
        // -1 is the fallback for a missing "roomId" extra; a missing room or a device that is not
        // a Thermostat gives null, which makes every caller leave the flow.
        Device dev = HouseManager.getInstance().getSelectedHouse().getRoomById(getIntent().getIntExtra("roomId", -1));
        return dev instanceof Thermostat ? (Thermostat) dev : null;
    }

    @Override
    public void onNext() {
        Thermostat t = getRoomFromIntent();
        if (t != null) {
            switch(step) {
                case WARNING:
                    // step foward to overview
                    showOverview(t);
                    break;
                case OVERVIEW:
                // Retry shares the send path with the overview, so pressing Next on the retry page
                // sends the same settings again.
                case RETRY:
                    // send quick-configure (called "confirm" on backsend side)
                    ConnectManager cm = ConnectManager.getInstance();
                    // settings includes any changes reported through onResult from the overview.
                    cm.sendMessage(t.getIdentifier(), SettingsHelper.buildSettingsFor(settings, false, CommandType.Attribute.MDG_CONFIRM_SYSTEM_WIZARD_INFO, CommandType.Domain.MDG));

                    showConfirm();
                    break;
                case SUCCESS:
                    exitFlow();
                    break;
            }
        }
        else {
            exitFlow();
        }
    }

    /**
     * Show the help page while waiting for the confirm response.
     */
    private void showConfirm() {
        HelpGuideFragment fragment = new HelpGuideFragment();

        Bundle arguments = new Bundle();
        arguments.putIntArray("HelpTexts", new int[]{R.string.configuration_confirm_message});
        arguments.putIntArray("HelpImages", new int[]{3});
        arguments.putBoolean("BottomBar_rightVisible", false);
        fragment.setArguments(arguments);

        // The step becomes CONFIRM before the page is shown, so a status change arriving from now
        // on is handled by the listener.
        step = Step.CONFIRM;
        showFragment(fragment);
    }

    /**
     * Show the technician warning fragment.
     */
    private void showTechnicianWarning() {
        showFragment(new TechnicianWarningFragment());
        step = Step.WARNING;
    }

    @Override
    public void onBack() {
        // Only the overview steps back to the warning page; Back on any other step, the confirm
        // wait included, leaves the flow.
        switch(step) {
            case OVERVIEW:
                // step back to warning
                showTechnicianWarning();
                break;
            default:
                // exit flow
                exitFlow();
                break;
        }
    }

    @Override
    public void onResult(FirstUseState.SetupSettings result) {
        // The latest result replaces the whole settings object, and it is what the next send uses.
        settings = result;
    }

    @Override
    public void onNamedResult(String name, FirstUseState.SetupSettings result) {
        // Named results are never accepted here; any call throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not allowed to set hexa");
    }


    /**
     * Shows a fragment in the main container.
     * @param fragment
     *          fragment to show in main FrameLayout container.
     */
    protected void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Nothing is added to the back stack, so each page replaces the previous one outright and
        // going back is handled through onBack.
        transaction.replace(R.id.container, fragment)
                .setTransition(0);
        transaction.commit();
    }


    // RESULT HANDLING

    /**
     * The response handler for quick-configure action
     */
    private final StatusModel.StatusListener responseListener =  new StatusModel.StatusListener() {
        // Becomes true only after an IN_PROGRESS status has been seen during CONFIRM, so a
        // CONFIRMED or TIMED_OUT status that arrives without one before it is ignored.
        private boolean waiting = false;

        @Override
        public void onStatusChanged(UpdateType what) {
            Thermostat t = getRoomFromIntent();
            if (t != null) {
                // Get room from intent, and query for current responsestatus.
                Thermostat.RequestStatus s = t.getRequestStatus();
                // If status if "?" or "inprogress", nothing happens.
                if (s != null && step == Step.CONFIRM) {
                    // .. if its done and success, go to success page
                    Log.d("QuickConfigActivity", "Received confirm response while waiting or it. response="+s);
                    switch(s) {
                        case CONFIRMED:
                            if (waiting) {
                                showSuccess();
                            }
                            break;
                        // .. if its done and failure, go back to retry.
                        case TIMED_OUT:
                            if (waiting) {
                                showRetry();
                            }
                            break;
                    }

                    // Updated after the switch: if IN_PROGRESS arrives and then CONFIRMED, the
                    // first call sets waiting and the second shows success; any other status
                    // clears it.
                    waiting = s == Thermostat.RequestStatus.IN_PROGRESS;
                }
            }
            else {
                // If the room can no longer be found while status updates keep arriving, the
                // wizard is left.
                exitFlow();
            }
        }
    };

    private void showRetry() {
        showFragment(new SetupRetryFragment());
        step = Step.RETRY;
    }

    private void showSuccess() {
        showFragment(new SetupCompleteFragment());
        step = Step.SUCCESS;
    }
}
