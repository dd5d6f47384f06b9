/*
 * Hosts the page for one room, looked up by the integer "id" intent extra in the currently
 * selected house. If no such room exists in that house, the activity finishes and hands over to
 * the setup flow. On a fresh start it places the room fragment into the container, and after
 * recreation it leaves that fragment to be restored.
 */
package com.obronex.cumulus.app.individualroom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.obronex.cumulus.app.CumulusSpinnerActivity;
import com.obronex.cumulus.app.firstuse.setup.flow.SetupFlowHelper;
import com.obronex.cumulus.core.Device;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.cumulus.core.Marker;
import com.obronex.devi.smartapp.R;

/**
 * Activity class that handles the individual room page, basically just sticks a 
 * {@link IndividualRoomFragment} in a container.
 * 
 * See {@link IndividualRoomFragment} for usage info
 * 
 * */
public class IndividualRoomActivity extends CumulusSpinnerActivity implements Marker
{
    private int roomId;

    @Override
    protected void onCreate(Bundle iSaveBundle)
    {
        // roomId is set before super.onCreate, so it already holds the intent value if anything
        // run during the base class's onCreate calls getRoom.
        roomId = getIntent().getExtras().getInt("id");
        super.onCreate(iSaveBundle);
        Device therm = getRoom();

        if (therm == null || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(therm))
        {
            leaveToSetup();
        }


        setContentView(R.layout.activity_individual_room);

        // Only a fresh start adds the fragment; after recreation the fragment manager restores the
        // one it already holds, and adding another would stack a duplicate.
        if (iSaveBundle == null)
        {
            showFragment(new IndividualRoomFragment(),false);
        }
    }

    protected void showFragment(Fragment fragment, boolean animate)
    {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The fragment's toString is used as both the transaction tag and the back stack name.
        String tag = fragment.toString();
        fragmentTransaction.replace(R.id.container, fragment, tag)
                .setTransition(0);

        // The animate flag only decides whether the replace is put on the back stack;
        // setTransition(0) applies no transition in either case.
        if(animate)
        {
            fragmentTransaction.addToBackStack(tag);
        }
        fragmentTransaction.commit();
    }

    /**
     * Returns the room with this activity's id if it belongs to the selected house, otherwise null.
     */
    Device getRoom()
    {
        Device therm = HouseManager.getInstance().getSelectedHouse().getRoomById(roomId);
        if (therm == null || !HouseManager.getInstance().getSelectedHouse().getRoomList().contains(therm))
        {
            return null;
        }
        return therm;
        
    }

    private void leaveToSetup()
    {
        // The activity is finished before the setup flow is started, so returning from setup does
        // not land on this room page.
        finish();
        SetupFlowHelper.exitToSetup(this);
    }

}
