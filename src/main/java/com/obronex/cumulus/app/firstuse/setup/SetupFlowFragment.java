/*
 * Hosts the setup summary and its edit steps in a child container, holding the current step and
 * the house, room, Wi-Fi name and password being edited. Child step fragments report changes
 * through this class's listener methods. Each change is stored here and forwarded to the host
 * activity, which must implement both NavigationListener and TechnicianListener. onNext and onBack
 * choose the next step from the current one, and only from the overview do they pass through to
 * the activity.
 */
package com.obronex.cumulus.app.firstuse.setup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obronex.cumulus.app.firstuse.setup.SetupStepListener.SetupTarget;
import com.obronex.cumulus.app.firstuse.setup.TechnicianListener.SetupAction;
import com.obronex.cumulus.app.firstuse.setup.flow.AddRoomFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.CustomSsidFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.RoomNameFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.SelectHouseFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiPasswordFragment;
import com.obronex.cumulus.app.firstuse.setup.flow.WifiSelectionFragment;
import com.obronex.cumulus.core.House;
import com.obronex.cumulus.core.HouseManager;
import com.obronex.devi.smartapp.R;

import java.nio.charset.Charset;

public class SetupFlowFragment extends Fragment implements SetupStepListener, NavigationListener, TechnicianListener {
    private NavigationListener listener;
    private TechnicianListener technicianListener;
    private String houseName;
    private String roomName;
    private String wifiSsid;
    private String wifiPassword;
    /**
     * Null means the house is still to be created: the overview shows its creation note, and
     * onNext creates the house.
     */
    private Integer houseId;
    private SetupStep step = SetupStep.OVERVIEW;

    public SetupFlowFragment() {
        // Required empty public constructor
    }

    public static SetupFlowFragment newInstance(String houseName, String roomName, String ssid,
                                                String password, Integer houseId) {
        SetupFlowFragment fragment = new SetupFlowFragment();
        Bundle args = new Bundle();
        args.putString("houseName", houseName);
        args.putString("roomName", roomName);
        args.putString("wifiSsid", ssid);
        args.putString("wifiPassword", password);
        // An absent houseId is left out of the Bundle, so onCreateView reads it back as null.
        if (houseId != null) {
            args.putInt("houseId", houseId);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View layout = inflater.inflate(R.layout.fragment_setting_overview, container, false);
        final Bundle extras = getArguments();
        // Fields are reloaded from the arguments each time the view is built, so edits received
        // through the callbacks below last only while this view lives.
        houseName = extras.getString("houseName");
        roomName = extras.getString("roomName");
        wifiSsid = extras.getString("wifiSsid");
        wifiPassword = extras.getString("wifiPassword");
        houseId = null;
        if (extras.containsKey("houseId")) {
            houseId = extras.getInt("houseId");
        }

        // Each newly built view starts on the overview.
        showOverview();
        return layout;
    }

    public void showOverview() {
        step = SetupStep.OVERVIEW;
        // We need to create the house if houseId is null
        replaceStep(OverviewFragment.newInstance(houseName, roomName, wifiSsid, houseId == null));
    }

    @Override
    public void onNext() {
        switch (step) {
            case OVERVIEW:
                if (houseId == null) {
                    // Calls the activity directly rather than this.createHouse, so the houseId
                    // field stays null here.
                    technicianListener.createHouse(houseName);
                }
                listener.onNext();
                break;
            // Finishing an edit of the house, room or password, or adding a new house, returns to
            // the overview. Picking an SSID, whether from the list or typed, moves on to the
            // password.
            case HOUSE:
            case ROOM:
            case WIFI_PASSWORD:
            case ADD_HOUSE:
                showOverview();
                break;
            case WIFI_SSID:
            case WIFI_MANUAL:
                showWifiPassword();
                break;
        }
    }

    @Override
    public void onBack() {
        switch (step) {
            // Only the overview hands back to the activity. Adding a house returns to the house
            // list, and password or manual entry return to the SSID list.
            case OVERVIEW:
                listener.onBack();
                break;
            case HOUSE:
            case ROOM:
            case WIFI_SSID:
                showOverview();
                break;
            case ADD_HOUSE:
                showHouseName();
                break;
            case WIFI_PASSWORD:
            case WIFI_MANUAL:
                showWifiSsid();
        }
    }

    private void showHouseName() {
        step = SetupStep.HOUSE;
        replaceStep(SelectHouseFragment.newInstance(houseId, houseName, true));
    }

    private void showRoomName() {
        step = SetupStep.ROOM;
        replaceStep(RoomNameFragment.newInstance(roomName, houseId, true));
    }

    private void showWifiSsid() {
        step = SetupStep.WIFI_SSID;
        replaceStep(WifiSelectionFragment.newInstance(wifiSsid, true));
    }

    private void showWifiPassword() {
        step = SetupStep.WIFI_PASSWORD;
        replaceStep(WifiPasswordFragment.newInstance(wifiPassword, true));
    }

    private void showManualWifi() {
        step = SetupStep.WIFI_MANUAL;
        replaceStep(CustomSsidFragment.newInstance(wifiSsid, true));
    }

    private void showAddHouse() {
        step = SetupStep.ADD_HOUSE;
        replaceStep(AddRoomFragment.newInstance(houseName, true));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (NavigationListener) context;
            technicianListener = (TechnicianListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TechnicianListener");
        }
    }

    private void replaceStep(Fragment newFragment) {
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        // The fragment's toString is used as the tag, and TRANSIT_NONE swaps with no animation.
        trans.replace(R.id.setting_overview_container, newFragment, newFragment.toString()).setTransition(FragmentTransaction.TRANSIT_NONE);
        // Allowing state loss stops a swap requested after the state is saved from throwing, at
        // the cost that the swap may be lost on restore.
        trans.commitAllowingStateLoss();
    }

    @Override
    public void onSetupTarget(SetupTarget target) {
        switch (target) {
            case WIFI:
                showWifiSsid();
                break;
            case HOUSE_NAME:
                showHouseName();
                break;
            case ROOM_NAME:
                showRoomName();
                break;
        }
    }

    @Override
    public void onSetupAction(SetupAction action) {
        switch (action) {
            case ADD_HOUSE:
                showAddHouse();
                break;
            case MANUAL_WIFI:
                showManualWifi();
                break;
        }
    }

    @Override
    public int createHouse(String name) {
        this.houseName = name;
        houseId = technicianListener.createHouse(houseName);
        return houseId;
    }

    @Override
    public void setHouseId(Integer houseId) {
        this.houseId = houseId;
        for (House house : HouseManager.getInstance().getHouses()) {
            if (house.getHouseId() == houseId.intValue()) {
                this.houseName = house.getName();
                break;
            }
        }
        technicianListener.setHouseId(houseId);
    }

    @Override
    public void onSsidChanged(String ssid) {
        // Encoded as UTF-8 and passed through onSsidBytes, so both inputs update the field and
        // reach the activity the same way; for example, café becomes 5 bytes because é takes 2.
        onSsidBytes(ssid.getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public void onPasswordChanged(String password) {
        this.wifiPassword = password;
        technicianListener.onPasswordChanged(password);
    }

    @Override
    public void onSsidBytes(byte[] bytes) {
        // Bytes that are not valid UTF-8 become replacement characters in the stored name, but the
        // activity receives the raw bytes unchanged.
        this.wifiSsid = new String(bytes, Charset.forName("UTF-8"));
        technicianListener.onSsidBytes(bytes);
    }

    @Override
    public void onFinish() {
        technicianListener.onFinish();
    }

    @Override
    public void onRoomNameChanged(String roomName) {
        this.roomName = roomName;
        technicianListener.onRoomNameChanged(roomName);
    }

    @Override
    public void onNameChanged(String name) {
        // The name is only forwarded, and no field here changes.
        technicianListener.onNameChanged(name);
    }

    /**
     * WIFI_MANUAL is the typed-SSID step and ADD_HOUSE the new-house step; both are opened through
     * onSetupAction.
     */
    private enum SetupStep {
        OVERVIEW,
        ROOM,
        HOUSE,
        WIFI_SSID,
        WIFI_PASSWORD,
        WIFI_MANUAL,
        ADD_HOUSE;
    }

}
