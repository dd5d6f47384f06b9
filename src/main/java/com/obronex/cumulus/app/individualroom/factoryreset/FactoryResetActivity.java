/*
 * Runs the factory reset of one thermostat, found by the "roomPeerId" intent extra, as a sequence
 * of screens swapped in a single container: a confirm screen, a help guide shown while waiting, a
 * timeout screen and a completion screen. The fragments hold this activity as their
 * NavigationListener, so onNext and onBack pick the next step from the runtime type of
 * currentFragment, and sending the reset request goes through DominionRequest. While the activity
 * is resumed, a StatusModel listener watches the room's request status and moves from the guide to
 * the timeout or completion screen. currentFragment is the state every path shares, and only
 * showFragment or the restore in onCreate changes it.
 */
package com.obronex.cumulus.app.individualroom.factoryreset;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.obronex.cumulus.app.firstuse.FirstUseActivity;
import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.app.firstuse.setup.flow.HelpGuideFragment;
import com.obronex.cumulus.core.DominionHouse;
import com.obronex.cumulus.core.CommandType;
import com.obronex.cumulus.core.Thermostat;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.core.StatusModel;
import com.obronex.cumulus.core.account.AccountManager;
import com.obronex.cumulus.util.DominionRequest;
import com.obronex.devi.smartapp.R;

public class FactoryResetActivity extends AppCompatActivity implements NavigationListener, Marker {


    /**
     * Holds the screen now shown; onNext, onBackPressed and confirmListener all branch on its
     * runtime type.
     */
    private Fragment currentFragment;
    /**
     * Read once in onCreate and used by findRoom on every lookup, so each status update searches
     * the selected house again rather than keeping a Thermostat reference.
     */
    private String roomPeerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_factory_reset);
        roomPeerId = getIntent().getStringExtra("roomPeerId");
        // Adds the first screen only on a fresh start, so a recreated activity does not stack a
        // second one; a recreated activity takes up the screen the system restored.
        if (savedInstanceState == null) {
            showFragment(new ResetConfirmFragment());
        } else {
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        }
    }


    /**
     * Does not call super, so the fragment back stack and the default finish never run; each
     * screen maps back to its own step, and on the completion screen back does nothing.
     */
    @Override
    public void onBackPressed() {

        if (currentFragment instanceof ResetConfirmFragment) {
            finish();
        }

        if (currentFragment instanceof HelpGuideFragment) {
            sendResetRequest();
            showResetConfirm();
        }

        if (currentFragment instanceof ResetTimeoutFragment) {
            showResetConfirm();
        }

        if (currentFragment instanceof ResetCompleteFragment) {

        }
    }

    /**
     * Replaces whatever occupies the container without adding to the back stack. currentFragment
     * is set right away, although commit runs later, so type checks made just after this call
     * already see the new screen.
     */
    protected void showFragment(final Fragment toFragment) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.container, toFragment, toFragment.toString())
                .setTransition(FragmentTransaction.TRANSIT_NONE);
        t.commit();
        currentFragment = toFragment;
    }

    /**
     * Moves the flow only while the help guide is shown. wasInProgress keeps whether the previous
     * status seen was IN_PROGRESS, so TIMED_OUT or CONFIRMED acts only when it directly follows
     * IN_PROGRESS. Example: IN_PROGRESS then CONFIRMED removes the room and shows the completion
     * screen, while a CONFIRMED seen first, with no IN_PROGRESS before it, is ignored.
     */
    private final StatusModel.StatusListener confirmListener = new StatusModel.StatusListener() {

        private boolean wasInProgress = false;

        @Override
        public void onStatusChanged(UpdateType updateType) {

            Thermostat room = findRoom();
            if (room != null) {
                Thermostat.RequestStatus response = room.getRequestStatus();
                if (response != null && (currentFragment instanceof HelpGuideFragment)) {
                    Log.d("FactoryResetActivity", "Received confirm response while waiting or it. response=" + response);

                    switch (response) {
                        case TIMED_OUT:
                            if (wasInProgress) {
                                showTimeout();
                            }
                            break;
                        case CONFIRMED:
                            if (wasInProgress) {
                                removeResetRoom();
                                showResetComplete();
                            }
                            break;
                    }
                    // Set after the switch so that the switch tests the status before this one; it
                    // is not updated while another screen is shown.
                    wasInProgress = response == Thermostat.RequestStatus.IN_PROGRESS;
                }
            } else if (!(currentFragment instanceof ResetCompleteFragment)) {
                // The room is gone; leave unless the reset has just completed.
                finish();
            }


        }

    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so status changes are handled only while the
        // activity is in the foreground.
        StatusModel.getInstance().addListener(confirmListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatusModel.getInstance().removeListener(confirmListener);
    }

    public void showResetConfirm() {
        showFragment(new ResetConfirmFragment());
    }

    private void showResetComplete() {
        showFragment(new ResetCompleteFragment());
    }

    /**
     * The text and image arrays are parallel, with one entry each, giving a one-page guide, and
     * the right bottom bar button is hidden through the BottomBar_rightVisible argument.
     */
    private void showConfirmFlow() {
        HelpGuideFragment helpGuideFragment = new HelpGuideFragment();
        Bundle args = new Bundle();
        args.putIntArray("HelpTexts", new int[]{R.string.factory_reset_confirm});
        args.putIntArray("HelpImages", new int[]{0x03});
        args.putBoolean("BottomBar_rightVisible", false);
        helpGuideFragment.setArguments(args);
        showFragment(helpGuideFragment);
    }

    /**
     * Looks the room up again before removing it; after removal, findRoom returns null on later
     * updates, and the listener then keeps the activity open only because the completion screen is
     * current.
     */
    private void removeResetRoom() {
        House h = HouseManager.getInstance().getSelectedHouse();
        h.removeRoom(findRoom());
    }

    /**
     * Returns null when the house is not a DominionHouse or no thermostat matches roomPeerId.
     */
    Thermostat findRoom() {
        Thermostat r = null;
        House h = HouseManager.getInstance().getSelectedHouse();
        if (h instanceof DominionHouse) {
            r = ((DominionHouse) h).findRoomByPeerId(roomPeerId);
            if( r!=null ) {
                return r;
            }

        }
        return null;
    }

    private void showTimeout() {
        showFragment(new ResetTimeoutFragment());
    }


    /**
     * When the account is not registered, starts FirstUseActivity in a new task and clears the
     * current one, so back cannot return to this flow.
     */
    private void startFirstUseIfNeeded() {
        AccountManager accountManager = AccountManager.getInstance();
        if (!accountManager.isRegistered()) {
            // Go back to first use.
            Intent intent = new Intent(this, FirstUseActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }


    private void sendResetRequest() {
        Thermostat room = findRoom();
        // The room is gone; leave, as a status update would.
        if (room == null) {
            finish();
            return;
        }
        // Writes a single byte to the room's local confirm request attribute; confirmListener then
        // expects IN_PROGRESS followed by TIMED_OUT or CONFIRMED.
        DominionRequest.getInstance().setByte(room.getIdentifier(), CommandType.Domain.DOMINION_SYSTEM,
                CommandType.Attribute.SYSTEM_LOCAL_CONFIRM_REQUEST, (byte) 0x03);
    }

    /**
     * The confirm and timeout screens both send the request and open the guide, so retrying after
     * a timeout repeats the first attempt exactly.
     */
    @Override
    public void onNext() {
        if (currentFragment instanceof ResetConfirmFragment) {
            sendResetRequest();
            showConfirmFlow();
        }

        if (currentFragment instanceof HelpGuideFragment) {

        }

        if (currentFragment instanceof ResetTimeoutFragment) {
            sendResetRequest();
            showConfirmFlow();
        }

        if (currentFragment instanceof ResetCompleteFragment) {
            Log.d("FactoryResetActivity", "Reset complete, finishing");
            // Runs before finish so that the new activity is started from a live context.
            startFirstUseIfNeeded();
            finish();
        }
    }

    @Override
    public void onBack() {
        // The bottom bar back button and the system back key share one mapping from screen to
        // step.
        onBackPressed();
    }
}
