/*
 * Base activity for the house-sharing pairing screens. Every screen is shown by swapping one
 * fragment into a single container. While resumed, the activity is registered with ConnectManager
 * as the pairing callback, so the abstract hooks receive pairing events, the peer id and incoming
 * data. On pause the callback is cleared and the activity finishes, so a pairing session does not
 * outlive leaving the foreground.
 */
package com.obronex.cumulus.app.sharepairings;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.obronex.cumulus.app.firstuse.setup.NavigationListener;
import com.obronex.cumulus.core.Marker;
import com.obronex.cumulus.mdg.ConnectManager;
import com.obronex.devi.smartapp.R;

public abstract class PairingBaseActivity extends AppCompatActivity implements NavigationListener, Marker {

    public enum PairingEvent {
        LOST_SDG_CONNECTION,
        LOST_PEER_CONNECTION,
        LOST_THERMOSTAT_CONNECTION,
        OTP_TIMEOUT,
        OTP_MISMATCH,
        PAIRING_COMPLETE
    }

    /**
     * Replaces whatever is in the container with no animation, tagged with the fragment's
     * toString(); nothing is added to the back stack, so back navigation is left to subclasses.
     */
    protected void showFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();


        transaction.replace(R.id.container, fragment, fragment.toString())
                .setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    /**
     * Receives connection and pairing outcomes from the callback registered in onResume.
     */
    public abstract void onPairingEvent(PairingEvent event);

    /*
     * User has finished inputting OTP and now needs to agree a pairing with a partner
     */
    public abstract void setOtp(String text);

    public abstract void setPeerId(String activeId);

    /*
     * Received some data that should be mostly an inflated json object of house data
     */
    public abstract void onDataReceived(byte[] data);


    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume so the callback always points at the foreground
        // pairing activity.
        ConnectManager.getInstance().setPairingCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before finishing so no events reach an activity that is closing.
        ConnectManager.getInstance().setPairingCallback(null);
        finish();
    }
}
